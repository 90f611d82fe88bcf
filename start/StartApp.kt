/*
 * The start of Contact Cleaner under Robolectric, its host here, as a phone would run it:
 *   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * It registers the contacts provider stand-in, puts into it the contacts of stubs/contacts.csv,
 * opens the launcher (SplashScreenActivity), lets it open MainActivity, grants READ_CONTACTS when
 * asked and prints the main screen's tiles. Not a test: surefire runs it only when named.
 */
import android.Manifest
import android.app.Activity
import android.content.ContentProviderOperation
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dalvik.system.CloseGuard
import com.android.providers.contacts.ContactsProvider
import com.seldetor.contactcleaner.R
import com.seldetor.contactcleaner.screen.main.MainActivity
import com.seldetor.contactcleaner.screen.splashscreen.SplashScreenActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // What is left open, such as the stand-in's database, would print warnings that hide the screen.
        CloseGuard.setEnabled(false)
        val main = openMain(File("stubs/contacts.csv").readLines()).get()
        val tiles = main.findViewById<View>(R.id.constraintAllContact).parent as ViewGroup
        for (i in 0 until tiles.childCount) {
            val tile = tiles.getChildAt(i) as ViewGroup
            println((0 until tile.childCount).map { tile.getChildAt(it) }
                .filterIsInstance<TextView>().joinToString(": ") { it.text })
        }
    }

    companion object {

        /**
         * Registers the provider stand-in (or a test's subclass of it) with the given contacts,
         * opens the launcher and lets its 1-second wait pass; returns the MainActivity it starts.
         */
        fun startMain(contacts: List<String>, provider: Class<out ContactsProvider> = ContactsProvider::class.java): ActivityController<MainActivity> {
            Robolectric.setupContentProvider(provider, ContactsContract.AUTHORITY)
            putContacts(contacts)
            MainActivity.listContact = mutableListOf()
            val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            check(splash.isFinishing) { "the splash did not move on" }
            return Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        }

        /**
         * Answers the activity's last permission prompt (request code 100) as a user would.
         */
        fun answerPermission(activity: Activity, permission: String, granted: Boolean) {
            val request = shadowOf(activity).lastRequestedPermission
            check(request.requestCode == 100 && request.requestedPermissions.contentEquals(arrayOf(permission)))
            if (granted) shadowOf(activity.application).grantPermissions(permission)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
            // As the system does: the request ends, then onRequestPermissionsResult is called.
            ReflectionHelpers.callInstanceMethod<Unit>(activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(Int::class.javaPrimitiveType, 100), ClassParameter.from(Intent::class.java, answer))
        }

        /**
         * The whole start: contacts in, launcher, READ_CONTACTS granted, counts in.
         */
        fun openMain(contacts: List<String>, provider: Class<out ContactsProvider> = ContactsProvider::class.java): ActivityController<MainActivity> {
            val main = startMain(contacts, provider)
            answerPermission(main.get(), Manifest.permission.READ_CONTACTS, true)
            waitFor { main.get().findViewById<View>(R.id.progressAllContact).visibility == View.GONE }
            return main
        }

        /**
         * Puts in contacts given as "name,phone,email" lines; an empty field is left out.
         */
        fun putContacts(contacts: List<String>) {
            val kinds = listOf(StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE)
            for (line in contacts.filter { it.isNotBlank() }) {
                val ops = arrayListOf(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build())
                line.split(",").forEachIndexed { i, value ->
                    if (value.isNotEmpty()) {
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, kinds[i])
                            .withValue(ContactsContract.Data.DATA1, value).build())
                    }
                }
                RuntimeEnvironment.getApplication().contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            }
        }

        /**
         * Runs the main looper until the condition holds: work posted from other threads (the
         * contact load, the search debounce, list diffs) arrives there.
         */
        fun waitFor(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(20)
            }
        }
    }
}
