/*
 * Reads the device's contacts once READ_CONTACTS is granted, turns each into a Contact, and shows
 * counts of the total, of duplicated names, phones and emails, and of entries missing a name,
 * phone or email. showContacts builds the list off the main thread inside
 * getCountContactObservable, which calls listContacts. The list then goes to the main thread,
 * where the observer stores it in the companion's listContact, fills the counters and hides the
 * progress bars. The companion fields are static state that keeps its values between instances.
 * Tapping a tile opens the matching screen.
 */
package com.seldetor.contactcleaner.screen.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.ContactsContract
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.seldetor.contactcleaner.R
import com.seldetor.contactcleaner.model.Contact
import com.seldetor.contactcleaner.screen.contact.ContactsActivity
import com.seldetor.contactcleaner.screen.duplicate.DuplicateActivity
import com.seldetor.contactcleaner.screen.missinginformation.MissingInformationActivity
import com.seldetor.contactcleaner.screen.setting.SettingActivity
import com.seldetor.contactcleaner.utils.Constants
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(), View.OnClickListener {
  // Replaced on every showContacts call; each call builds a new observable and subscribes again.
  var contactsObservable: Observable<MutableList<Contact>>? = null
  // Each of these four cursors holds the result of the last call to its query method. addContact
  // and getCountContact read a cursor right after that call, so the call must come first. Reading
  // one before any call throws UninitializedPropertyAccessException.
  private lateinit var cursorName: Cursor
  private lateinit var cursorPhone: Cursor
  private lateinit var cursorEmail: Cursor
  private lateinit var cursorContact: Cursor

  companion object{

    /**
     * Replaced as a whole in the observer's onNext; the duplicate and missing lookups below all
     * read from it.
     */
    var listContact:MutableList<Contact> = mutableListOf()

    /**
     * These three are refreshed only in onCreate, on pull to refresh and in onRestart, from
     * whatever listContact holds at that moment. On first launch they are computed before any load
     * finishes, so they stay empty until a later refresh.
     */
    var missingInformationName:List<Contact> = listOf()

    var missingInformationPhone:List<Contact> = listOf()

    var missingInformationEmail:List<Contact> = listOf()

    /**
     * Filled by getDuplicate. Each set holds the distinct values that appear more than once, not
     * the contacts that carry them.
     */
    var duplicateName: Set<String> = setOf()

    var duplicatePhone: Set<String> = setOf()

    var duplicateEmail: Set<String> = setOf()

    fun getIntent(context: Context): Intent {
      return Intent(context, MainActivity::class.java)
    }
  }




  // setContentView must run before setupWindow, actionClick and the refresh setup, because those
  // touch views from the layout.
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    setupWindow()
    missingInformationName = findMissingInformationName()
    missingInformationEmail = findMissingInformationEmail()
    missingInformationPhone = findMissingInformationPhone()
    showContacts()
    actionClick()
    refreshLayout.setColorSchemeColors(
        resources.getColor(R.color.colorAzureRadiance1),
        resources.getColor(R.color.colorAzureRadiance1),
        resources.getColor(R.color.colorAzureRadiance1)
    )
    // The reload is posted with a fixed 3000 ms delay on the main thread's Handler. The spinner is
    // cleared only after the missing lists are recomputed and a new load has started.
    refreshLayout.setOnRefreshListener {
      Handler().postDelayed({
        missingInformationName = findMissingInformationName()
        missingInformationEmail = findMissingInformationEmail()
        missingInformationPhone = findMissingInformationPhone()
        showContacts()
        refreshLayout.isRefreshing = false
      }, 3000)
    }
  }

  // Reloads when the user comes back from another screen, so edits made there show up in the
  // counts.
  override fun onRestart() {
    super.onRestart()
    missingInformationName = findMissingInformationName()
    missingInformationEmail = findMissingInformationEmail()
    missingInformationPhone = findMissingInformationPhone()
    showContacts()
  }



  override fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<out String>,
      grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // 100 matches the request code passed to requestPermissions in showContacts. Once granted,
    // showContacts loads the contacts; a denial waits until a reload (pull to refresh or coming
    // back) asks again. An interrupted request has no result and counts as denied.
    if (requestCode == 100) {
      if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
        showContacts()
      }
    }
  }

  // Below API 23 the permission is granted at install, so the runtime check is skipped there.
  internal fun showContacts() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 100)
    } else {
      // The query work runs on this plain thread because getCountContactObservable reads contacts
      // before it returns. observeOn(main) then lets the observer touch views.
      Thread(Runnable {
        contactsObservable = getCountContactObservable()
        contactsObservable!!.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(getCountContactObserver())
      }).start()

    }
  }

  // Runs one query over all contacts, then one phone query and one email query per contact, and
  // keeps only the first row of each. For example, a contact with two numbers gets whichever
  // number the provider returns first. The !! on the main query throws if the provider returns no
  // cursor.
  fun listContacts(): MutableList<Contact> {
    val contactList: MutableList<Contact> = mutableListOf()
    val cursor = contentResolver.query(
        ContactsContract.Contacts.CONTENT_URI,
        null, null, null, null
    )!!
    // moveToNext starts from before the first row, so each row is visited once. An empty cursor
    // skips the loop and returns an empty list.
    if (cursor.count > 0) {
      while (cursor.moveToNext()) {
        val id =
            cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
        val name =
            cursor.getString(
                cursor.getColumnIndex(
                    ContactsContract.Contacts.DISPLAY_NAME
                )
            )
        val hasPhoneNumber =
            cursor.getInt(
                cursor.getColumnIndex(
                    ContactsContract.Contacts.HAS_PHONE_NUMBER
                )
            )
        var phoneNumber: String? = null
        // HAS_PHONE_NUMBER lets contacts without numbers skip the phone query. The email query has
        // no such flag, so it runs for every contact.
        if (hasPhoneNumber > 0) {
          val phoneCursor = contentResolver.query(
              ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
              ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", arrayOf(id), null
          )
          if (phoneCursor != null && phoneCursor.moveToFirst()) {
            phoneNumber =
                phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
          }
          phoneCursor?.close()
        }

        var email: String? = null
        val emailCursor = contentResolver.query(
            ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", arrayOf(id), null
        )
        if (emailCursor != null && emailCursor.moveToFirst()) {
          email =
              emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))
        }
        emailCursor?.close()
        // name, phoneNumber and email are still nullable here, before the conversion below runs.
        if (name == null && phoneNumber == null && email == null) {
          continue
        }
        // Missing values become the literal text "null": name + "" and toString() on a null
        // String? both give "null". Example: a contact with a name and a phone but no email is
        // stored with email "null". The duplicate and missing checks below depend on that text.
        contactList.add(Contact(id = id.toInt(), nameContact = name + "", phone = phoneNumber.toString(), email = email.toString()))
      }
    }
    cursor.close()
    return contactList
  }

  // Builds contacts through the cursor fields instead of listContacts. Each row costs three extra
  // queries in addContact.
  fun getCountContact(): MutableList<Contact> {
    val myData: MutableList<Contact> = mutableListOf()
    cursorContact()
    // On an empty cursor, isAfterLast is true straight after moveToFirst, so the loop adds nothing
    // and an empty list is returned.
    cursorContact.moveToFirst()
    while (true) {
      if (cursorContact.isAfterLast) {
        break
      }
      myData.add(addContact(cursorContact))
      cursorContact.moveToNext()
    }
    cursorContact.close()
    return myData
  }

  // The three query methods overwrite the shared cursor fields, which are read right after. A
  // field with no matching row keeps whatever value Contact() starts with.
  private fun addContact(cursor: Cursor): Contact {
    var contact = Contact()
    val idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID)
    contact.id = (cursor.getInt(idIndex))
    cursorPhoneNumber(cursor.getInt(idIndex).toString())
    cursorEmail(cursor.getInt(idIndex).toString())
    cursorName(cursor.getInt(idIndex).toString())
    if (cursorPhone.moveToFirst()) {
      val phoneIndex = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
      val phone = cursorPhone.getString(phoneIndex)
      contact.phone = phone
    }
    if (cursorEmail.moveToFirst()) {
      val emailIndex = cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)
      val email = cursorEmail.getString(emailIndex)
      contact.email = email
    }
    // The name comes from the first StructuredName data row, ordered by GIVEN_NAME in cursorName.
    if (cursorName.moveToFirst()) {
      val nameIndex =
          cursorName.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME)
      contact.nameContact = cursorName.getString(nameIndex).toString()
    }
    return contact
  }

  // The "?" placeholder is bound to the contact id, so only rows of that one contact are returned.
  private fun cursorPhoneNumber(id: String) {
    cursorPhone = contentResolver.query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        null,
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
        arrayOf(id),
        null
    )!!
  }

  private fun cursorEmail(id: String) {
    cursorEmail = contentResolver.query(
        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
        null,
        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
        arrayOf(id),
        null
    )!!
  }

  private fun cursorContact() {
    cursorContact = contentResolver.query(
        ContactsContract.Contacts.CONTENT_URI,
        null,
        null,
        null,
        null
    )!!
  }

  // The observer's callbacks run on the main thread because of observeOn in showContacts. That is
  // what lets them write to views.
  private fun getCountContactObserver(): Observer<MutableList<Contact>> {
    return object : Observer<MutableList<Contact>> {
      override fun onSubscribe(d: Disposable) {

      }

      /**
       * Stores the new list before the counters are computed, since getDuplicate and
       * getMissingInformation read listContact.
       */
      override fun onNext(t: MutableList<Contact>) {
        listContact = t
        getDuplicate()
        getMissingInformation()
      }

      override fun onError(e: Throwable) {
      }

      /**
       * onComplete follows the single onNext, so the spinners are hidden only after the counters
       * are filled.
       */
      override fun onComplete() {
        progressDuplicateEmail.visibility = View.GONE
        progressDuplicateName.visibility = View.GONE
        progressDuplicatePhone.visibility = View.GONE
        progressMissingEmail.visibility = View.GONE
        progressMissingName.visibility = View.GONE
        progressMissingPhone.visibility = View.GONE
        progressAllContact.visibility = View.GONE

      }

    }
  }

  // listContacts runs when this method is called, not at subscription, so the contacts are already
  // read when the Observable is returned. The Observable emits that one prepared list and
  // completes.
  private fun getCountContactObservable(): Observable<MutableList<Contact>> {
    val allContact = listContacts()
    val contact: MutableList<Contact> = mutableListOf()
    for (i in 0..allContact.size - 1) {
      // Drops entries whose name, phone and email are all the text "null", whether it came from
      // the null conversion or was stored that way.
      if (allContact[i].nameContact == "null" && allContact[i].phone == "null" && allContact[i].email == "null") {
        continue
      }
      contact.add(allContact[i])
    }
    Log.d("ABC", contact.size.toString())
    return Observable.create {
      // Each emit is skipped if the subscriber has already disposed.
      if (!it.isDisposed) {
        it.onNext(contact)
      }
      if (!it.isDisposed) {
        it.onComplete()
      }
    }
  }

  // The Data table mixes rows of all kinds, so the filter matches the StructuredName MIME type as
  // well as the contact id.
  private fun cursorName(id: String) {
    val whereName =
        ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?"
    val whereNameParams = arrayOf(
        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
        id
    )
    cursorName = contentResolver.query(
        ContactsContract.Data.CONTENT_URI, null, whereName,
        whereNameParams,
        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME
    )!!
  }

  // The duplicate and missing screens share one activity each; the Constants value passed in tells
  // them which field to list. A null view matches no branch and does nothing.
  override fun onClick(v: View?) {
    when (v?.id) {
      R.id.constraintAllContact -> {
        startActivity(ContactsActivity.getIntent(this))
      }
      R.id.constraintNameDuplicate -> {
        startActivity(
            DuplicateActivity.getIntent(
                this,
                Constants.NAME_CONSTRAINT_DUPLICATE_NAME
            )
        )
      }
      R.id.constraintPhoneDuplicate -> {
        startActivity(
            DuplicateActivity.getIntent(
                this, Constants.NAME_CONSTRAINT_DUPLICATE_PHONE
            )
        )
      }
      R.id.constraintEmailDuplicate -> {
        startActivity(
            DuplicateActivity.getIntent(
                this, Constants.NAME_CONSTRAINT_DUPLICATE_EMAIL
            )
        )
      }
      R.id.constraintNameMissing -> {
          startActivity(
              MissingInformationActivity.getIntent(
                  this,
                  Constants.NAME_CONSTRAINT_MISSING_NAME
              )
          )
      }
      R.id.constraintPhoneMissing -> {
        startActivity(
            MissingInformationActivity.getIntent(
                this,
                Constants.NAME_CONSTRAINT_MISSING_PHONE
            )
        )
      }
      R.id.constraintEmailMissing -> {
        startActivity(
            MissingInformationActivity.getIntent(
                this,
                Constants.NAME_CONSTRAINT_MISSING_EMAIL
            )
        )
      }
        R.id.constraintSetting->{
            startActivity(SettingActivity.getIntent(this))
        }
    }
  }

  // FLAG_LAYOUT_NO_LIMITS lets the window's layout extend beyond the screen's usual limits,
  // including under the system bars.
  private fun setupWindow() {
    window.setFlags(
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
    )
  }

  // The counters show how many distinct values repeat. Example: names "A", "A", "A", "B" give
  // duplicateName {"A"}, so the counter shows 1, not 3.
  private fun getDuplicate() {
    textViewAllContact.text = listContact.size.toString()
    duplicateName = findDuplicatesName(listContact)
    textViewNumberName.text = duplicateName.size.toString()
    duplicateEmail = findDuplicatesEmail(listContact)
    textViewNumberEmail.text = duplicateEmail.size.toString()
    duplicatePhone = findDuplicatesPhone(listContact)
    textViewNumberPhone.text = duplicatePhone.size.toString()
  }

  // Recomputes the three lists just for their sizes and does not store them in the companion
  // fields.
  private fun getMissingInformation() {
    textViewNumberNameMissing.setText(findMissingInformationName().size.toString())
    textViewNumberPhoneMissing.setText(findMissingInformationPhone().size.toString())
    textViewNumberEmailMissing.setText(findMissingInformationEmail().size.toString())
  }

  // One listener serves all eight tiles; onClick tells them apart by view id.
  private fun actionClick() {
    constraintAllContact.setOnClickListener(this)

    constraintNameDuplicate.setOnClickListener(this)

    constraintPhoneDuplicate.setOnClickListener(this)

    constraintEmailDuplicate.setOnClickListener(this)

    constraintNameMissing.setOnClickListener(this)

    constraintPhoneMissing.setOnClickListener(this)

    constraintEmailMissing.setOnClickListener(this)

    constraintSetting.setOnClickListener(this)
  }

  // A value is recorded on first sight, and any later match goes into duplicates. "null" is never
  // recorded, so missing names never count as duplicates. Comparison is by exact string.
  private fun findDuplicatesName(contacts: MutableList<Contact>): Set<String> {
    val names = mutableSetOf<String>()
    val duplicates = mutableSetOf<String>()

    contacts.forEach { contact ->
      if (names.contains(contact.nameContact)) {
        duplicates.add(contact.nameContact)
      } else {
        if (contact.nameContact != "null") {
          names.add(contact.nameContact)
        }

      }
    }
    return duplicates
  }

  private fun findDuplicatesPhone(contacts: MutableList<Contact>): Set<String> {
    val phoneNumbers = mutableSetOf<String>()
    val duplicates = mutableSetOf<String>()

    contacts.forEach { contact ->
      if (phoneNumbers.contains(contact.phone)) {
        duplicates.add(contact.phone)
      } else {
        if (contact.phone != "null") {
          phoneNumbers.add(contact.phone)
        }
      }
    }
    return duplicates
  }

  private fun findDuplicatesEmail(contacts: MutableList<Contact>): Set<String> {
    val emails = mutableSetOf<String>()
    val duplicates = mutableSetOf<String>()

    contacts.forEach { contact ->
      if (emails.contains(contact.email)) {
        duplicates.add(contact.email)
      } else {
        if (contact.email != "null") {
          emails.add(contact.email)
        }
      }
    }
    return duplicates
  }

  // A name starting with a digit is treated as a missing name
  internal fun findMissingInformationName(): MutableList<Contact> {
    // Only the first character is checked. A missing name is stored as "null", which starts with
    // 'n' and is not counted here.
    val missingEntry =
        listContact.filter { contact ->
          when (contact.nameContact[0]) {
            in '0'..'9' -> true
            else -> false
          }
        }
    return missingEntry.toMutableList()
  }

  // Counts only contacts whose phone is the text "null", which listContacts writes when no number
  // was found.
  internal fun findMissingInformationPhone(): MutableList<Contact> {
    val missingEntry =
        listContact.filter { contact ->
          contact.phone == "null"
        }
    return missingEntry.toMutableList()
  }

  // A missing email is counted only when the name is not "null", so entries with neither name nor
  // email are left out.
  internal fun findMissingInformationEmail(): MutableList<Contact> {
    val missingEntry =
        listContact.filter { contact ->
          contact.email == "null"
              && contact.nameContact != "null"
        }
    return missingEntry.toMutableList()
  }

}
