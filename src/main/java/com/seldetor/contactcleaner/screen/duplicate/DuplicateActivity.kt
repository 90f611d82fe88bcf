/*
 * Lists groups of contacts that share an exact name, phone number or email, with the criterion
 * picked by a string extra set through getIntent. getIntents uses that extra to choose one of
 * three submit methods. Each submit method runs its matching find method over the shared
 * MainActivity.listContact. It then switches between the empty-state image and the RecyclerView
 * and passes the groups to the single duplicateAdapter. Each find method drops placeholder values,
 * sorts by its key and walks adjacent pairs to collect runs of equal values. Tapping a group opens
 * the merge screen, and when the activity restarts, listContacts rereads the device contacts into
 * MainActivity.listContact before the same dispatch runs again.
 */
package com.seldetor.contactcleaner.screen.duplicate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.seldetor.contactcleaner.R
import com.seldetor.contactcleaner.adapter.DuplicateAdapter
import com.seldetor.contactcleaner.model.Contact
import com.seldetor.contactcleaner.model.ContactDuplicate
import com.seldetor.contactcleaner.screen.main.MainActivity
import com.seldetor.contactcleaner.screen.mergecontact.MergeContactActivity
import com.seldetor.contactcleaner.utils.Constants

class DuplicateActivity : AppCompatActivity() {
    companion object{
        /**
         * Holds the most recent result of the name-based grouping. Only submitDataDuplicateName
         * writes it, so it stays null until that path runs, and the phone and email paths never
         * update it.
         */
        var listDuplicateByName : List<ContactDuplicate>?= null
        /**
         * getIntents compares nameConstraint against the three
         * Constants.NAME_CONSTRAINT_DUPLICATE_* values; any other value leaves the screen without
         * a list or toolbar text.
         */
        fun getIntent(context: Context,nameConstraint : String) : Intent{
             return Intent(context, DuplicateActivity::class.java)
                 .putExtra(Constants.NAME_CONSTRAINT, nameConstraint)
        }

    }

