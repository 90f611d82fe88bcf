/*
 * Shows contacts in a RecyclerView in one of two modes, chosen by the type field. Mode 0 is a
 * plain list with alphabet headers and a padding frame on the last row. Any other value gives a
 * selectable list with a check box on each row. setItemClick must run before any row is created,
 * and setListUsers then supplies the data, stores a copy sorted by name ignoring case in listSort,
 * and refreshes the list. In selection mode, one id-keyed map shared by all rows and each
 * contact's check field hold the selection, and each tap flips both and reports to the click
 * callback.
 */
package com.seldetor.contactcleaner.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.seldetor.contactcleaner.R
import com.seldetor.contactcleaner.model.Contact

class ContactsAdapter : RecyclerView.Adapter<ContactsAdapter.ViewHolder>() {

    /**
     * Set through setItemClick and passed to each new holder in onCreateViewHolder. Because it is
     * lateinit, creating a holder before setItemClick runs throws.
     */
    private lateinit var onItemClick: (View, Contact, Int) -> Unit

    /**
     * Chooses the layout and how rows are bound: 0 means the plain list, and any other value means
     * the selection list. onCreateViewHolder reads this field instead of its viewType argument.
     */
    var type = 0

    private var listUsers: List<Contact> = emptyList()

    /**
     * Every bind method indexes this list by position. Example: the names "bob", "Alice" and
     * "carl" sort as Alice, bob, carl. A contact with an empty name sorts first, even though its
     * row shows its phone.
     */
    var listSort: List<Contact> = emptyList()

    var mSelectedItem = -1

    /**
     * Selection state keyed by id.toString(). One map is shared by all holders, and setListUsers
     * does not clear it, so an entry remains for any id that appears again in a new list.
     */
    private var itemStateArray: MutableMap<String, Boolean> = mutableMapOf()

    /**
     * Returns 0 in plain mode and 1 otherwise, so the recycler keeps the two kinds of row apart
     * when reusing holders.
     */
    override fun getItemViewType(position: Int): Int {
        if (type == 0) {
            return 0
        }
        return 1
    }

