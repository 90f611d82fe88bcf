/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have: an in-memory SQLite database answering the queries, inserts and deletes that
 * Contact Cleaner makes, one contact per raw contact. As on a phone, a contact's display name is
 * its structured name, else its first phone, else its first email. The start and the tests
 * register it with Robolectric.setupContentProvider(ContactsProvider::class.java,
 * ContactsContract.AUTHORITY); open, so that a test can watch the cursors it hands out.
 */
package com.android.providers.contacts

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import java.util.UUID

open class ContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS)
        addURI(ContactsContract.AUTHORITY, "contacts/lookup/*", LOOKUP)
        addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS)
        addURI(ContactsContract.AUTHORITY, "data", DATA)
        addURI(ContactsContract.AUTHORITY, "data/phones", PHONES)
        addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS)
    }

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT NOT NULL, account_type TEXT, account_name TEXT)")
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val firstOf = "(SELECT data1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = ? ORDER BY d._id LIMIT 1)"
        val (from, fromArgs) = when (uriMatcher.match(uri)) {
            CONTACTS -> "SELECT _id, lookup, COALESCE($firstOf, $firstOf, $firstOf) AS display_name, " +
                "EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = ?) AS has_phone_number FROM raw_contacts r" to
                arrayOf(StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE)
            DATA -> "SELECT *, raw_contact_id AS contact_id FROM data" to arrayOf()
            PHONES -> "SELECT *, raw_contact_id AS contact_id FROM data WHERE mimetype = ?" to arrayOf(Phone.CONTENT_ITEM_TYPE)
            EMAILS -> "SELECT *, raw_contact_id AS contact_id FROM data WHERE mimetype = ?" to arrayOf(Email.CONTENT_ITEM_TYPE)
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        // The caller's selection and sort order are applied as given, on top of the rows above.
        val sql = "SELECT ${projection?.joinToString() ?: "*"} FROM ($from)" +
            (if (selection.isNullOrEmpty()) "" else " WHERE $selection") +
            (if (sortOrder.isNullOrEmpty()) "" else " ORDER BY $sortOrder")
        return db.rawQuery(sql, fromArgs + (selectionArgs ?: arrayOf()))
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = if (values == null) ContentValues() else ContentValues(values)
        val table = when (uriMatcher.match(uri)) {
            RAW_CONTACTS -> "raw_contacts".also { row.put("lookup", UUID.randomUUID().toString()) }
            DATA -> "data"
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, row))
    }

    /**
     * Deletes the contact of a lookup URI that also matches the selection, with its data.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        if (uriMatcher.match(uri) != LOOKUP) throw IllegalArgumentException("Unknown URI $uri")
        val where = "lookup = ?" + (if (selection.isNullOrEmpty()) "" else " AND ($selection)")
        val args = arrayOf(uri.pathSegments[2]) + (selectionArgs ?: arrayOf())
        db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE $where)", args)
        return db.delete("raw_contacts", where, args)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        throw UnsupportedOperationException("Contact Cleaner updates no contact")
    }

    override fun getType(uri: Uri): String? = null

    companion object {
        private const val CONTACTS = 1
        private const val LOOKUP = 2
        private const val RAW_CONTACTS = 3
        private const val DATA = 4
        private const val PHONES = 5
        private const val EMAILS = 6
    }
}
