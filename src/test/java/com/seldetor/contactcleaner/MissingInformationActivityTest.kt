/*
 * Robolectric tests of the missing-information screen in its name, phone and email modes. They
 * check which contacts each mode lists and the no-data image. They also check the toast on a
 * denied WRITE_CONTACTS, and selection and deletion through the confirm dialog.
 */
package com.seldetor.contactcleaner

import StartApp
import android.Manifest
import android.view.View
import com.seldetor.contactcleaner.screen.missinginformation.MissingInformationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MissingInformationActivityTest {

    /** A contact without a name shows its phone, which starts with a digit; "Ann" has none missing. */
    private val contacts = listOf(",5550001,", "Amy,5550002,", "Bob,,bob@mail.example", "Ann,5550003,ann@mail.example")

    private fun rows(activity: MissingInformationActivity) = Screens.rowTexts(activity, R.id.recyclerViewMissingInformation)

    @Test
    fun listsWhatEachKindMisses() {
        val main = StartApp.openMain(contacts).get()
        // Name mode lists only the nameless contact, shown as 5550001. Phone mode lists only Bob.
        // Email mode lists the nameless contact and Amy.
        val modes = mapOf(
            R.id.constraintNameMissing to listOf(listOf("5550001")),
            R.id.constraintPhoneMissing to listOf(listOf("Bob")),
            R.id.constraintEmailMissing to listOf(listOf("5550001"), listOf("Amy"))
        )
        for ((tile, missing) in modes) {
            val activity = Screens.open(main, tile, MissingInformationActivity::class.java).get()
            StartApp.waitFor { true }
            assertEquals(missing, rows(activity))
        }
    }

    @Test
    fun nothingMissingShowsNoData() {
        val main = StartApp.openMain(listOf("Ann,5550003,ann@mail.example")).get()
        // Ann has a phone, so phone mode finds nothing and shows the image.
        val activity = Screens.open(main, R.id.constraintPhoneMissing, MissingInformationActivity::class.java).get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imageNodataMissing).visibility)
    }

    @Test
    fun deniedWritePermissionIsToldNotAskedAgain() {
        val main = StartApp.openMain(contacts).get()
        val activity = Screens.open(main, R.id.constraintEmailMissing, MissingInformationActivity::class.java).get()
        StartApp.waitFor { true }
        // The toolbar's select item triggers the WRITE_CONTACTS prompt.
        Screens.clickMenuSelect(activity, R.id.toolbarMissingInformation)
        assertFalse(Screens.denyAsksAgain(activity, Manifest.permission.WRITE_CONTACTS))
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun selectTickAndDelete() {
        val main = StartApp.openMain(contacts).get()
        val activity = Screens.open(main, R.id.constraintEmailMissing, MissingInformationActivity::class.java).get()
        StartApp.waitFor { true }
        // The menu item is kept so its title can be read after each click.
        val menuSelect = Screens.menuSelect(activity, R.id.toolbarMissingInformation)
        Screens.clickMenuSelect(activity, R.id.toolbarMissingInformation)
        StartApp.answerPermission(activity, Manifest.permission.WRITE_CONTACTS, true)
        StartApp.waitFor { true }
        // The first click after granting enters selection mode with the title SelectAll. The
        // second click ticks both rows and changes the title to UnSelect.
        assertEquals("SelectAll", menuSelect.title)
        Screens.clickMenuSelect(activity, R.id.toolbarMissingInformation)
        StartApp.waitFor { true }
        assertEquals(listOf(true, true), Screens.ticks(activity, R.id.recyclerViewMissingInformation))
        assertEquals("UnSelect", menuSelect.title)
        // Unticking row 0 leaves only Amy selected.
        Screens.tick(activity, R.id.recyclerViewMissingInformation, 0)
        assertEquals(listOf(false, true), Screens.ticks(activity, R.id.recyclerViewMissingInformation))
        activity.findViewById<View>(R.id.buttonDeleteMissingInformation).performClick()
        Screens.latestDialog().findViewById<View>(R.id.contraintCancelDialog).performClick()
        assertFalse(Screens.latestDialog().isShowing)
        // Cancelling keeps all four contacts; the nameless one is listed as 5550001.
        assertEquals(listOf("5550001", "Amy", "Ann", "Bob"), Screens.namesInPhone())
        activity.findViewById<View>(R.id.buttonDeleteMissingInformation).performClick()
        // Confirming deletes Amy from both the phone and the list and shows a toast. The delete
        // button is hidden again afterwards.
        Screens.latestDialog().findViewById<View>(R.id.contraintDeleteDialog).performClick()
        StartApp.waitFor { true }
        assertEquals(listOf("5550001", "Ann", "Bob"), Screens.namesInPhone())
        assertEquals(listOf(listOf("5550001")), rows(activity))
        assertEquals("Contact deleted", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.buttonDeleteMissingInformation).visibility)
    }
}