    /**
     * One adapter instance is reused by every submit call, so a reload from onRestart gives it a
     * new list instead of creating another adapter.
     */
    private var duplicateAdapter = DuplicateAdapter()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_duplicate)
        setActionbar()
        // Runs after setContentView so the views that the submit methods look up already exist.
        getIntents()
    }
    /**
     * Builds 1001 synthetic contacts with ids 0 to 1000 from ten distinct name/email/phone
     * triples. The first nine triples get 100 contacts each and the last gets 101 (i from 900 to
     * 1000), so grouping by any key yields ten groups.
     */
    fun testContacts() : MutableList<Contact>{
        val list : MutableList<Contact> = mutableListOf<Contact>()
        for (i in 0..1000) {
            if(i<100) list.add(Contact(i, "Sample One", "sample.one@mail.example","5550100001"))
            else if(i<200) list.add(Contact(i, "Sample Two", "sample.two@mail.example" , "5550100002"))
            else if(i<300) list.add(Contact(i, "Sample Three", "sample.three@mail.example" , "5550100003"))
            else if(i<400) list.add(Contact(i, "Sample Four", "sample.four@mail.example" , "5550100004"))
            else if(i<500) list.add(Contact(i, "Sample Five", "sample.five@mail.example" , "5550100005"))
            else if(i<600) list.add(Contact(i, "Sample Six", "sample.six@mail.example" , "5550100006"))
            else if(i<700) list.add(Contact(i, "Sample Seven", "sample.seven@mail.example" , "5550100007"))
            else if(i<800) list.add(Contact(i, "Sample Eight", "sample.eight@mail.example" , "5550100008"))
            else if(i<900) list.add(Contact(i, "Sample Nine", "sample.nine@mail.example" , "5550100009"))
            else list.add(Contact(i, "Sample Ten", "sample.ten@mail.example" , "5550100010"))

        }
        return list
    }
    private fun submitDataDuplicateName() {
        listDuplicateByName = findDuplicateName(MainActivity.listContact)
        // listDuplicateByName was assigned on the previous line, so this non-null assertion cannot
        // fail. An empty result shows the no-data image instead of the list.
        if(listDuplicateByName!!.isEmpty()) {
            findViewById<ImageView>(R.id.imageNodataDuplicate).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerViewDuplicate).visibility = View.GONE
        }
        else {
            findViewById<RecyclerView>(R.id.recyclerViewDuplicate).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imageNodataDuplicate).visibility = View.GONE
            duplicateAdapter.submitList(listDuplicateByName)
            // The handler receives the tapped group and passes it to the merge screen's intent.
            duplicateAdapter.setItemClick {
                startActivity(MergeContactActivity.getIntent(this,it))
            }
            findViewById<RecyclerView>(R.id.recyclerViewDuplicate).adapter = duplicateAdapter
        }

    }

    /**
     * Reads every contact from the Contacts provider and resolves at most one phone number and one
     * email per contact. Each lookup is a separate query filtered on the contact's _ID, so one
     * contact can cost up to two extra queries.
     */
    fun listContacts() : MutableList<Contact> {
        val tempContacts = mutableListOf<Contact>()
        val cursor = this.contentResolver.
        query(ContactsContract.Contacts.CONTENT_URI,
            null,
            null,
            null,
            null)
        if (cursor!!.count > 0) {
            while (cursor.moveToNext()) {
                val contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                val name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                val hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(
                    ContactsContract.Contacts.HAS_PHONE_NUMBER))
                var phoneNo: String? = null

                // The phone table is queried only when HAS_PHONE_NUMBER is positive; otherwise
                // phoneNo stays null.
                val phoneCursor = if (hasPhoneNumber > 0) {
                    this.contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", arrayOf(contactId),null)
                } else {
                    null
                }
                // Only the first matching row is kept, so any further phone numbers for the same
                // contact are ignored; the email lookup below works the same way.
                if (phoneCursor != null && phoneCursor.moveToFirst()) {
                    phoneNo = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                }
                phoneCursor?.close()
                var email : String? = null
                val emailCursor =
                    this.contentResolver.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", arrayOf(contactId),null)
                if(emailCursor != null && emailCursor.moveToFirst()){
                    email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))
                }
                emailCursor?.close()

                // A contact is skipped only when name, phone and email are all null; any one of
                // them is enough to keep it.
                if (name == null  && phoneNo==null && email==null){
                    continue
                }
                // String concatenation and toString turn a null into the text "null", which is why
                // the find methods filter on the literal "null" rather than on null. For example,
                // a contact with no email gets the email "null".
                tempContacts.add(Contact(contactId.toInt(), "" + name, "" + email, phoneNo.toString()))
            }
        }
        cursor.close()
        return tempContacts
    }
    /**
     * Coming back to this stopped activity, for example from the merge screen opened by a group
     * click, rereads the provider. It replaces the shared MainActivity.listContact and rebuilds
     * the groups for the criterion in the original intent.
     */
    override fun onRestart() {
        super.onRestart()
        MainActivity.listContact = listContacts().toMutableList()
        getIntents()
    }

    /**
     * Groups contacts with identical nameContact. Names equal to "null" or empty are dropped, and
     * the rest are sorted so that equal names sit next to each other. One pass over adjacent pairs
     * then builds each run: a counts the members added before the run's final one, and the two
     * temp lists collect the run's phones and contacts. A list of zero or one contact gives an
     * empty range and an empty result.
     */
    private fun findDuplicateName(arr : MutableList<Contact>) : MutableList<ContactDuplicate>{
        var tempListContact : MutableList<Contact> = mutableListOf<Contact>()
        (0 until arr.size).forEach{
            if(arr[it].nameContact != "null"&&arr[it].nameContact != "" ) tempListContact.add(arr[it])
        }
        // compareBy uses the plain string order and the scan compares with ==, so grouping is
        // case-sensitive: "Ann" and "ann" never form one group.
        val listContactRemove = tempListContact
             .sortedWith(compareBy { it.nameContact })
             .toMutableList()
        var listDuplicate = mutableListOf<ContactDuplicate>()
        var tempListCountNameDuplicate = mutableListOf<String>()
        var tempListDetailDuplicate = mutableListOf<Contact>()
        var a = 0
        (0 until listContactRemove.size-1).forEach{
            // The it+1 bound always holds inside this range; the real test is whether this name
            // equals the next one.
            if (listContactRemove[it].nameContact == listContactRemove[it+1].nameContact&& it+1<=listContactRemove.size-1){
                // When the matching pair is the last two elements, no later mismatch will close
                // the run. Both elements are therefore added here and the group is emitted with
                // count a+1. Example: names [B, C, C] give one group C with count "2".
                if(it==listContactRemove.size-2){
                    a++
                    tempListCountNameDuplicate.add(listContactRemove[it].phone)
                    tempListCountNameDuplicate.add(listContactRemove[listContactRemove.size-1].phone)
                    tempListDetailDuplicate.add(listContactRemove[it])
                    tempListDetailDuplicate.add(listContactRemove[listContactRemove.size-1])
                    listDuplicate.add(ContactDuplicate(null,listContactRemove[it].nameContact,(a+1).toString(),tempListCountNameDuplicate.toList(),tempListDetailDuplicate.toList()))
                }else{
                    // In the middle of a run only the current element is added; a later step adds
                    // its successor.
                    a++

                    tempListCountNameDuplicate.add(listContactRemove[it].phone)

                    tempListDetailDuplicate.add(listContactRemove[it])
                }
            }else{

                // A mismatch after a run (a nonzero) means the current element is the run's last
                // member, so it is added and the group is emitted with count a. Example: for [A,
                // A, A, B], steps 0 and 1 bring a to 2. Step 2 sees A != B, adds the third A and
                // raises a to 3, and group A is emitted with three contacts.
                if(a !=0){
                    if(it+1<=listContactRemove.size-1){
                        tempListCountNameDuplicate.add(listContactRemove[it].phone)
                        tempListDetailDuplicate.add(listContactRemove[it])
                        a++
                        listDuplicate.add(ContactDuplicate(null,listContactRemove[it].nameContact,a.toString(),tempListCountNameDuplicate.toList(),tempListDetailDuplicate.toList()))
                    }
                }

                // Clearing does not affect groups already emitted, because those hold toList
                // copies. Resetting a starts counting the next run from zero.
                tempListCountNameDuplicate.clear()
                tempListDetailDuplicate.clear()
                a = 0
            }
        }
        return listDuplicate
    }
    /**
     * Same flow as submitDataDuplicateName but for phone-number groups, which are not stored in
     * the companion.
     */
    private fun submitDataDuplicateNumber() {
        var listDuplicate = findDuplicateNumber(MainActivity.listContact)
        if(listDuplicate.size==0) {
            findViewById<ImageView>(R.id.imageNodataDuplicate).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerViewDuplicate).visibility = View.GONE
        }
        else {
            findViewById<RecyclerView>(R.id.recyclerViewDuplicate).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imageNodataDuplicate).visibility = View.GONE
            duplicateAdapter.submitList(listDuplicate)
            duplicateAdapter.setItemClick {
                startActivity(MergeContactActivity.getIntent(this,it))
            }
            findViewById<RecyclerView>(R.id.recyclerViewDuplicate).adapter = duplicateAdapter
        }

    }

    /**
     * Same adjacent-run scan as findDuplicateName, keyed on phone, except that each group's string
     * list holds the members' names instead of their phones. Only the text "null" is filtered out,
     * and phone strings are compared exactly as read, including any spacing or punctuation.
     */
    private fun findDuplicateNumber(arr : MutableList<Contact>) : MutableList<ContactDuplicate>{
        var tempListContact : MutableList<Contact> = mutableListOf<Contact>()
        (0 until arr.size).forEach{
            if(arr[it].phone != "null") tempListContact.add(arr[it])
        }
        val listContactRemove = tempListContact
            .sortedWith(compareBy { it.phone })
            .toMutableList()
        var listDuplicate = mutableListOf<ContactDuplicate>()
        var tempListCountNameDuplicate = mutableListOf<String>()
        var tempListDetailDuplicate = mutableListOf<Contact>()
        var a = 0
        (0 until listContactRemove.size-1).forEach{
            if (listContactRemove[it].phone == listContactRemove[it+1].phone&& it+1<=listContactRemove.size-1){
                if(it==listContactRemove.size-2){
                    a++
                    tempListCountNameDuplicate.add(listContactRemove[it].nameContact)
                    tempListCountNameDuplicate.add(listContactRemove[listContactRemove.size-1].nameContact)
                    tempListDetailDuplicate.add(listContactRemove[it])
                    tempListDetailDuplicate.add(listContactRemove[listContactRemove.size-1])
                    // The group key passed here is the shared phone string and the count is the
                    // run length.
                    listDuplicate.add(ContactDuplicate(null,listContactRemove[it].phone,(a+1).toString(),tempListCountNameDuplicate.toList(),tempListDetailDuplicate.toList()))
                }else{
                    a++
                    tempListDetailDuplicate.add(listContactRemove[it])

                    tempListCountNameDuplicate.add(listContactRemove[it].nameContact)
                }
            }else{

                if(a !=0){
                    if(it+1<=listContactRemove.size-1){
                        tempListCountNameDuplicate.add(listContactRemove[it].nameContact)
                        tempListDetailDuplicate.add(listContactRemove[it])
                        a++
                        listDuplicate.add(ContactDuplicate(null,listContactRemove[it].phone,a.toString(),tempListCountNameDuplicate.toList(),tempListDetailDuplicate.toList()))
                    }
                }

                tempListCountNameDuplicate.clear()
                tempListDetailDuplicate.clear()
                a = 0
            }
        }
        return listDuplicate
    }


    /**
     * Email variant of the submit flow. Its click handler also prints the group's contact count to
     * standard output before opening the merge screen.
     */
    private fun submitDataDuplicateEmail() {
         var listDuplicate = findDuplicateEmail(MainActivity.listContact)
         if(listDuplicate.size==0) {
                findViewById<ImageView>(R.id.imageNodataDuplicate).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.recyclerViewDuplicate).visibility = View.GONE
        }
        else {
                findViewById<RecyclerView>(R.id.recyclerViewDuplicate).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageNodataDuplicate).visibility = View.GONE
                duplicateAdapter.submitList(listDuplicate)
                duplicateAdapter.setItemClick {
                    println("" + it.listContact.size)
                    startActivity(MergeContactActivity.getIntent(this,it))
                }
                findViewById<RecyclerView>(R.id.recyclerViewDuplicate).adapter = duplicateAdapter
        }
    }

    /**
     * Email-keyed version of the same scan, collecting member names per group. Only the literal
     * "null" that listContacts produces for a missing email is excluded.
     */
    private fun findDuplicateEmail(arr : MutableList<Contact>) : MutableList<ContactDuplicate>{
        var tempListContact : MutableList<Contact> = mutableListOf<Contact>()
        (0 until arr.size).forEach{
            if(arr[it].email != "null") tempListContact.add(arr[it])
        }
        val listContactRemove = tempListContact
            .sortedWith(compareBy { it.email })
            .toMutableList()
        var listDuplicate = mutableListOf<ContactDuplicate>()
        var tempListCountNameDuplicate = mutableListOf<String>()
        var tempListDetailDuplicate = mutableListOf<Contact>()
        var a = 0
        (0 until listContactRemove.size-1).forEach{
            if (listContactRemove[it].email == listContactRemove[it+1].email&& it+1<=listContactRemove.size-1){
                if(it==listContactRemove.size-2){
                    a++
                    tempListCountNameDuplicate.add(listContactRemove[it].nameContact)
                    tempListCountNameDuplicate.add(listContactRemove[listContactRemove.size-1].nameContact)
                    tempListDetailDuplicate.add(listContactRemove[it])
                    tempListDetailDuplicate.add(listContactRemove[listContactRemove.size-1])
                    listDuplicate.add(ContactDuplicate(null,listContactRemove[it].email,(a+1).toString(),tempListCountNameDuplicate.toList(),tempListDetailDuplicate.toList()))
                }else{
                    a++
                    tempListDetailDuplicate.add(listContactRemove[it])

                    tempListCountNameDuplicate.add(listContactRemove[it].nameContact)
                }
            }else{

                if(a !=0){
                    if(it+1<=listContactRemove.size-1){
                        tempListCountNameDuplicate.add(listContactRemove[it].nameContact)
                        tempListDetailDuplicate.add(listContactRemove[it])
                        a++
                        listDuplicate.add(ContactDuplicate(null,listContactRemove[it].email,a.toString(),tempListCountNameDuplicate.toList(),tempListDetailDuplicate.toList()))
                    }
                }

                tempListCountNameDuplicate.clear()
                tempListDetailDuplicate.clear()
                a = 0
            }
        }
        return listDuplicate
    }



    /**
     * The action bar title is hidden because the screen title lives in the texttoolbarDuplicate
     * TextView, which getIntents sets. The up arrow uses a custom drawable, and tapping it
     * finishes the activity.
     */
    private fun setActionbar() {
        setSupportActionBar(findViewById(R.id.toolbarDuplicate))
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.ic_path)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
        }
        findViewById<Toolbar>(R.id.toolbarDuplicate).setNavigationOnClickListener {
            finish()
        }
    }

    /**
     * Reads the criterion extra, runs the matching submit method and then sets the toolbar text. A
     * missing or unrecognised extra matches no branch, so neither list nor title is set. onCreate
     * calls it, and onRestart calls it again after the reload.
     */
    private fun getIntents() {
        val nameConstraint = intent.getStringExtra(Constants.NAME_CONSTRAINT)
        if(nameConstraint == Constants.NAME_CONSTRAINT_DUPLICATE_NAME){
            submitDataDuplicateName()
            findViewById<TextView>(R.id.texttoolbarDuplicate).text = Constants.NAME_TOOLBAR_DUPLICATE_NAME
        }
        else if(nameConstraint == Constants.NAME_CONSTRAINT_DUPLICATE_PHONE){
            submitDataDuplicateNumber()
            findViewById<TextView>(R.id.texttoolbarDuplicate).text = Constants.NAME_TOOLBAR_DUPLICATE_PHONE
        }
        else if(nameConstraint == Constants.NAME_CONSTRAINT_DUPLICATE_EMAIL){
            submitDataDuplicateEmail()
            findViewById<TextView>(R.id.texttoolbarDuplicate).text = Constants.NAME_TOOLBAR_DUPLICATE_EMAIL
        }

    }
}
