/*
 * Shows a group of duplicate contacts passed in through an intent and, once the user confirms,
 * writes one new contact holding the first entry's name plus the group's phones and emails, then
 * deletes the original contacts. onCreate reads the ContactDuplicate extra and picks the heading
 * and summary from the first field the first two entries share, checking name, then phone, then
 * email. It also fills the list adapter, sets up the merge button and starts loading an
 * interstitial ad. The merge button gets its listener only while WRITE_CONTACTS is held; otherwise
 * the permission is requested, and the result callback sets it up. mergeContact uses the same
 * match order to choose a method that applies one batch of inserts and removes the source contacts
 * only if that batch succeeds.
 */
package com.seldetor.contactcleaner.screen.mergecontact

import android.Manifest
import android.app.Dialog
import android.content.ContentProviderOperation
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.seldetor.contactcleaner.R
import com.seldetor.contactcleaner.adapter.MergeAdapter
import com.seldetor.contactcleaner.model.ContactDuplicate
import com.seldetor.contactcleaner.utils.Constants

class MergeContactActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any click can reach the dialog, so the isLoaded check in the
     * confirm handler always finds it initialized.
     */
    lateinit var mInterstitialAd: InterstitialAd
    /**
     * Filled from the intent extra in onCreate; every merge path dereferences it with !! and reads
     * indices 0 and 1, so the extra must hold a group of at least two contacts.
     */
    var duplicate: ContactDuplicate?=null
    /**
     * Set to the kind of match found in onCreate; it stays empty when the first two entries share
     * no name, phone or email.
     */
    private var nameConstraint:String=""
    var mergeAdapter:MergeAdapter= MergeAdapter()

    companion object {
        // The group travels under the Constants.NAME_CONSTRAINT key, which onCreate reads back
        // with getParcelableExtra, so ContactDuplicate must be Parcelable.
        fun getIntent(context: Context, duplicate:ContactDuplicate): Intent {
            return Intent(context, MergeContactActivity::class.java).putExtra(Constants.NAME_CONSTRAINT,duplicate)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merge_contact)
        // setActionbar looks up the toolbar in the inflated layout, so it has to run after
        // setContentView.
        setActionbar()
        duplicate=intent.getParcelableExtra(Constants.NAME_CONSTRAINT)
        // Name is checked before phone and email, so two entries sharing both a name and a phone
        // show the name heading. If nothing matches, the heading and summary keep the layout's own
        // text.
        if (duplicate!!.listContact[0].nameContact==duplicate!!.listContact[1].nameContact){
            findViewById<TextView>(R.id.texttoolbarMergeContact).text=Constants.NAME_TOOLBAR_DUPLICATE_CONTACT
            findViewById<TextView>(R.id.textViewNameMerge).text=duplicate!!.listContact[0].nameContact
            // The summary always describes entry 0, even when the entries only share a name.
            findViewById<TextView>(R.id.textViewNumberMerge).text=duplicate!!.listContact[0].phone
            nameConstraint=Constants.NAME_CONSTRAINT_DUPLICATE_NAME
        }else if (duplicate!!.listContact[0].phone==duplicate!!.listContact[1].phone){
            findViewById<TextView>(R.id.texttoolbarMergeContact).text=Constants.NAME_TOOLBAR_DUPLICATE_PHONE
            findViewById<TextView>(R.id.textViewNameMerge).text=duplicate!!.listContact[0].nameContact
            findViewById<TextView>(R.id.textViewNumberMerge).text=duplicate!!.listContact[0].phone
            nameConstraint=Constants.NAME_CONSTRAINT_DUPLICATE_PHONE
        }else if (duplicate!!.listContact[0].email==duplicate!!.listContact[1].email){
            findViewById<TextView>(R.id.texttoolbarMergeContact).text=Constants.NAME_TOOLBAR_DUPLICATE_EMAIL
            findViewById<TextView>(R.id.textViewNameMerge).text=duplicate!!.listContact[0].nameContact
            // For an email match, the email goes into the view that otherwise shows the number.
            findViewById<TextView>(R.id.textViewNumberMerge).text=duplicate!!.listContact[0].email
            nameConstraint=Constants.NAME_CONSTRAINT_DUPLICATE_EMAIL
        }
        // The adapter gets the whole group, including any entries beyond the first two that
        // decided the heading.
        mergeAdapter.submitList(duplicate?.listContact)
        mergeAdapter.setItemClick {

        }
        findViewById<RecyclerView>(R.id.recyclerViewMergeContact).adapter=mergeAdapter
        // Either sets up the merge button at once or asks for WRITE_CONTACTS; the result callback
        // then calls it again.
        actionMergeContact()

        MobileAds.initialize(this) {}
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = Constants.adUnitId
        val testDeviceIds = listOf(Constants.adTestDevice)
        val configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
        // The test device list is set before loadAd, so this request is made under that
        // configuration.
        MobileAds.setRequestConfiguration(configuration)
        // Loading is asynchronous; whether the ad is ready is checked only when the merge is
        // confirmed.
        mInterstitialAd.loadAd(AdRequest.Builder().build())

    }
    /**
     * Uses the same match order as onCreate, so the merge follows the heading the user saw. Name
     * and phone matches both go to mergeContactName, and an email match goes to mergeContactEmail.
     * When no field matches, nothing is written.
     */
    fun mergeContact(){
        if (duplicate!!.listContact[0].nameContact==duplicate!!.listContact[1].nameContact){
            mergeContactName()
        }else if (duplicate!!.listContact[0].phone==duplicate!!.listContact[1].phone){
            mergeContactName()
        }else if (duplicate!!.listContact[0].email==duplicate!!.listContact[1].email){
            mergeContactEmail()
        }
    }

    /**
     * Operation 0 inserts the raw contact and operation 1 its name; after that come a phone row
     * and an email row per entry, each skipped when its value is "null". Example: entries with
     * phones A and B and emails "null" and X give five operations: raw contact, name, phone A,
     * phone B, email X.
     */
    fun mergeContactName(){
        var operation: ContentProviderOperation.Builder
        val list: ArrayList<ContentProviderOperation> = ArrayList()
        // With a null account type and name, the raw contact is stored on the device without a
        // sync account.
        list.add(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build()
        )
        operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
            .withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
            )
        // Only entry 0's name is kept; the other entries' names are dropped.
        list.add(
            operation.withValue(
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                duplicate!!.listContact[0].nameContact
            ).build()
        )
        // "null" marks a contact without a phone or an email: there is nothing of it to keep.
        for (i in 0..duplicate!!.listContact.size-1){
            if (duplicate!!.listContact[i].phone != "null") {
                operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    )
                // Every kept number is written as a mobile number, whatever type it had before.
                list.add(
                    operation.withValue(
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        duplicate!!.listContact[i].phone
                    )
                        .withValue(
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                        )
                        .build()
                )
            }
            if (duplicate!!.listContact[i].email != "null") {
                operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                // Every kept address is written as a work email.
                list.add(operation.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, duplicate!!.listContact[i].email).withValue(
                    ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK).build())
            }
        }
        try {
            // The batch is applied in order in one call, and a thrown exception leaves the method
            // before any deletion.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, list)
        } catch (e: Exception) {
            e.printStackTrace()
            // Without the merged contact, the originals stay
            Toast.makeText(this, getString(R.string.contact_do_not_merge), Toast.LENGTH_LONG).show()
            return
        }
        // Remove the original contacts now that the merged one exists
        for(i in 0..duplicate!!.listContact.size-1){
            // Each source contact is looked up by its _ID to get the lookup key needed for the
            // delete URI.
            val cursor= contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                null,
                ContactsContract.Contacts._ID+"="+duplicate!!.listContact[i].id.toString(), null, null
            )
            cursor.let {
                while (cursor!!.moveToNext()){
                    try {
                        val lookupKey= it?.getString(it.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY))
                        val uri=Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,lookupKey)
                        // The delete goes through the contact's lookup URI and is also limited by
                        // the same _ID selection.
                        val rowsDeleted=contentResolver.delete(uri,ContactsContract.Contacts._ID+"="+duplicate!!.listContact[i].id.toString(),null)
                        if(rowsDeleted==1){
                            // A toast is shown for each contact deleted, so a two-entry group
                            // shows two messages.
                            Toast.makeText(this, "contact merge successfully", Toast.LENGTH_LONG).show()
                        }else{
                            Toast.makeText(this, "Your device is not supported, Contact do not merge", Toast.LENGTH_LONG).show()
                        }
                    }catch (e:Exception){
                        Toast.makeText(this, "DIEN THOAI CUA BAN KHONG HO TRO", Toast.LENGTH_LONG).show()

                    }
                }
                // The cursor is closed only after all of its rows are consumed.
                it!!.close()
            }
        }
    }
    /**
     * Builds the same batch as mergeContactName, except that an email row is added for every entry
     * without the "null" check. Example: two entries sharing address X give two email rows, both
     * X, on the new contact.
     */
    fun mergeContactEmail(){
        var operation: ContentProviderOperation.Builder
        val list: ArrayList<ContentProviderOperation> = ArrayList()
        list.add(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build()
        )
        // This also back-references operation 0, so the raw contact insert must stay first here
        // too.
        operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
            .withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
            )
        list.add(
            operation.withValue(
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                duplicate!!.listContact[0].nameContact
            ).build()
        )
        for (i in 0..duplicate!!.listContact.size-1){
            // A "null" phone is a contact without one: there is nothing of it to keep.
            if (duplicate!!.listContact[i].phone != "null") {
                operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    )
                list.add(
                    operation.withValue(
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        duplicate!!.listContact[i].phone
                    )
                        .withValue(
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                        )
                        .build()
                )
            }
            // No "null" check here: every entry, including one whose email is "null", gets an
            // email row.
            operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
            list.add(operation.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, duplicate!!.listContact[i].email).withValue(
                ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK).build())

        }
        try {
            // If the batch throws, the method returns and the source contacts are left untouched.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, list)
        } catch (e: Exception) {
            e.printStackTrace()
            // Without the merged contact, the originals stay
            Toast.makeText(this, getString(R.string.contact_do_not_merge), Toast.LENGTH_LONG).show()
            return
        }
        for(i in 0..duplicate!!.listContact.size-1){
            for(j in 0..duplicate!!.listContact.size-1){
                // Deletion keys on j: each entry's contact is found by its _ID, and its lookup key
                // builds the delete URI.
                val cursor= contentResolver.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    null,
                    ContactsContract.Contacts._ID+"="+duplicate!!.listContact[j].id.toString(), null, null
                )
                cursor.let {
                    while (cursor!!.moveToNext()){
                        try {
                            val lookupKey= it?.getString(it.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY))
                            val uri=Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,lookupKey)
                            val rowsDeleted=contentResolver.delete(uri,ContactsContract.Contacts._ID+"="+duplicate!!.listContact[j].id.toString(),null)
                            if(rowsDeleted==1){
                                Toast.makeText(this, getString(R.string.contact_merge_successfully), Toast.LENGTH_LONG).show()
                            }else{
                                // A delete count other than one is reported as a failed merge,
                                // even though the new contact has already been written.
                                Toast.makeText(this, getString(R.string.contact_do_not_merge), Toast.LENGTH_LONG).show()
                            }
                        }catch (e:Exception){
                            Toast.makeText(this, getString(R.string.contact_do_not_merge), Toast.LENGTH_LONG).show()
                        }
                    }
                    // Each query's cursor is closed once its rows are consumed.
                    it!!.close()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Request code 100 matches the code passed to requestPermissions in actionMergeContact.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial is told, not asked again; an interrupted request has no result and counts as
        // denied.
        if(requestCode==100){
            if(grantResults.firstOrNull()==PackageManager.PERMISSION_GRANTED){
                // Running this again once the permission is granted takes its else branch, which
                // sets up the merge button.
                actionMergeContact()
            }else{
                Toast.makeText(this, getString(R.string.permission), Toast.LENGTH_SHORT).show()
            }
        }

    }

    private fun actionMergeContact(){
        // Below Android M, permissions are granted at install, so the check is only made on M and
        // later.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&checkSelfPermission(Manifest.permission.WRITE_CONTACTS)!=PackageManager.PERMISSION_GRANTED){
            requestPermissions(arrayOf(Manifest.permission.WRITE_CONTACTS),100)
        }else{
            findViewById<Button>(R.id.buttonMergeContact).setOnClickListener {
                // The dialog cannot be cancelled, so it closes only through the confirm or the
                // cancel area.
                var dialog:Dialog= Dialog(this)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setCancelable(false)
                dialog.setContentView(R.layout.custom_alert_dialog_merge_contact)
                dialog.show()
                dialog.findViewById<ConstraintLayout>(R.id.contraintDeleteDialog).setOnClickListener {
                    // The merge runs on the main thread before the ad is shown, so its toasts are
                    // queued first.
                    mergeContact()
                    if (mInterstitialAd.isLoaded){
                        mInterstitialAd.show()
                    }
                    // The activity finishes after any confirmed merge; success or failure is
                    // reported only through the toasts.
                    finish()
                }
                dialog.findViewById<ConstraintLayout>(R.id.contraintCancelDialog).setOnClickListener {
                    dialog.dismiss()
                }
            }
        }
    }
    /**
     * The toolbar becomes the action bar with a custom back icon. Its title is hidden because the
     * layout's own TextView shows the heading set in onCreate.
     */
    private fun setActionbar(){
        this.setSupportActionBar(findViewById<Toolbar>(R.id.toolbarMergeContact))
        val actionbar = supportActionBar
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true)
            actionbar.setHomeAsUpIndicator(R.drawable.ic_path)
            actionbar.setDisplayShowHomeEnabled(true)
            actionbar.setDisplayShowTitleEnabled(false)
        }
        // Tapping the navigation icon closes the screen without merging.
        findViewById<Toolbar>(R.id.toolbarMergeContact).setNavigationOnClickListener { finish() }
    }

}
