package com.seldetor.contactcleaner.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of contacts sharing one name, phone or email (id null, count and listContact set), or a
 * single contact missing a value (id and name only). Written in Java so that id keeps a platform
 * type: groups have none, while MissingInformationAdapter keys its map by it.
 */
public class ContactDuplicate implements Parcelable {

    public String id;
    public String name;
    public String count;
    public List<String> values;
    public List<Contact> listContact;

    /**
     * 1 when the row is selected, -1 when it is not.
     */
    public int check = -1;

    public ContactDuplicate(String id, String name) {
        this(id, name, "", new ArrayList<>(), new ArrayList<>());
    }

    public ContactDuplicate(String id, String name, String count, List<String> values, List<Contact> listContact) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.values = values;
        this.listContact = listContact;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(count);
        dest.writeStringList(values);
        dest.writeTypedList(listContact);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ContactDuplicate> CREATOR = new Creator<ContactDuplicate>() {
        @Override
        public ContactDuplicate createFromParcel(Parcel in) {
            return new ContactDuplicate(in.readString(), in.readString(), in.readString(),
                    in.createStringArrayList(), in.createTypedArrayList(Contact.CREATOR));
        }

        @Override
        public ContactDuplicate[] newArray(int size) {
            return new ContactDuplicate[size];
        }
    };
}