    fun setListUsers(listUsers: List<Contact>, type: Int, mSelectedItem: Int) {
        this.listUsers = listUsers
        this.type = type
        this.mSelectedItem = mSelectedItem
        // The sort uses nameContact only, while rows display getHeaderName, which falls back to
        // the phone.
        listSort = listUsers.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.nameContact })
        notifyDataSetChanged()
    }

    fun setItemClick(onItemClick: (View, Contact, Int) -> Unit) {
        this.onItemClick = onItemClick
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater: LayoutInflater = LayoutInflater.from(parent.context)
        val holder = ViewHolder(
            if (type == 0) layoutInflater.inflate(
                R.layout.contact_item,
                parent,
                false
            ) else layoutInflater.inflate(R.layout.select_contact_item, parent, false)
        )
        holder.setItemClick(onItemClick)
        return holder
    }

    override fun getItemCount(): Int {
        // This equals listSort's size, because listSort is a sorted copy made in the same
        // setListUsers call.
        return listUsers.size
    }

    /**
     * Gives the row title and the source of the alphabet letter: the name, or the phone when the
     * name is empty.
     */
    fun getHeaderName(contact: Contact): String {
        return if (TextUtils.isEmpty(contact.nameContact)) contact.phone else contact.nameContact
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val str: String = getHeaderName(listSort[position])
        // A row whose name and phone are both empty is returned from unbound, because the
        // substring(0, 1) calls below need at least one character.
        if (TextUtils.isEmpty(str)) {
            return
        }
        // The alphabet header is hidden when the previous item starts with the same letter
        if (type == 0) {
            var isSameLetter = false
                // Example: "anna" right after "Adam" hides the header, because "a" equals "A" when
                // case is ignored.
                if (position > 0 && position - 1 < listUsers.size && str.substring(
                        0,
                        1
                    ).equals(getHeaderName(listSort[position - 1]).substring(0, 1), true)
                ) {
                    holder.itemView.findViewById<TextView>(R.id.textViewAphabel).visibility =
                        View.GONE
                    isSameLetter = true
                }
            // Visibility is set both ways because a recycled row may still carry the previous
            // row's setting.
            if (!isSameLetter) {
                holder.itemView.findViewById<TextView>(R.id.textViewAphabel).visibility =
                    View.VISIBLE
            }

            holder.bindData(listSort[position], position)
        } else {
            var isSameLetter = false
                if (position > 0 && position - 1 < listUsers.size && str.substring(
                        0,
                        1
                    ).equals(getHeaderName(listSort[position - 1]).substring(0, 1), true)
                ) {
                    holder.itemView.findViewById<TextView>(R.id.textViewAphabelSelect).visibility =
                        View.GONE
                    isSameLetter = true
                }
            // At position 0 visibility is not set here, so the first row keeps whatever its layout
            // declares.
            if (!isSameLetter && position > 0) {
                holder.itemView.findViewById<TextView>(R.id.textViewAphabelSelect).visibility =
                    View.VISIBLE
            }

            holder.bindDataSelect(listSort[position],position)
            // Holders in selection mode are never handed back for reuse, so each holder keeps its
            // views and listeners for the row it was bound to.
            holder.setIsRecyclable(false)
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Holds the contact last bound. The click listeners read it for the map key and for the
         * contact they report.
         */
        private var item: Contact? = null
        protected lateinit var onItemClick: (View, Contact, Int) -> Unit
        fun setItemClick(onItemClick: (View, Contact, Int) -> Unit) {
            this.onItemClick = onItemClick
        }
        fun bindData(itemContact: Contact, position: Int) {
            this.item = itemContact
            val headerName: String = getHeaderName(listSort[position])
            itemView.findViewById<TextView>(R.id.textViewNameContactItem).text = headerName
            itemView.findViewById<TextView>(R.id.textViewPhoneContactItem).text = itemContact.phone
            // Only the last row shows the padding frame, found by comparing adapterPosition with
            // listUsers.size - 1.
            if (adapterPosition == listUsers.size - 1) {
                itemView.findViewById<FrameLayout>(R.id.framePadding).visibility = View.VISIBLE
            } else {
                itemView.findViewById<FrameLayout>(R.id.framePadding).visibility = View.GONE
            }
            itemView.findViewById<TextView>(R.id.textViewAphabel).text =
                headerName.substring(0,1)
            // The phone text is hidden when it holds the literal text "null", not when the value
            // is null, and shown otherwise, as a recycled row may have hidden it.
            if (itemContact.phone == "null") {
                itemView.findViewById<TextView>(R.id.textViewPhoneContactItem).visibility =
                    View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.textViewPhoneContactItem).visibility =
                    View.VISIBLE
            }
        }

        fun bindDataSelect(itemContact: Contact,position: Int
        ) {
            this.item = itemContact
            val headerName: String =
                getHeaderName(listSort[position])
            itemView.findViewById<TextView>(R.id.textViewNameContactItem)
                .setText(headerName)
            itemView.findViewById<TextView>(R.id.textViewPhoneContactItemSelect).text =
                itemContact.phone
            itemView.findViewById<TextView>(R.id.textViewAphabelSelect).text =
                headerName.substring(0,1)
            if (itemContact.phone == "null") {
                itemView.findViewById<TextView>(R.id.textViewPhoneContactItemSelect).visibility =
                    View.GONE
            }
            // The map lookup below is overridden at once by the branch on itemContact.check. The
            // final box state and map entry therefore come from check: 1 means selected, and any
            // other value means not selected.
            if (itemStateArray.size == 0) {
                itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked = false

            } else {
                if (itemStateArray[item!!.id.toString()] == true) {
                    itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked = true
                } else {
                    itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked = false
                }
            }
            // Writing the entry here gives every bound row a true or false entry before any click.
            if (itemContact.check == 1) {
                itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked = true
               itemStateArray.put(item!!.id.toString(), true)
            } else {
            itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked = false
            itemStateArray.put(item!!.id.toString(), false)
        }

        // A tap anywhere on the row flips the selection. A missing or false entry becomes true,
        // with check set to 1 only in the false case, and a true entry becomes false with check
        // set to -1. The position is read when the click happens.
        itemView.findViewById<ConstraintLayout>(R.id.contraintContactSelect)
            .setOnClickListener {
                val clickPosition = adapterPosition
                if (itemStateArray[item!!.id.toString()] == null) {
                    itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked = true
                    itemStateArray.put(item!!.id.toString(), true)
                } else if (itemStateArray[item!!.id.toString()] == false) {
                    itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked = true
                    itemContact.check = 1
                    itemStateArray.put(item!!.id.toString(), true)
                } else if (itemStateArray[item!!.id.toString()] == true) {
                    itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked = false
                    itemStateArray.put(item!!.id.toString(), false)
                    itemContact.check = -1
                }
                // The callback receives the row view, the contact and the position taken at click
                // time, and only when a contact has been bound.
                val clickedItem = this.item
                if (clickedItem != null) {
                    onItemClick(this.itemView, clickedItem, clickPosition)
                }

            }
            // This gives a tap on the box itself the same toggle. The box flips itself when
            // clicked, and the isChecked assignment below then sets the state that matches the
            // map.
            itemView.findViewById<CheckBox>(R.id.radioSelect).setOnClickListener {
                val clickPosition = adapterPosition
                if (itemStateArray[item!!.id.toString()] == null) {
                    itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked = true
                    itemStateArray.put(item!!.id.toString(), true)

                } else if (itemStateArray[item!!.id.toString()] == false) {
                    itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked = true
                    itemStateArray.put(item!!.id.toString(), true)
                    itemContact.check = 1
                } else if (itemStateArray[item!!.id.toString()] == true) {
                    itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked = false
                    itemStateArray.put(item!!.id.toString(), false)
                    itemContact.check = -1
                }
                val clickedItem = this.item
                if (clickedItem != null) {
                    onItemClick(this.itemView, clickedItem, clickPosition)
                }
            }
        }


    }
}
