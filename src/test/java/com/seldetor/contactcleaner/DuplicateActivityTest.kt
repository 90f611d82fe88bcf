/*
 * Robolectric tests of the duplicate screen in its name, phone and email modes, each opened from
 * its tile on the main screen. They check the groups and their counts and the no-data state. They
 * also check that tapping a group starts the merge screen with that group as a parcel extra, and
 * that coming back re-reads the phone book.
 */
package com.seldetor.contactcleaner

import StartApp
import android.view.View
import com.seldetor.contactcleaner.model.ContactDuplicate
import com.seldetor.contactcleaner.screen.duplicate.DuplicateActivity
import com.seldetor.contactcleaner.screen.mergecontact.MergeContactActivity
import com.seldetor.contactcleaner.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DuplicateActivityTest {

    /** Runs of three and two (the last in sorted order), singletons, and two contacts without email. */
    private val contacts = listOf(
        "Zed,5550004,zed@mail.example",
        "Amy,5550001,amy@mail.example",
        "Bob,5550001,bob@mail.example",
        "Amy,5550002,",
        "Zed,5550004,zed@mail.example",
        "Amy,5550003,"
    )

    private fun rows(activity: DuplicateActivity) = Screens.rowTexts(activity, R.id.recyclerViewDuplicate)

    @Test
    fun groupsEachKindWithItsCount() {
        val main = StartApp.openMain(contacts).get()
        // Amy appears three times by name and Zed twice. By phone, 5550001 is shared by Amy and
        // Bob, and 5550004 by the two Zeds. By email only Zed's address repeats, because the two
        // Amys without an email do not form a group.
        val modes = mapOf(
            R.id.constraintNameDuplicate to listOf(listOf("Amy", "3"), listOf("Zed", "2")),
            R.id.constraintPhoneDuplicate to listOf(listOf("5550001", "2"), listOf("5550004", "2")),
            R.id.constraintEmailDuplicate to listOf(listOf("zed@mail.example", "2"))
        )
        for ((tile, groups) in modes) {
            val activity = Screens.open(main, tile, DuplicateActivity::class.java).get()
            StartApp.waitFor { true }
            assertEquals(groups, rows(activity))
        }
    }

    @Test
    fun noDuplicatesShowsNoData() {
        val main = StartApp.openMain(listOf("Amy,5550001,", "Bob,5550002,")).get()
        // Two different names make no group, so the image is shown and the list is hidden.
        val activity = Screens.open(main, R.id.constraintNameDuplicate, DuplicateActivity::class.java).get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imageNodataDuplicate).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recyclerViewDuplicate).visibility)
    }

    /** The re-read closes every cursor it opens. */
    @Test
    fun tappingAGroupOpensMergeAndComingBackRereads() {
        val main = StartApp.openMain(contacts, WatchedContactsProvider::class.java).get()
        val controller = Screens.open(main, R.id.constraintNameDuplicate, DuplicateActivity::class.java)
        StartApp.waitFor { true }
        // Row 1 is the Zed group, because Amy sorts first. The extra therefore carries the two Zed
        // contacts.
        Screens.rows(controller.get(), R.id.recyclerViewDuplicate)[1].performClick()
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(MergeContactActivity::class.java.name, intent.component!!.className)
        val group = intent.getParcelableExtra<ContactDuplicate>(Constants.NAME_CONSTRAINT)!!
        assertEquals(listOf("Zed", "Zed"), group.listContact.map { it.nameContact })
        // A second Bob is added while the screen is away. The stop, restart and resume cycle must
        // reload the list, and Bob's new group sorts between Amy and Zed.
        StartApp.putContacts(listOf("Bob,5550009,"))
        controller.pause().stop().restart().start().resume()
        StartApp.waitFor { rows(controller.get()) == listOf(listOf("Amy", "3"), listOf("Bob", "2"), listOf("Zed", "2")) }
        assertEquals(0, Screens.watchedProvider().openCursors)
    }
}
