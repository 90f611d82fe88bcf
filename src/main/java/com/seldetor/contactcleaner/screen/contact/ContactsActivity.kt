/*
 * Shows the contacts copied from MainActivity.listContact, filters them by name or phone as the
 * user types, and deletes checked contacts from the device's contacts provider after a
 * confirmation dialog. arrAfterSearch holds every contact not yet deleted here and feeds each
 * search. arrBeforeSearch is the list on screen, and both selection and deletion work on it.
 * Selection mode is driven by the menuSelect item and the flags checkBack and checkSelect. The
 * first press asks for WRITE_CONTACTS if needed and then reaches deleteContact; later presses
 * alternate between select-all and unselect, and Contact.check == 1 marks a contact for deletion.
 * After a deletion an interstitial ad is shown if one has loaded.
 */
package com.seldetor.contactcleaner.screen.contact

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.seldetor.contactcleaner.R
import com.seldetor.contactcleaner.adapter.ContactsAdapter
import com.seldetor.contactcleaner.model.Contact
import com.seldetor.contactcleaner.screen.main.MainActivity
import com.seldetor.contactcleaner.utils.Constants
import com.seldetor.contactcleaner.utils.Utils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.android.synthetic.main.activity_contacts.*
import java.util.concurrent.TimeUnit

class ContactsActivity : AppCompatActivity() {
    /**
     * List currently shown in the adapter and scanned by selection and deletion; a search replaces
     * it with arrSearchResult or with arrAfterSearch itself.
     */
    var arrBeforeSearch: MutableList<Contact> = mutableListOf()
    /**
     * Reused buffer, cleared and refilled on every search pass, so holding a reference to it means
     * following the latest keyword.
     */
    val arrSearchResult: MutableList<Contact> = ArrayList()
    /**
     * Every loaded contact minus those deleted on this screen; each search filters this list.
     */
    var arrAfterSearch: MutableList<Contact> = mutableListOf()
    /**
     * True while selection mode is on; the home button then leaves selection mode instead of
     * finishing the activity.
     */
    var checkBack: Boolean = false
    /**
     * Decides what the next menuSelect press does, and whether search results are shown with
     * adapter mode 1 (true) or 0 (false).
     */
    var checkSelect: Boolean = false
    var adapterContact: ContactsAdapter? = null
    /**
     * Assigned in onCreate before any click handler that shows it can run.
     */
    lateinit var mInterstitialAd: InterstitialAd
    /**
     * Saved in onCreateOptionsMenu so handlers can retitle the menuSelect item; it stays null
     * until the menu exists, hence the ?. calls.
     */
    private var menu: Menu? = null

