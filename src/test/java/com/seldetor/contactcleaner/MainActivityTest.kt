/*
 * Robolectric tests of the splash screen and the main screen. They cover the one-second splash
 * delay, the seven counters and their spinners, and asking again for READ_CONTACTS only on a
 * reload after a denial. They also cover reloading on return and on pull-to-refresh, the screen
 * and mode extra each tile starts, and leaving settings by the toolbar arrow.
 */
package com.seldetor.contactcleaner

import StartApp
import android.Manifest
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.seldetor.contactcleaner.screen.contact.ContactsActivity
import com.seldetor.contactcleaner.screen.duplicate.DuplicateActivity
import com.seldetor.contactcleaner.screen.main.MainActivity
import com.seldetor.contactcleaner.screen.missinginformation.MissingInformationActivity
import com.seldetor.contactcleaner.screen.setting.SettingActivity
import com.seldetor.contactcleaner.screen.splashscreen.SplashScreenActivity
import com.seldetor.contactcleaner.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val contacts = listOf(
        "Anna,5550001,anna@mail.example",
        "Anna,5550002,",
        "Bob,5550001,bob@mail.example",
        ",5550003,",
        "0800 Taxi,,taxi@mail.example",
        "Cleo,,anna@mail.example",
        ",,frank@mail.example"
    )

    /**
     * The counters in a fixed order: all contacts; duplicate name, phone and email; then missing
     * name, phone and email.
     */
    private fun counts(main: MainActivity) = listOf(
        R.id.textViewAllContact, R.id.textViewNumberName, R.id.textViewNumberPhone, R.id.textViewNumberEmail,
        R.id.textViewNumberNameMissing, R.id.textViewNumberPhoneMissing, R.id.textViewNumberEmailMissing
    ).map { main.findViewById<TextView>(it).text.toString() }

    @Test
    fun splashOpensMainAfterOneSecond() {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // The splash window must carry the full-screen flag.
        assertTrue(splash.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        // At 999 ms nothing has started yet. One more millisecond reaches one second: the splash
        // finishes and starts main.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertFalse(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(splash.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    /**
     * Duplicates count each repeated value once, and never "null"; a name missing is one that
     * starts with a digit, as a contact without a name shows its phone. The load closes every
     * cursor it opens.
     */
    @Test
    fun countsEveryKind() {
        val main = StartApp.openMain(contacts, WatchedContactsProvider::class.java).get()
        // Seven contacts in all. Anna twice gives one name duplicate. 5550001, shared by Anna and
        // Bob, gives one phone duplicate. Anna's address, shared with Cleo, gives one email
        // duplicate. Missing name is 2: the nameless contact with 5550003 and 0800 Taxi. Missing
        // phone is 3: Taxi, Cleo and the email-only contact. Missing email is 2: the second Anna
        // and the 5550003 contact.
        assertEquals(listOf("7", "1", "1", "1", "2", "3", "2"), counts(main))
        assertEquals(0, Screens.watchedProvider().openCursors)
        // Once the load is done, every spinner is hidden.
        for (id in listOf(R.id.progressAllContact, R.id.progressDuplicateName, R.id.progressDuplicatePhone, R.id.progressDuplicateEmail,
                R.id.progressMissingName, R.id.progressMissingPhone, R.id.progressMissingEmail)) {
            assertEquals(View.GONE, main.findViewById<View>(id).visibility)
        }
    }

    @Test
    fun deniedPermissionWaitsForAReloadToAskAgain() {
        val controller = StartApp.startMain(contacts)
        val main = controller.get()
        // After the denial, the screen does not ask again by itself, and the all-contacts spinner
        // keeps spinning.
        assertFalse(Screens.denyAsksAgain(main, Manifest.permission.READ_CONTACTS))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.progressAllContact).visibility)
        // Only the return cycle asks again. Granting the permission then loads all seven contacts.
        controller.pause().stop().restart().start().resume()
        StartApp.answerPermission(main, Manifest.permission.READ_CONTACTS, true)
        StartApp.waitFor { main.findViewById<TextView>(R.id.textViewAllContact).text == "7" }
    }

    @Test
    fun returningReloads() {
        val controller = StartApp.openMain(contacts)
        // A contact added while main is in the background is counted after the resume cycle, so 7
        // becomes 8.
        StartApp.putContacts(listOf("Dora,5550009,dora@mail.example"))
        controller.pause().stop().restart().start().resume()
        StartApp.waitFor { controller.get().findViewById<TextView>(R.id.textViewAllContact).text == "8" }
    }

    @Test
    fun pullToRefreshReloadsAfterThreeSeconds() {
        val main = StartApp.openMain(contacts).get()
        StartApp.putContacts(listOf("Dora,5550009,dora@mail.example"))
        val refreshLayout = main.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        // The refresh listener is read by reflection from SwipeRefreshLayout's private mListener
        // field. This lets the test start a refresh without a swipe gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        refreshLayout.isRefreshing = true
        (listener.get(refreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The spinner stays on through 2999 ms and turns off at 3000 ms. The count then reaches 8
        // with the added contact.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999))
        assertTrue(refreshLayout.isRefreshing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertFalse(refreshLayout.isRefreshing)
        StartApp.waitFor { main.findViewById<TextView>(R.id.textViewAllContact).text == "8" }
    }

    @Test
    fun eachTileOpensItsScreen() {
        val main = StartApp.openMain(contacts).get()
        // Each tile maps to the activity it starts and its NAME_CONSTRAINT string extra. A null
        // entry expects no such extra, as for the all-contacts and settings tiles.
        val tiles = mapOf(
            R.id.constraintAllContact to (ContactsActivity::class.java to null),
            R.id.constraintNameDuplicate to (DuplicateActivity::class.java to Constants.NAME_CONSTRAINT_DUPLICATE_NAME),
            R.id.constraintPhoneDuplicate to (DuplicateActivity::class.java to Constants.NAME_CONSTRAINT_DUPLICATE_PHONE),
            R.id.constraintEmailDuplicate to (DuplicateActivity::class.java to Constants.NAME_CONSTRAINT_DUPLICATE_EMAIL),
            R.id.constraintNameMissing to (MissingInformationActivity::class.java to Constants.NAME_CONSTRAINT_MISSING_NAME),
            R.id.constraintPhoneMissing to (MissingInformationActivity::class.java to Constants.NAME_CONSTRAINT_MISSING_PHONE),
            R.id.constraintEmailMissing to (MissingInformationActivity::class.java to Constants.NAME_CONSTRAINT_MISSING_EMAIL),
            R.id.constraintSetting to (SettingActivity::class.java to null)
        )
        for ((tile, screen) in tiles) {
            main.findViewById<View>(tile).performClick()
            // Robolectric's nextStartedActivity removes the intent it returns, so each pass checks
            // only the intent started by its own click.
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(screen.first.name, intent.component!!.className)
            assertEquals(screen.second, intent.getStringExtra(Constants.NAME_CONSTRAINT))
        }
    }

    @Test
    fun settingOpensAndCloses() {
        val main = StartApp.openMain(contacts).get()
        val setting = Screens.open(main, R.id.constraintSetting, SettingActivity::class.java).get()
        assertFalse(setting.isFinishing)
        // The toolbar's arrow must finish the settings screen.
        Screens.clickNavigation(setting, R.id.toolbarSetting)
        assertTrue(setting.isFinishing)
    }
}
