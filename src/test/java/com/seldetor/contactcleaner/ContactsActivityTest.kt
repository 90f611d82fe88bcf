/*
 * Robolectric tests of the all-contacts screen, opened from the main screen's tile after the main
 * screen has loaded a seeded phone book. Each contact string gives a name, a phone and an email,
 * separated by commas. The tests cover the sorted list with letter headers, search by accent-free
 * name or by phone, the no-data image, selection mode behind the WRITE_CONTACTS prompt, deletion
 * through a confirm dialog, and the toasts for a denied permission and an empty list.
 */
package com.seldetor.contactcleaner

import StartApp
import android.Manifest
import android.view.View
import android.widget.EditText
import com.seldetor.contactcleaner.screen.contact.ContactsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContactsActivityTest {

    /**
     * Seeds the phone book, opens main, and then opens the list through the all-contacts tile. It
     * calls waitFor before returning, as the tests do after each step whose result arrives later.
     */
    private fun openContacts(contacts: List<String>): ContactsActivity {
        val main = StartApp.openMain(contacts).get()
        return Screens.open(main, R.id.constraintAllContact, ContactsActivity::class.java).get()
            .also { StartApp.waitFor { true } }
    }

    /**
     * Each row as its visible texts in order: the header letter, the name, then the phone when one
     * is shown. For example, [a, anna, 5550001].
     */
    private fun rows(activity: ContactsActivity) = Screens.rowTexts(activity, R.id.recyclerViewContacts)

    /**
     * Waits until the rows equal the expected ones, because the filtered list is checked after the
     * text change rather than inside setText.
     */
    private fun search(activity: ContactsActivity, text: String, shown: List<List<String>>) {
        activity.findViewById<EditText>(R.id.editTextSearch).setText(text)
        StartApp.waitFor { rows(activity) == shown }
    }

    /** Enters selection mode and answers the WRITE_CONTACTS prompt. */
    private fun select(activity: ContactsActivity) {
        Screens.clickMenuSelect(activity, R.id.toolbarContactDetail)
        StartApp.answerPermission(activity, Manifest.permission.WRITE_CONTACTS, true)
        StartApp.waitFor { true }
    }

    @Test
    fun listsContactsByNameWithLetterHeaders() {
        // The input is unsorted and in mixed case. The sort ignores case, so anna comes before
        // Ben. Each header keeps the case of its first name, giving "a" and "B". Bob gets no
        // header because he is the second B, and his empty phone shows no phone line.
        val activity = openContacts(listOf("carl,5550003,", "Bob,,bob@mail.example", "anna,5550001,", "Ben,5550002,"))
        assertEquals(listOf(listOf("a", "anna", "5550001"), listOf("B", "Ben", "5550002"), listOf("Bob"), listOf("c", "carl", "5550003")), rows(activity))
    }

    @Test
    fun searchMatchesNameWithoutAccentsOrPhone() {
        val activity = openContacts(listOf("José,5550001,", "Ben,5550002,", "Ada,,ada@mail.example"))
        // "jose" finds José: case and accents are both ignored. "0002" finds Ben through a match
        // inside his phone 5550002.
        search(activity, "jose", listOf(listOf("J", "José", "5550001")))
        search(activity, "0002", listOf(listOf("B", "Ben", "5550002")))
        // "zoe" matches nothing. The test waits on the no-data image, since the list itself goes
        // GONE.
        activity.findViewById<EditText>(R.id.editTextSearch).setText("zoe")
        StartApp.waitFor { activity.findViewById<View>(R.id.imageSearchNodata).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recyclerViewContacts).visibility)
        // Clearing the text brings back every contact with its header and hides the no-data image
        // again.
        search(activity, "", listOf(listOf("A", "Ada"), listOf("B", "Ben", "5550002"), listOf("J", "José", "5550001")))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.imageSearchNodata).visibility)
    }

    @Test
    fun selectTickSelectAllAndLeave() {
        val activity = openContacts(listOf("Anna,5550001,", "Ben,5550002,"))
        select(activity)
        val menuSelect = Screens.menuSelect(activity, R.id.toolbarContactDetail)
        // After the permission is granted, the menu item offers SelectAll and no row is ticked.
        assertEquals("SelectAll", menuSelect.title)
        assertEquals(listOf(false, false), Screens.ticks(activity, R.id.recyclerViewContacts))
        // Ticking a single row is enough to show the delete button.
        Screens.tick(activity, R.id.recyclerViewContacts, 1)
        assertEquals(listOf(false, true), Screens.ticks(activity, R.id.recyclerViewContacts))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buttonDelete).visibility)
        // The same menu item now ticks every row, and its title changes to UnSelect.
        Screens.clickMenuSelect(activity, R.id.toolbarContactDetail)
        StartApp.waitFor { Screens.ticks(activity, R.id.recyclerViewContacts) == listOf(true, true) }
        assertEquals("UnSelect", menuSelect.title)
        // The navigation arrow leaves selection mode instead of finishing the activity. The title
        // returns to Select, the delete button is hidden, and the rows come back unchanged with
        // their headers.
        Screens.clickNavigation(activity, R.id.toolbarContactDetail)
        StartApp.waitFor { true }
        assertFalse(activity.isFinishing)
        assertEquals("Select", menuSelect.title)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.buttonDelete).visibility)
        assertEquals(listOf(listOf("A", "Anna", "5550001"), listOf("B", "Ben", "5550002")), rows(activity))
    }

    @Test
    fun deleteAsksThenRemovesFromPhoneAndList() {
        val activity = openContacts(listOf("Anna,5550001,", "Ben,5550002,", "Cleo,5550003,"))
        select(activity)
        Screens.tick(activity, R.id.recyclerViewContacts, 1)
        activity.findViewById<View>(R.id.buttonDelete).performClick()
        // Cancelling closes the dialog and leaves the phone's contacts as they were.
        Screens.latestDialog().findViewById<View>(R.id.contraintCancelDialog).performClick()
        assertFalse(Screens.latestDialog().isShowing)
        assertEquals(listOf("Anna", "Ben", "Cleo"), Screens.namesInPhone())
        activity.findViewById<View>(R.id.buttonDelete).performClick()
        // Confirming removes Ben, who is row 1, from both the phone and the list, and shows a
        // toast.
        Screens.latestDialog().findViewById<View>(R.id.contraintDeleteDialog).performClick()
        StartApp.waitFor { true }
        assertEquals(listOf("Anna", "Cleo"), Screens.namesInPhone())
        assertEquals(listOf(listOf("A", "Anna", "5550001"), listOf("C", "Cleo", "5550003")), rows(activity))
        assertEquals("Contact deleted", ShadowToast.getTextOfLatestToast())
        // "n" matched both Anna and Ben before the deletion. After it, only Anna matches, so the
        // search reads the updated list.
        search(activity, "n", listOf(listOf("A", "Anna", "5550001")))
    }

    @Test
    fun deniedWritePermissionIsToldNotAskedAgain() {
        val activity = openContacts(listOf("Anna,5550001,"))
        Screens.clickMenuSelect(activity, R.id.toolbarContactDetail)
        // After the denial, denyAsksAgain returns false and a Permission denied toast is shown.
        assertFalse(Screens.denyAsksAgain(activity, Manifest.permission.WRITE_CONTACTS))
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun selectWithoutContactsSaysNoData() {
        val activity = openContacts(listOf())
        // With an empty phone book, the select item shows a No data toast and the list stays
        // empty.
        Screens.clickMenuSelect(activity, R.id.toolbarContactDetail)
        assertEquals("No data", ShadowToast.getTextOfLatestToast())
        assertTrue(Screens.rows(activity, R.id.recyclerViewContacts).isEmpty())
    }
}
