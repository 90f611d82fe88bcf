package com.seldetor.contactcleaner.model

import android.os.Parcelable
import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize

/**
 * One phone contact with its first phone and first email. A value the phone does not hold is the
 * text "null", as the screens write it.
 */
@Parcelize
class Contact(
    var id: Int = 0,
    var nameContact: String = "null",
    var email: String = "null",
    var phone: String = "null"
) : Parcelable {

    /**
     * 1 when the contact is selected, -1 when it is not.
     */
    @IgnoredOnParcel
    var check: Int = -1
}