    companion object {
        /**
         * The intent carries no extras; the contacts come from MainActivity.listContact in
         * onCreate.
         */
        fun getIntent(context: Context): Intent = Intent(context, ContactsActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts)
        arrBeforeSearch = mutableListOf()
        arrAfterSearch= mutableListOf()
        // Fills two separate lists with the same Contact objects, so removing from one list leaves
        // the other intact, but a change to a contact's check value is seen through both.
        for (x in MainActivity.listContact)
        {
            arrAfterSearch.add(x)
            arrBeforeSearch.add(x)
        }
        adapterContact = ContactsAdapter()
        recyclerViewContacts?.adapter = adapterContact
        setActionbar()
        // On a fresh start the field is empty, so the full list is shown in mode 0 before the
        // first search pass.
        if(editTextSearch.text.toString() ==""){
            adapterContact?.setListUsers(arrBeforeSearch.toList(),0,-1)
        }
        // Subscribes once; every later change to the field reruns the filter below.
        searchContact(editTextSearch)
        // Before selection mode, clicking an item only hides the delete button; deleteContact
        // installs its own handler through the same setter.
        adapterContact?.setItemClick { view, contact, position ->
            buttonDelete.visibility = View.GONE
        }
        // The initialization callback is empty, so its result is not checked before the ad is
        // loaded.
        MobileAds.initialize(this@ContactsActivity) {
        }
        mInterstitialAd = InterstitialAd(this@ContactsActivity)
        mInterstitialAd.adUnitId = Constants.adUnitId
        var adRequestInterstitial = AdRequest.Builder().build()

        // Loads a fresh ad each time one is closed, so a later deletion can show another.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                mInterstitialAd.loadAd(adRequestInterstitial)
            }
        }
        // The test-device configuration is applied before the first loadAd call below.
        var testDeviceIds = listOf(Constants.adTestDevice)
        var configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
        MobileAds.setRequestConfiguration(configuration)
        mInterstitialAd.loadAd(adRequestInterstitial)

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        this.menu = menu
        inflater.inflate(R.menu.actionbar_item, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Null if the menu has not been created yet; the title updates below are then skipped.
        val menuItem = menu?.findItem(R.id.menuSelect)
        when (item.itemId) {
            android.R.id.home -> {
                // In selection mode, home resets the list to mode 0, hides the delete button,
                // clears both flags and restores the icon and title.
                if (checkBack) {
                    adapterContact?.setListUsers(arrBeforeSearch, 0, -1)
                    buttonDelete.visibility = View.GONE
                    checkBack = false
                    checkSelect = false
                    supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_path)

                    if (menuItem != null) {
                        menuItem.title = getString(R.string.select)
                    }

                } else finish()
            }

            R.id.menuSelect -> {
                // With no contacts shown there is nothing to select, so only a toast appears.
                if (arrBeforeSearch.size == 0){
                    Toast.makeText(this, getString(R.string.no_data), Toast.LENGTH_LONG).show()
                } else{
                    // First press: enter selection mode with nothing checked. Later presses
                    // alternate between the else branch (check all) and this one (uncheck all).
                    if (checkSelect == false) {
                        // Turns every checked contact (1) into -1, so the else branch can restore
                        // exactly those and no others.
                        for (x in 0..arrBeforeSearch.size - 1) {
                            if (arrBeforeSearch[x].check == 1) arrBeforeSearch[x].check = -1
                        }
                        // May only request the permission and return; the state below is still
                        // set, and deleteContact runs once the permission is granted.
                        actionDeleteContact()
                        checkSelect = true
                        item.title = getString(R.string.select_all)
                        adapterContact?.setListUsers(arrBeforeSearch, 1, -1)
                        buttonDelete.visibility = View.GONE
                        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)

                        checkBack = true
                    } else {
                        // Contacts at -1 become 1 again and so count as checked for the delete
                        // dialog below.
                        for (x in 0..arrBeforeSearch.size - 1) {
                            if (arrBeforeSearch[x].check == -1) arrBeforeSearch[x].check = 1
                        }
                        buttonDelete.visibility = View.VISIBLE
                        // Replaces any earlier listener on the button, so only the latest one
                        // runs.
                        buttonDelete.setOnClickListener {
                            val dialog = Dialog(this)
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                            // Not cancelable, so back and outside taps do nothing; only the delete
                            // and cancel areas close it.
                            dialog.setCancelable(false)
                            dialog.setContentView(R.layout.custom_alert_dialog_delete_contact)
                            dialog.show()
                            dialog.findViewById<ConstraintLayout>(R.id.contraintDeleteDialog).setOnClickListener {
                                // Gathers the checked contacts first so the loop below can remove
                                // them from arrBeforeSearch without changing the list it is
                                // walking.
                                val arrCheck = mutableListOf<Contact>()
                                for (x in 0..arrBeforeSearch.size - 1) {
                                    if (arrBeforeSearch[x].check == 1) arrCheck.add(arrBeforeSearch[x])
                                }
                                for (y in 0..arrCheck.size - 1) {
                                    if (arrCheck[y].check == 1) {
                                        val cursor: Cursor? = contentResolver.query(
                                            ContactsContract.Contacts.CONTENT_URI,
                                            null,
                                            ContactsContract.Contacts._ID + "=" + arrCheck[y].id,
                                            null,
                                            null
                                        )

                                        // Throws if the provider returns a null cursor; a failed
                                        // delete inside is swallowed and gives no message.
                                        while (cursor!!.moveToNext()) {
                                            val lookupKey: String?
                                            try {
                                                lookupKey = cursor.getString(
                                                    cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)
                                                )
                                                val uri: Uri = Uri.withAppendedPath(
                                                    ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                                                    lookupKey
                                                )
                                                contentResolver.delete(
                                                    uri,
                                                    ContactsContract.Contacts._ID + "=" + arrCheck[y].id,
                                                    null
                                                )
                                            } catch (e: Exception) {
                                            }
                                        }
                                        // The contact leaves both lists whether or not the
                                        // provider removed its row.
                                        arrBeforeSearch.remove(arrCheck[y])
                                        arrAfterSearch.remove(arrCheck[y])
                                        cursor.close()
                                    }
                                }
                                adapterContact?.setListUsers(arrBeforeSearch, 0, -1)
                                if (mInterstitialAd.isLoaded) {
                                    mInterstitialAd.show()
                                }
                                buttonDelete.visibility = View.GONE
                                dialog.dismiss()
                            }
                            dialog.findViewById<ConstraintLayout>(R.id.contraintCancelDialog)
                                .setOnClickListener {
                                    dialog.dismiss()
                                }
                        }
                        // Shows every contact checked, in selection mode; the next press takes the
                        // first branch and unchecks them again.
                        adapterContact?.setListUsers(arrBeforeSearch, 1, -1)
                        item.title = getString(R.string.un_sellect)
                        checkSelect = false
                        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
                    }
                    recyclerViewContacts?.adapter = adapterContact
                }

            }
        }
        return super.onOptionsItemSelected(item)
    }


    fun searchContact(name: EditText) {
        // debounce waits for 500 ms without a new value, so a burst of typing gives one filter
        // pass; observeOn moves handling to the main thread because it changes views.
        RxSearch.fromSearchView(name)
            .debounce(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<String> {
                override fun accept(t: String?) {
                    imageSearchNodata.visibility = View.GONE
                    recyclerViewContacts?.visibility = View.VISIBLE
                    arrSearchResult.clear()
                    // Filters the full list, less the contacts deleted here, rather than the current
                    // list. The keyword is read from the field, not from t, and accents are
                    // stripped on both sides, so "jose" matches "José". It also matches any phone
                    // number containing the keyword, ignoring case.
                    for (contact in arrAfterSearch) {
                        var keyword: String = Utils.stripAccents(name.text.toString())
                        val textName = Utils.stripAccents(contact.nameContact)
                        val phone = contact.phone
                        if (textName.contains(keyword, true) ||
                            phone.contains(keyword, true)
                        ) {
                            arrSearchResult.add(contact)
                        }
                    }
                    // An empty field points arrBeforeSearch at the arrAfterSearch object itself,
                    // so later removals through either name change the one shared list.
                    if (t == "") {
                        arrBeforeSearch = arrAfterSearch
                        if (checkSelect) adapterContact?.setListUsers(arrBeforeSearch, 1, -1)
                        else adapterContact?.setListUsers(arrBeforeSearch, 0, -1)
                    } else {
                        // arrSearchResult is cleared and refilled on every search, so
                        // arrBeforeSearch now follows whatever the latest keyword matched.
                        arrBeforeSearch = arrSearchResult
                        // No match hides the list and shows the no-data image; both are reset at
                        // the start of each pass.
                        if (arrBeforeSearch.size == 0) {

                            imageSearchNodata.visibility = View.VISIBLE
                            recyclerViewContacts?.visibility = View.GONE
                        } else {
                            recyclerViewContacts?.visibility = View.VISIBLE
                            imageSearchNodata.visibility = View.GONE
                            if (checkSelect) adapterContact?.setListUsers(arrBeforeSearch, 1, -1)
                            else adapterContact?.setListUsers(arrBeforeSearch, 0, -1)
                        }
                    }
                }

            })

    }

    /**
     * Puts the adapter in mode 1 on a copy of the shown list, then handles each item click: it
     * updates the menu title, checkSelect and the delete button from the count of contacts with
     * check == 1, and sets up the confirmation dialog.
     */
    fun deleteContact() {
        val menuItem = menu?.findItem(R.id.menuSelect)
        adapterContact?.setListUsers(arrBeforeSearch.toList(), 1, -1)
        val arrCheck = mutableListOf<Contact>()
        adapterContact?.setItemClick { view, contact, position ->
            val check = view.findViewById<CheckBox>(R.id.radioSelect)
            if (check.isChecked) {
                arrCheck.add(contact)
            } else {
                arrCheck.remove(contact)
            }
            // Counts contacts with check == 1 in the shown list, for example 3 of 5.
            var countChecked = 0
            for (x in 0..arrBeforeSearch.size - 1) {
                if (arrBeforeSearch[x].check == 1) countChecked++
            }
            // With 3 of 5 checked the title becomes SelectAll and checkSelect true, so the next
            // press checks all; with 5 of 5 it becomes UnSelect and checkSelect false.
            if (countChecked != arrBeforeSearch.size) {
                menuItem?.title = "SelectAll"
                checkSelect = true
            }
            if (countChecked == arrBeforeSearch.size) {
                menuItem?.title = "UnSelect"
                checkSelect = false
            }
            // The delete button is visible only while at least one contact is checked.
            if (countChecked != 0) {
                buttonDelete.visibility = View.VISIBLE
            } else {
                buttonDelete.visibility = View.GONE
            }
            // Set again on every item click; only the latest listener is kept.
            buttonDelete.setOnClickListener {
                val dialog = Dialog(this)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setCancelable(false)
                dialog.setContentView(R.layout.custom_alert_dialog_delete_contact)
                dialog.show()
                dialog.findViewById<ConstraintLayout>(R.id.contraintDeleteDialog).setOnClickListener {
                    // Iterates a copy because the loop removes items from arrBeforeSearch.
                    val arr = mutableListOf<Contact>()
                    arr.addAll(arrBeforeSearch)
                    for (x in arr) {
                        if (x.check == 1) {
                            // Deletes on the device first, then drops the contact from the shown
                            // list and, by id, from the full list.
                            deleteContactInDevice(x.id)
                            arrBeforeSearch.remove(x)
                            removeContactInList(arrAfterSearch, x.id)
                        }
                    }
                    if (mInterstitialAd.isLoaded) {
                        mInterstitialAd.show()
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.")
                    }
                    // After deleting, leaves selection mode: mode 0, default icon, Select title
                    // and both flags cleared.
                    adapterContact?.setListUsers(arrBeforeSearch, 0, -1)
                    supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_path)
                    if (menuItem != null) {
                        menuItem.title = "Select"
                    }

                    checkBack = false
                    checkSelect = false
                    buttonDelete.visibility = View.GONE
                    dialog.dismiss()
                }
                dialog.findViewById<ConstraintLayout>(R.id.contraintCancelDialog)
                    .setOnClickListener {
                        dialog.dismiss()
                    }
            }
        }
    }
    /**
     * Removes the first contact whose id matches, and nothing if none does; for ids [4, 7, 9] and
     * id 7 it removes index 1, leaving [4, 9].
     */
    fun removeContactInList(arrAfterSearch: MutableList<Contact>, id: Int) {
        var index = 0
        for(x in arrAfterSearch)
        {
            if(x.id == id) {
                // Stops right after removeAt, because going on with the for loop after a
                // structural change would throw ConcurrentModificationException.
                arrAfterSearch.removeAt(index)
                break
            }
            index++
        }
    }

    /**
     * Finds the contact row by _ID, rebuilds its lookup URI from LOOKUP_KEY and deletes through
     * that URI with the same _ID filter, then toasts success only when exactly one row was
     * deleted.
     */
    fun deleteContactInDevice(id: Int) {
        val cursor: Cursor? = contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            null,
            ContactsContract.Contacts._ID + "=" + id,
            null,
            null
        )

        // A null cursor throws here; with no matching row the loop never runs and no toast
        // appears.
        while (cursor!!.moveToNext()) {
            val lookupKey: String?
            try {
                lookupKey = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)
                )
                val uri: Uri = Uri.withAppendedPath(
                    ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                    lookupKey
                )
                // The return value is the number of rows deleted; anything other than 1, including
                // 0, gives the failure toast.
                val count = contentResolver.delete(
                    uri,
                    ContactsContract.Contacts._ID + "=" + id,
                    null
                )
                if (count == 1) {
                    Toast.makeText(
                        this,
                        getString(R.string.contact_delete_successfuly),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.contact_do_not_delete),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
            }
        }
        cursor.close()
    }

    /**
     * Builds one Contact per row of the aggregated contacts table, with at most one phone and one
     * email each, using separate queries for phone and email, so n contacts cost up to 2n extra
     * queries.
     */
    fun listContacts(): List<Contact> {
        val arrayList = ArrayList<Contact>()
        val cursor: Cursor? =
            contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)
        // With an empty table the list comes back empty; a null cursor throws.
        if (cursor!!.count > 0) {
            while (cursor.moveToNext()) {
                val id =
                    cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                val name =
                    cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))

                var phone: String? = null
                var email: String? = null
                // The phone table is queried only when the contact reports at least one number.
                if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                    val pCur = contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        arrayOf(id),
                        null
                    )
                    // Only the first phone row is used; moveToFirst is false when no rows exist,
                    // leaving phone null.
                    if (pCur != null && pCur.moveToFirst()) {
                        phone =
                            pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    }
                    pCur?.close()
                }

                // The email table is queried for every contact, and only its first row is read.
                val emailCur = contentResolver.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", arrayOf(id), null
                )
                if (emailCur != null && emailCur.moveToFirst()) {
                    email = emailCur.getString(
                        emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)
                    )
                }
                emailCur?.close()
                // Skip entries with no name, no phone and no email
                if (name == null && phone == null && email == null) {
                } else{
                    // name + "" and toString() turn a missing value into the text "null". A
                    // contact missing only some of these values keeps "null" in those fields.
                    arrayList.add(Contact(Integer.parseInt(id), name + "", email.toString(), phone.toString()))
                }
            }
        }
        cursor.close()
        return arrayList
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 100 is the request code passed by actionDeleteContact.
        if (requestCode == 100) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                // actionDeleteContact reaches deleteContact now that the permission is granted.
                actionDeleteContact()
            } else {
                // Told, not asked again: entering selection mode again asks again. An
                // interrupted request has no result and counts as denied.
                Toast.makeText(this, getString(R.string.permission), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * From API 23 on, WRITE_CONTACTS is a runtime permission; if it is missing, this requests it
     * with code 100 and returns, and onRequestPermissionsResult calls back here once it is
     * granted.
     */
    private fun actionDeleteContact() {
        // Below API 23 the permission is granted at install time, so control goes straight to
        // deleteContact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_CONTACTS), 100)
                return
            }
        }
        deleteContact()
    }
    /**
     * Uses the toolbar as the action bar with the ic_path home icon, which selection mode swaps
     * for ic_close; the built-in title is hidden and the custom text view shows the name instead.
     */
    private fun setActionbar() {
        setSupportActionBar(toolbarContactDetail)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_path)
            it.setDisplayShowHomeEnabled(true)
            it.setDisplayShowTitleEnabled(false)
        }
        textToolbarContactDetail.text = Constants.NAME_TOOLBAR_CONTACT
    }
}
