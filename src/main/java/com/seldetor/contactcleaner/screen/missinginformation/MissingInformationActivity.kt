/*
 * Lists the contacts from MainActivity.listContact that lack some piece of information and lets
 * the user delete them from the device contacts. The intent extra read in getIntents picks one of
 * three filters: a name starting with a digit, a phone stored as the text "null", or an email
 * stored as the text "null". The matching submit method fills listDataMissing and hands it to the
 * adapter. The select menu item toggles a selection mode, tracked by checkBack and checkSelect,
 * that flips each item's check between -1 and 1. Confirming the delete dialog removes each checked
 * contact through the contacts provider, drops it from the list and shows an interstitial ad if
 * one has loaded.
 */
package com.seldetor.contactcleaner.screen.missinginformation

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.CheckBox
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.seldetor.contactcleaner.R
import com.seldetor.contactcleaner.adapter.MissingInformationAdapter
import com.seldetor.contactcleaner.model.Contact
import com.seldetor.contactcleaner.model.ContactDuplicate
import com.seldetor.contactcleaner.screen.main.MainActivity
import com.seldetor.contactcleaner.utils.Constants
import kotlinx.android.synthetic.main.activity_missing_information.*

class MissingInformationActivity : AppCompatActivity() {
    // True while selection mode is on, so the home button leaves the mode instead of finishing the
    // activity. It is set when the select item enters the mode and cleared on home or when deletes
    // empty the list.
    var checkBack = false
    // Decides what the next press of the select item does. True marks every listed item, and the
    // title reads select all. False clears marks and enters selection mode. Row clicks in
    // deleteContact also set it from the number of marked items.
    var checkSelect = false
    private var menu: Menu? = null
    // One adapter instance serves the whole activity; each mode change resubmits listDataMissing
    // and switches its view type rather than creating a new adapter.
    var missingInformationAdapter = MissingInformationAdapter()
    // Items currently shown. Deletes remove entries from it, and its check values decide what the
    // delete dialog removes.
    var listDataMissing: MutableList<ContactDuplicate> = ArrayList()
    // Built by a second call to the same filter, so it holds separate ContactDuplicate objects;
    // the check flips in onOptionsItemSelected are applied to it as well as to listDataMissing.
    private var listDataMissingAfter = mutableListOf<ContactDuplicate>()
    // Assigned in onCreate, before any delete handler can call isLoaded or show on it.
    private lateinit var mInterstitialAd: InterstitialAd
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_missing_information)
        setActionbar()
        getIntents()
        // The completion callback is empty; the steps below run straight after this call returns.
        MobileAds.initialize(
            this
        ) {}
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = Constants.adUnitId
        val adRequest = AdRequest.Builder().build()
        // The test device list is applied to MobileAds before the interstitial request is sent.
        val testDeviceIds = listOf(Constants.adTestDevice)
        val configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
        MobileAds.setRequestConfiguration(configuration)
        mInterstitialAd.loadAd(adRequest)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Looked up here rather than taken from item because the home branch and the delete
        // handlers also change the select item's title.
        val item1 = menu?.findItem(R.id.menuSelect)
        when (item.itemId) {
            // Home in selection mode leaves the mode without deleting anything: it puts the
            // adapter back on view type 0 and restores the arrow icon and the select title. Marks
            // stay as they are until the next entry into selection mode clears them.
            android.R.id.home -> if (checkBack) {
                missingInformationAdapter.submitList(listDataMissing)
                missingInformationAdapter.setViewType(0, -1)
                missingInformationAdapter.notifyDataSetChanged()
                buttonDeleteMissingInformation.visibility = View.GONE
                checkBack = false
                checkSelect = false
                supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_path)
                item1?.title = getString(R.string.select)
            } else {
                finish()
            }
            R.id.menuSelect -> {
                if (!checkSelect) {
                    // With nothing listed, selection mode is not entered and only a toast is
                    // shown.
                    if (listDataMissing.size == 0) {
                        Toast.makeText(this, getString(R.string.no_data), Toast.LENGTH_LONG).show()
                    } else {
                        // Entering selection mode unmarks items: every check of 1 becomes -1, and
                        // any other value is left untouched.
                        for (i in listDataMissing.indices) {
                            if (listDataMissing[i].check == 1) {
                                listDataMissing[i].check = -1
                            }
                        }
                        for (i in listDataMissingAfter.indices) {
                            if (listDataMissingAfter[i].check == 1) {
                                listDataMissingAfter[i].check = -1
                            }
                        }
                        // Goes through the WRITE_CONTACTS check first. deleteContact() only
                        // installs the row-click handler once permission is held or not needed.
                        actionDeleteContact()
                        // The mode switch below happens at once, whether or not a permission
                        // request started above is still pending.
                        checkSelect = true
                        item.title = getString(R.string.select_all)
                        // Hidden because nothing is marked yet; a row click in deleteContact shows
                        // it again once an item is checked.
                        buttonDeleteMissingInformation.visibility = View.GONE
                        missingInformationAdapter.submitList(listDataMissing)
                        missingInformationAdapter.setViewType(1, -1)
                        missingInformationAdapter.notifyDataSetChanged()
                        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
                        checkBack = true
                    }
                } else {
                    // This is select all: every check of -1 becomes 1 in both lists, and the
                    // delete button shows at once. For example, three items at -1 become three at
                    // 1 and the title becomes unselect. A further press then takes the first
                    // branch and clears them all again.
                    for (i in listDataMissing.indices) {
                        if (listDataMissing[i].check == -1) {
                            listDataMissing[i].check = 1
                        }
                    }
                    for (i in listDataMissingAfter.indices) {
                        if (listDataMissingAfter[i].check == -1) {
                            listDataMissingAfter[i].check = 1
                        }
                    }
                    item.title = getString(R.string.un_sellect)
                    checkSelect = false
                    buttonDeleteMissingInformation.visibility = View.VISIBLE
                    missingInformationAdapter.submitList(listDataMissing)
                    missingInformationAdapter.setViewType(1, -1)
                    missingInformationAdapter.notifyDataSetChanged()
                    // This replaces any listener set earlier by a row click. The dialog it opens
                    // works like the one in deleteContact but shows no per-contact result toast.
                    buttonDeleteMissingInformation.setOnClickListener {
                        val dialog = Dialog(this@MissingInformationActivity)
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        // Not cancelable, so back or an outside touch does not close it; only the
                        // delete or cancel area dismisses it.
                        dialog.setCancelable(false)
                        dialog.setContentView(R.layout.custom_alert_dialog_delete_contact)
                        dialog.show()
                        val constraintDelete =
                            dialog.findViewById<ConstraintLayout>(R.id.contraintDeleteDialog)
                        constraintDelete.setOnClickListener {
                            // Collected first, so that removing items from listDataMissing in the
                            // next loop does not shift the indices being scanned.
                            val listDelete = ArrayList<ContactDuplicate>()
                            for (i in listDataMissing.indices) {
                                if (listDataMissing[i].check == 1) {
                                    listDelete.add(listDataMissing[i])
                                }
                            }
                            for (i in listDelete.indices) {
                                // Each contact is looked up by its _ID to obtain its lookup key;
                                // the id string is joined into the selection text, so id "42"
                                // gives the selection "_id=42".
                                val cursors = contentResolver.query(
                                    ContactsContract.Contacts.CONTENT_URI,
                                    null,
                                    ContactsContract.Contacts._ID + "=" + listDelete[i].id,
                                    null,
                                    null
                                )
                                // Each returned row carries this _ID, so the loop body runs at
                                // most once per contact. Any exception while reading the row or
                                // deleting is swallowed, and a failed delete is not reported.
                                while (cursors!!.moveToNext()) {
                                    try {
                                        // get lookup key
                                        val lookupKey = cursors.getString(
                                            cursors.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)
                                        )
                                        //make contact URi
                                        val uri = Uri.withAppendedPath(
                                            ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey
                                        )
                                        //delete contact
                                        contentResolver.delete(
                                            uri,
                                            ContactsContract.Contacts._ID + "=" + listDelete[i].id,
                                            null
                                        )
                                    } catch (e: Exception) {
                                    }
                                }
                                // The item leaves the list whether or not the delete succeeded or
                                // the query found a row.
                                listDataMissing.remove(listDelete[i])
                                cursors.close()
                            }
                            // Shown only if the load started in onCreate has finished; otherwise
                            // the delete completes without an ad.
                            if (mInterstitialAd.isLoaded) {
                                mInterstitialAd.show()
                            }
                            missingInformationAdapter.notifyDataSetChanged()
                            // Once every listed contact is gone, the screen leaves selection mode:
                            // the arrow icon returns, the title is blanked and the no-data image
                            // appears.
                            if (listDataMissing.size == 0) {
                                supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_path)
                                item1?.title = ""
                                checkBack = false
                                imageNodataMissing.visibility = View.VISIBLE
                            }
                            buttonDeleteMissingInformation.visibility = View.GONE
                            dialog.dismiss()
                        }
                        val constraintCancel = dialog.findViewById<ConstraintLayout>(R.id.contraintCancelDialog)
                        constraintCancel.setOnClickListener { dialog.dismiss() }
                    }
                    supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
                }
                recyclerViewMissingInformation.adapter = missingInformationAdapter
            }
        }
        // Both branches fall through to the superclass result; this method never marks the item as
        // handled itself.
        return super.onOptionsItemSelected(item)
    }

    // Builds both lists from a copy of MainActivity.listContact taken with toList. It hides the
    // select item when nothing matches and installs an empty row-click handler, so rows do nothing
    // until deleteContact replaces it. Until onCreateOptionsMenu has stored menu, item1 is null
    // and the ?. calls skip the menu changes.
    private fun submitDataMissingInformationName() {
        val item1 = menu?.findItem(R.id.menuSelect)
        listDataMissingAfter = findMissingInformationName(MainActivity.listContact.toList()).toMutableList()
        listDataMissing = findMissingInformationName(MainActivity.listContact.toList()).toMutableList()
        if (listDataMissing.size == 0) {
            imageNodataMissing.visibility = View.VISIBLE
            if (menu != null)
                item1?.isVisible = false
        } else {
            item1?.title = getString(R.string.select)
            imageNodataMissing.visibility = View.GONE
            missingInformationAdapter.setItemClick { itemview: View, contact: ContactDuplicate, position: Int -> }
            missingInformationAdapter.submitList(listDataMissing)
            recyclerViewMissingInformation.adapter = missingInformationAdapter
        }
    }

    // Reached from actionDeleteContact once WRITE_CONTACTS is usable. It switches the adapter to
    // view type 1 and installs a row-click handler that keeps the menu title, checkSelect and the
    // delete button in step with how many items are marked.
    fun deleteContact() {
        val item1 = menu?.findItem(R.id.menuSelect)
        missingInformationAdapter.setViewType(1, -1)
        recyclerViewMissingInformation.adapter = missingInformationAdapter
        // Gathers contacts as their checkboxes are ticked or unticked across clicks; the delete
        // action below builds its own list from the check values instead.
        val listDelete = ArrayList<ContactDuplicate>()
        missingInformationAdapter.setItemClick { itemview: View, contact: ContactDuplicate, position: Int ->
            val checkBox = itemview.findViewById<CheckBox>(R.id.radioSelect)
            if (checkBox.isChecked) {
                listDelete.add(contact)
            } else {
                listDelete.remove(contact)
            }
            // The count comes from the check values, not the checkbox. With 5 listed and 3 marked,
            // the title is select all, checkSelect is true and the delete button shows. With 5 of
            // 5 the title is unselect and checkSelect is false. With 0 of 5 the button hides.
            var countChecked = 0
            for (i in listDataMissing.indices) {
                if (listDataMissing[i].check == 1) {
                    countChecked += 1
                }
            }
            if (countChecked != listDataMissing.size) {
                item1?.title = getString(R.string.select_all)
                checkSelect = true
            }
            if (countChecked == listDataMissing.size) {
                item1?.title = getString(R.string.un_sellect)
                checkSelect = false
            }
            if (countChecked != 0) {
                buttonDeleteMissingInformation.visibility = View.VISIBLE
            } else {
                buttonDeleteMissingInformation.visibility = View.GONE
            }
            // Set again on every row click, each new listener replacing the previous one.
            buttonDeleteMissingInformation.setOnClickListener {
                val dialog = Dialog(this)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setCancelable(false)
                dialog.setContentView(R.layout.custom_alert_dialog_delete_contact)
                dialog.show()
                val constraintDelete =
                    dialog.findViewById<ConstraintLayout>(R.id.contraintDeleteDialog)
                constraintDelete.setOnClickListener {
                    // Shadows the outer list and is rebuilt from the check values at confirm time,
                    // so every item with check 1 is deleted, whatever the outer list holds.
                    val listDelete = ArrayList<ContactDuplicate>()
                    for (i in listDataMissing.indices) {
                        if (listDataMissing[i].check == 1) {
                            listDelete.add(listDataMissing[i])
                        }
                    }
                    for (i in listDelete.indices) {
                        val cursors = contentResolver.query(
                            ContactsContract.Contacts.CONTENT_URI,
                            null,
                            ContactsContract.Contacts._ID + "=" + listDelete[i].id,
                            null,
                            null
                        )
                        while (cursors!!.moveToNext()) {
                            try {
                                // get lookup key
                                val lookupKey = cursors.getString(
                                    cursors.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)
                                )
                                //make contact URi
                                val uri = Uri.withAppendedPath(
                                    ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey
                                )
                                //delete contact
                                val intDelete = contentResolver.delete(
                                    uri,
                                    ContactsContract.Contacts._ID + "=" + listDelete[i].id,
                                    null
                                )
                                // delete returns the number of rows removed: exactly 1 gives the
                                // success toast and any other count the failure toast, once for
                                // each row found.
                                if (intDelete == 1) Toast.makeText(
                                    this@MissingInformationActivity,
                                    getString(R.string.contact_delete_successfuly),
                                    Toast.LENGTH_LONG
                                ).show() else Toast.makeText(
                                    this@MissingInformationActivity,
                                    getString(R.string.contact_do_not_delete),
                                    Toast.LENGTH_LONG
                                ).show()
                            } catch (e: Exception) {
                            }
                        }
                        listDataMissing.remove(listDelete[i])
                        cursors.close()
                    }
                    if (mInterstitialAd.isLoaded) {
                        mInterstitialAd.show()
                    }
                    missingInformationAdapter.notifyDataSetChanged()
                    if (listDataMissing.size == 0) {
                        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_path)
                        item1?.title = ""
                        checkBack = false
                        imageNodataMissing.visibility = View.VISIBLE
                    }
                    buttonDeleteMissingInformation.visibility = View.GONE
                    dialog.dismiss()
                }
                val constraintCancel = dialog.findViewById<ConstraintLayout>(R.id.contraintCancelDialog)
                constraintCancel.setOnClickListener { dialog.dismiss() }
            }
        }
    }

    // Request code 100 matches the request in actionDeleteContact. Once the permission is held,
    // actionDeleteContact calls deleteContact(); a denial is told, not asked again, until selection
    // mode is entered again. An interrupted request has no result and counts as denied.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 100) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                actionDeleteContact()
            } else {
                Toast.makeText(this, getString(R.string.permission), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun actionDeleteContact() {
        // Runtime permission requests exist only from API 23. Below that the permission is granted
        // at install, so deleteContact() runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(
                Manifest.permission.WRITE_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_CONTACTS),
                100
            )
        } else {
            deleteContact()
        }
    }

    // Keeps contacts whose name starts with a digit from 0 to 9; firstOrNull skips empty names.
    // For example, "2nd office" is kept, while "Anna" and "" are not. Each result pairs the id as
    // a string with the contact's phone.
    private fun findMissingInformationName(arr: List<Contact>): List<ContactDuplicate> {
        val listMissingName = ArrayList<Contact>()
        val list = ArrayList<ContactDuplicate>()
        // contacts whose name starts with a digit
        for (contact in arr) {
            val firstChar = contact.nameContact.firstOrNull() ?: continue
            if ('0' <= firstChar && '9' >= firstChar) listMissingName.add(contact)
        }
        for (x in listMissingName) {
            list.add(ContactDuplicate(x.id.toString(), x.phone))
        }
        return list
    }

    // Passes listContact itself rather than a copy and leaves the select item untouched when
    // nothing matches.
    private fun submitDataMissingInformationPhone() {
        listDataMissingAfter = findMissingInformationPhone(MainActivity.listContact).toMutableList()
        listDataMissing = findMissingInformationPhone(MainActivity.listContact).toMutableList()
        if (listDataMissing.size == 0) {
            imageNodataMissing.visibility = View.VISIBLE
        } else {
            imageNodataMissing.visibility = View.GONE
            missingInformationAdapter.submitList(listDataMissing)
            missingInformationAdapter.setItemClick { itemview: View, contact: ContactDuplicate, position: Int -> }
            recyclerViewMissingInformation.adapter = missingInformationAdapter
        }
    }

    // Matches contacts whose phone is the literal text "null" and whose name is not empty. Phone
    // "null" with name "Anna" matches, but with name "" it does not. Each result pairs the id with
    // the name.
    private fun findMissingInformationPhone(arr: List<Contact>): List<ContactDuplicate> {
        val list = ArrayList<ContactDuplicate>()
        val listDuplicate = ArrayList<Contact>()
        for (i in arr) {
            if (i.phone == "null" && i.nameContact != "") {
                listDuplicate.add(i)
            }
        }
        for (x in listDuplicate) {
            list.add(ContactDuplicate(x.id.toString(), x.nameContact))
        }
        return list
    }

    // When nothing matches, this version blanks the select title instead of hiding the item.
    private fun submitDataMissingInformationEmail() {
        val item1 = menu?.findItem(R.id.menuSelect)
        listDataMissingAfter = findMissingInformationEmail(MainActivity.listContact).toMutableList()
        listDataMissing = findMissingInformationEmail(MainActivity.listContact).toMutableList()
        if (listDataMissing.size == 0) {
            imageNodataMissing.visibility = View.VISIBLE
            item1?.title = ""
        } else {
            item1?.title = getString(R.string.select)
            imageNodataMissing.visibility = View.GONE
            missingInformationAdapter.submitList(listDataMissing)
            missingInformationAdapter.setItemClick { itemview: View, contact: ContactDuplicate, position: Int -> }
            recyclerViewMissingInformation.adapter = missingInformationAdapter
        }
    }

    // The email must be the text "null", and the name test compares against "null" rather than the
    // empty string, so a contact with an empty name still matches.
    private fun findMissingInformationEmail(arr: List<Contact>): List<ContactDuplicate> {
        val list = ArrayList<ContactDuplicate>()
        val listDuplicate = ArrayList<Contact>()
        for (i in arr) {
            if (i.email == "null" && i.nameContact != "null") {
                listDuplicate.add(i)
            }
        }
        for (x in listDuplicate) {
            list.add(ContactDuplicate(x.id.toString(), x.nameContact))
        }
        return list
    }

    // A missing or unrecognized extra matches no branch, so no list is submitted and the toolbar
    // text is left unchanged.
    private fun getIntents() {
        val constraint = intent.getStringExtra(Constants.NAME_CONSTRAINT)
        if (constraint == Constants.NAME_CONSTRAINT_MISSING_NAME) {
            submitDataMissingInformationName()
            texttoolbarMissingInformation.text = Constants.NAME_TOOLBAR_MISSING_NAME
        } else if (constraint == Constants.NAME_CONSTRAINT_MISSING_PHONE) {
            submitDataMissingInformationPhone()
            texttoolbarMissingInformation.text = Constants.NAME_TOOLBAR_MISSING_PHONE
        } else if (constraint == Constants.NAME_CONSTRAINT_MISSING_EMAIL) {
            submitDataMissingInformationEmail()
            texttoolbarMissingInformation.text = Constants.NAME_TOOLBAR_MISSING_EMAIL
        }
    }

    // The built-in title is turned off because the visible title is the text view filled in
    // getIntents. ic_path set here is also the icon that the home branch and the deletes restore.
    private fun setActionbar() {
        setSupportActionBar(toolbarMissingInformation)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_path)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
        }
    }

    // Stored so that other methods can look up menuSelect; before this runs, menu is null and
    // their item1 lookups return null.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu
        menuInflater.inflate(R.menu.actionbar_item, menu)
        return super.onCreateOptionsMenu(menu)
    }

    companion object {
        /**
         * nameConstraint needs to equal one of the three missing-information constants for
         * getIntents to load a list.
         */
        fun getIntent(context: Context, nameConstraint: String): Intent {
            return Intent(context, MissingInformationActivity::class.java)
                .putExtra(Constants.NAME_CONSTRAINT, nameConstraint)
        }
    }
}
