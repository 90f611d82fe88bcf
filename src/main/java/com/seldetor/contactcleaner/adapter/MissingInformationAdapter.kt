/*
 * Shows a list of ContactDuplicate entries in one of two row layouts, chosen by the adapter-wide
 * type field. Type 0 shows names only. Any other type shows names with a checkbox whose state is
 * kept per contact id in itemStateArray. setItemClick and setViewType must both run before the
 * first rows are created, because each new holder is handed the stored click lambda. In selection
 * mode, binding seeds the map from each contact's check value, and taps flip that state, update
 * check, and report the item and its position to the callback.
 */
package com.seldetor.contactcleaner.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.seldetor.contactcleaner.R
import com.seldetor.contactcleaner.model.ContactDuplicate

class MissingInformationAdapter :
    ListAdapter<ContactDuplicate, MissingInformationAdapter.ViewHolder>(
        MissingInformationDiffCallback()
    ) {
    /**
     * lateinit, so onCreateViewHolder throws UninitializedPropertyAccessException if setItemClick
     * has not been called yet.
     */
    private lateinit var onItemClick: ((View, ContactDuplicate, Int) -> Unit)


    fun setItemClick(onItemClick: ((View, ContactDuplicate, Int) -> Unit)) {
        this.onItemClick = onItemClick
    }

    var type = 0
    var mSelectedItem = -1
    /**
     * Keyed by contact id and shared by every holder; true means the row's checkbox is shown
     * checked.
     */
    val itemStateArray = mutableMapOf<String, Boolean>()

    /**
     * Call it before the first layout so that view creation and binding both see the chosen type.
     */
    fun setViewType(type: Int, mSelectedItem: Int) {
        this.type = type
        this.mSelectedItem = mSelectedItem
    }

    /**
     * Every row gets the same view type: 0 when type is 0, else 1.
     */
    override fun getItemViewType(position: Int): Int {
        return if (type == 0) {
            0
        } else {
            1
        }
    }


    /**
     * Picks the layout from the type field rather than the viewType argument, which matches only
     * while type is unchanged since getItemViewType ran.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = if (type == 0) {
            layoutInflater.inflate(R.layout.contact_item, parent, false)
        } else {
            layoutInflater.inflate(R.layout.select_contact_item, parent, false)

        }
        var viewHolder = ViewHolder(view)
        viewHolder.setItemClick(onItemClick)
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (type == 0) {
            val item = getItem(position)
            holder.bindData(item)
        } else {
            val item = getItem(position)
            holder.bindDataSelect(item, position, mSelectedItem)
            // Selection rows are kept out of the recycled pool.
            holder.setIsRecyclable(false)

        }
    }


    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var item: ContactDuplicate? = null
        protected lateinit var onItemClick: ((View, ContactDuplicate, Int) -> Unit)

        fun setItemClick(onItemClick: ((View, ContactDuplicate, Int) -> Unit)) {
            this.onItemClick = onItemClick
        }

        fun bindData(contact: ContactDuplicate) {
            item = contact
            this.itemView.findViewById<TextView>(R.id.textViewNameContactItem).text =
                contact.name
            this.itemView.findViewById<TextView>(R.id.textViewPhoneContactItem).visibility =
                View.GONE
            this.itemView.findViewById<TextView>(R.id.textViewAphabel).visibility = View.GONE


        }

        fun bindDataSelect(contact: ContactDuplicate, position: Int, selectedPosition: Int) {
            item = contact
            this.itemView.findViewById<TextView>(R.id.textViewNameContactItem).text =
                contact.name
            this.itemView.findViewById<TextView>(R.id.textViewAphabelSelect).visibility =
                View.GONE
            this.itemView.findViewById<TextView>(R.id.textViewPhoneContactItemSelect).visibility =
                View.GONE



            if (itemStateArray.size == 0) {
                itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked = false
            } else {
                if (itemStateArray[item!!.id] == true) {
                    itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked = true
                } else {
                    itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked = false
                }
            }

            // contact.check decides the checkbox on every bind and overwrites the map entry: check
            // 1 gives checked and true, while any other value, such as -1 or 0, gives unchecked
            // and false.
            if (contact.check == 1) {

               itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked = true
                itemStateArray.put(item!!.id, true)
            } else {
                itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked = false
                itemStateArray.put(item!!.id, false)
            }



            itemView.findViewById<ConstraintLayout>(R.id.contraintContactSelect)
                .setOnClickListener {
                    // Read at click time so it reflects the row's current place; it is
                    // RecyclerView.NO_POSITION (-1) if the holder is no longer bound to a
                    // position.
                    val pos = this.adapterPosition
                    // Three-way toggle on the map entry. If absent, the box is checked without
                    // touching check. If false, the box is checked and check becomes 1. If true,
                    // the box is unchecked and check becomes -1.
                    if (itemStateArray[item!!.id] == null) {
                        itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked =
                            true
                        itemStateArray[item!!.id] = true
                    } else if (itemStateArray[item!!.id] == false) {
                        itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked =
                            true
                        contact.check = 1
                        itemStateArray[item!!.id] = true
                    } else if (itemStateArray[item!!.id] == true) {
                        itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked =
                            false
                        itemStateArray[item!!.id] = false
                        contact.check = -1
                    }
                    // The callback gets this holder's itemView, not the tapped child view, and
                    // runs after the map and check are updated.
                    if (item != null) {
                        onItemClick.invoke(itemView, item!!, pos)

                    }

                }


            // The CheckBox toggles itself before this listener runs. The explicit isChecked
            // assignments then force it to match the map entry set in the same branch.
            itemView.findViewById<CheckBox>(R.id.radioSelect).setOnClickListener {
                val pos = this.adapterPosition
                if (itemStateArray[item!!.id] == null) {
                    itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked =
                        true
                    itemStateArray[item!!.id] = true
                } else if (itemStateArray[item!!.id] == false) {
                    itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked =
                        true
                    itemStateArray[item!!.id] = true
                    contact.check = 1
                } else if (itemStateArray[item!!.id] == true) {
                    itemView.findViewById<CheckBox>(R.id.radioSelect).isChecked =
                        false
                    itemStateArray[item!!.id] = false
                    contact.check = -1
                }
                if (item != null) {
                    onItemClick.invoke(itemView, item!!, pos)

                }

            }
        }
    }

}
