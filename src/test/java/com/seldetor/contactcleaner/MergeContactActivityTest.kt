/*
 * Robolectric tests of the merge screen. The screen is reached by tapping the first group on the
 * duplicate screen, then built from the intent that tap started. The tests check the title and
 * header for name and email merges, cancelling versus confirming the merge dialog, and what the
 * phone book holds afterwards. They also check that a refused insert leaves the originals in
 * place, and the toast shown when WRITE_CONTACTS is denied.
 */
package com.seldetor.contactcleaner

import StartApp
import android.Manifest
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.widget.TextView
import com.android.providers.contacts.ContactsProvider
import com.seldetor.contactcleaner.screen.duplicate.DuplicateActivity
import com.seldetor.contactcleaner.screen.mergecontact.MergeContactActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MergeContactActivityTest {

    /** Opens the merge screen of the first group in the given duplicate mode; it asks for WRITE_CONTACTS. */
    private fun showMerge(contacts: List<String>, tile: Int, provider: Class<out ContactsProvider> = ContactsProvider::class.java): MergeContactActivity {
        val main = StartApp.openMain(contacts, provider).get()
        val duplicates = Screens.open(main, tile, DuplicateActivity::class.java).get()
        StartApp.waitFor { true }
        Screens.rows(duplicates, R.id.recyclerViewDuplicate)[0].performClick()
        // Robolectric does not launch a started activity by itself. The intent, with its group
        // extra, is therefore taken from the duplicate screen and built here.
        return Robolectric.buildActivity(MergeContactActivity::class.java, shadowOf(duplicates).nextStartedActivity).setup().get()
    }

    /** As showMerge, and grants WRITE_CONTACTS. */
    private fun openMerge(contacts: List<String>, tile: Int, provider: Class<out ContactsProvider> = ContactsProvider::class.java): MergeContactActivity {
        val merge = showMerge(contacts, tile, provider)
        StartApp.answerPermission(merge, Manifest.permission.WRITE_CONTACTS, true)
        StartApp.waitFor { true }
        return merge
    }

    private fun confirmMerge(merge: MergeContactActivity) {
        // Confirming in the dialog must finish the merge screen at once.
        merge.findViewById<View>(R.id.buttonMergeContact).performClick()
        Screens.latestDialog().findViewById<View>(R.id.contraintDeleteDialog).performClick()
        assertTrue(merge.isFinishing)
    }

    /** The values of one kind that the phone holds, oldest first. */
    private fun values(kind: android.net.Uri, column: String): List<String> {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // Rows are sorted by the data row's _ID, so they come out in insertion order and newly
        // written rows come last.
        val cursor = resolver.query(kind, null, null, null, ContactsContract.Data._ID)!!
        return generateSequence { if (cursor.moveToNext()) cursor.getString(cursor.getColumnIndex(column)) else null }.toList().also { cursor.close() }
    }

    /** A contact without a phone or an email gives none to the merged one. */
    @Test
    fun mergeByNameKeepsOneContactWithEveryPhoneAndEmail() {
        // Name mode groups the three Amys and leaves Bob apart. The Amy with no phone still shows
        // as a row, without a phone line.
        val merge = openMerge(listOf("Amy,5550001,", "Amy,5550002,amy@mail.example", "Amy,,", "Bob,5550003,"), R.id.constraintNameDuplicate)
        assertEquals("Duplicate Contact", merge.findViewById<TextView>(R.id.texttoolbarMergeContact).text)
        assertEquals("Amy", merge.findViewById<TextView>(R.id.textViewNameMerge).text)
        assertEquals(listOf(listOf("Amy", "5550001"), listOf("Amy", "5550002"), listOf("Amy")), Screens.rowTexts(merge, R.id.recyclerViewMergeContact))
        merge.findViewById<View>(R.id.buttonMergeContact).performClick()
        Screens.latestDialog().findViewById<View>(R.id.contraintCancelDialog).performClick()
        assertFalse(Screens.latestDialog().isShowing)
        assertFalse(merge.isFinishing)
        // Cancelling leaves all four contacts in the phone.
        assertEquals(listOf("Amy", "Amy", "Amy", "Bob"), Screens.namesInPhone())
        confirmMerge(merge)
        assertEquals(listOf("Amy", "Bob"), Screens.namesInPhone())
        // Bob's 5550003 comes first, and the Amy phones follow it as newer rows. The three Amys
        // are therefore replaced by one new contact, which holds both phones and the single email.
        assertEquals(listOf("5550003", "5550001", "5550002"), values(Phone.CONTENT_URI, Phone.NUMBER))
        assertEquals(listOf("amy@mail.example"), values(Email.CONTENT_URI, Email.ADDRESS))
    }

    @Test
    fun mergeByEmailKeepsEveryEmail() {
        // Email mode groups Dan and Erin by their shared address, and the header shows that
        // address.
        val merge = openMerge(listOf("Dan,5550001,dan@mail.example", "Erin,,dan@mail.example"), R.id.constraintEmailDuplicate)
        assertEquals("Duplicate Email", merge.findViewById<TextView>(R.id.texttoolbarMergeContact).text)
        assertEquals("dan@mail.example", merge.findViewById<TextView>(R.id.textViewNumberMerge).text)
        confirmMerge(merge)
        // The merged contact keeps Dan's name and his one phone. The shared address appears twice,
        // once from each contact.
        assertEquals(listOf("Dan"), Screens.namesInPhone())
        assertEquals(listOf("5550001"), values(Phone.CONTENT_URI, Phone.NUMBER))
        assertEquals(listOf("dan@mail.example", "dan@mail.example"), values(Email.CONTENT_URI, Email.ADDRESS))
    }

    /** When the merged contact can't be written, in either kind of merge, the originals stay. */
    @Test
    fun failedMergeKeepsTheOriginals() {
        val contacts = listOf("Amy,5550001,", "Amy,5550002,", "Dan,5550003,dan@mail.example", "Erin,5550004,dan@mail.example")
        // Each pass opens a fresh main screen. The two Amys form the name group, and Dan and Erin
        // form the email group.
        for (tile in listOf(R.id.constraintNameDuplicate, R.id.constraintEmailDuplicate)) {
            val merge = openMerge(contacts, tile, WatchedContactsProvider::class.java)
            // Inserts are refused only after the screen has loaded, so only the merged write
            // fails.
            Screens.watchedProvider().refuseInserts = true
            confirmMerge(merge)
            assertEquals(listOf("Amy", "Amy", "Dan", "Erin"), Screens.namesInPhone())
            assertEquals("Contact not merged", ShadowToast.getTextOfLatestToast())
            // The next start asks for its permissions again, as on a fresh phone.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        }
    }

    @Test
    fun deniedWritePermissionIsToldNotAskedAgain() {
        // showMerge leaves the WRITE_CONTACTS prompt open so this test can deny it.
        val merge = showMerge(listOf("Amy,5550001,", "Amy,5550002,"), R.id.constraintNameDuplicate)
        assertFalse(Screens.denyAsksAgain(merge, Manifest.permission.WRITE_CONTACTS))
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast())
    }
}
