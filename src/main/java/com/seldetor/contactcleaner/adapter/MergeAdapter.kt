/*
 * Shows the contacts of one group in a RecyclerView. Two rows count as the same item when their
 * ids match. A row is redrawn only when its name or phone changes; email is not compared. Rows
 * reuse contact_item with the letter header hidden. The phone line is hidden when the phone holds
 * the text "null". A tap passes the row's Contact to the callback set through setItemClick, which
 * must be set before the first tap because the lateinit field throws when read unset.
 */
package com.seldetor.contactcleaner.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.seldetor.contactcleaner.R
import com.seldetor.contactcleaner.model.Contact

/**
 * The contacts of one group, each with its name and, when it has one, its phone.
 */
class MergeAdapter : ListAdapter<Contact, MergeAdapter.ViewHolder>(
    object : DiffUtil.ItemCallback<Contact>() {
        override fun areItemsTheSame(oldItem: Contact, newItem: Contact): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: Contact, newItem: Contact): Boolean {
            return oldItem.nameContact == newItem.nameContact && oldItem.phone == newItem.phone
        }
    }
) {
    private lateinit var onItemClick: ((Contact) -> Unit)

    fun setItemClick(onItemClick: ((Contact) -> Unit)) {
        this.onItemClick = onItemClick
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return ViewHolder(layoutInflater.inflate(R.layout.contact_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(getItem(position))
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bindData(contact: Contact) {
            this.itemView.findViewById<TextView>(R.id.textViewNameContactItem).text =
                contact.nameContact
            val phone = this.itemView.findViewById<TextView>(R.id.textViewPhoneContactItem)
            // Visibility is set in both directions, not only to GONE, because a recycled holder
            // may still be hidden from an earlier contact that had no phone.
            phone.text = contact.phone
            // As in ContactsAdapter, a phone holding the text "null" is not shown.
            phone.visibility = if (contact.phone == "null") View.GONE else View.VISIBLE
            this.itemView.findViewById<TextView>(R.id.textViewAphabel).visibility = View.GONE
            itemView.setOnClickListener { onItemClick.invoke(contact) }
        }
    }
}
