package com.seldetor.contactcleaner

import StartApp
import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.database.Cursor
import android.database.CursorWrapper
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.android.providers.contacts.ContactsProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog

/**
 * Test helpers: how a user reaches and reads the screens.
 */
object Screens {

    /** Taps a tile or button of the activity and builds the screen it starts. */
    fun <T : Activity> open(from: Activity, viewId: Int, screen: Class<T>): ActivityController<T> {
        from.findViewById<View>(viewId).performClick()
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component!!.className == screen.name) { "opened ${intent.component}" }
        return Robolectric.buildActivity(screen, intent).setup()
    }

    fun rows(activity: Activity, recyclerId: Int): List<View> {
        val recycler = activity.findViewById<RecyclerView>(recyclerId)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /** The texts of a row's shown text views, check boxes left out. */
    fun texts(row: View): List<String> = (row as ViewGroup).let { group ->
        (0 until group.childCount).map { group.getChildAt(it) }.flatMap {
            if (it is ViewGroup) texts(it) else if (it is TextView && it !is CheckBox && it.visibility == View.VISIBLE) listOf(it.text.toString()) else listOf()
        }
    }

    fun rowTexts(activity: Activity, recyclerId: Int) = rows(activity, recyclerId).map { texts(it) }

    /** Taps a row of a list in selection mode. */
    fun tick(activity: Activity, recyclerId: Int, row: Int) {
        rows(activity, recyclerId)[row].findViewById<View>(R.id.contraintContactSelect).performClick()
    }

    /** Whether each row of a list in selection mode is ticked. */
    fun ticks(activity: Activity, recyclerId: Int) =
        rows(activity, recyclerId).map { it.findViewById<CheckBox>(R.id.radioSelect).isChecked }

    fun menuSelect(activity: Activity, toolbarId: Int) =
        activity.findViewById<Toolbar>(toolbarId).menu.findItem(R.id.menuSelect)

    fun clickMenuSelect(activity: Activity, toolbarId: Int) {
        activity.findViewById<Toolbar>(toolbarId).menu.performIdentifierAction(R.id.menuSelect, 0)
    }

    fun clickNavigation(activity: Activity, toolbarId: Int) {
        val toolbar = activity.findViewById<Toolbar>(toolbarId)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
    }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Denies the activity's permission prompt as a user would; true when it asks again. */
    fun denyAsksAgain(activity: Activity, permission: String): Boolean {
        val request = shadowOf(activity).lastRequestedPermission
        StartApp.answerPermission(activity, permission, false)
        StartApp.waitFor { true }
        return shadowOf(activity).lastRequestedPermission !== request
    }

    /** The provider registered now, when the start was given WatchedContactsProvider. */
    fun watchedProvider() = ShadowContentResolver.getProvider(ContactsContract.Contacts.CONTENT_URI) as WatchedContactsProvider

    /** The names of the contacts the provider holds now. */
    fun namesInPhone(): List<String> {
        val cursor = RuntimeEnvironment.getApplication().contentResolver
            .query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME)!!
        return generateSequence { if (cursor.moveToNext()) cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)) else null }
            .toList().also { cursor.close() }
    }
}

/**
 * The contacts provider stand-in, watched: counts the cursors it has handed out that are still
 * open, and refuses inserts once told to, as a failing provider would.
 */
class WatchedContactsProvider : ContactsProvider() {
    @Volatile var openCursors = 0
    var refuseInserts = false

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        openCursors++
        return object : CursorWrapper(super.query(uri, projection, selection, selectionArgs, sortOrder)) {
            override fun close() {
                if (!isClosed) openCursors--
                super.close()
            }
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        check(!refuseInserts) { "insert refused" }
        return super.insert(uri, values)
    }
}
