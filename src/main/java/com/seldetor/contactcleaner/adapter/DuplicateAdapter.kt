/*
 * Shows ContactDuplicate groups in a RecyclerView and diffs them with
 * MissingInformationDiffCallback. Each row reuses contact_item: the shared value goes in the name
 * line and the count in the phone line. A tap passes the row's ContactDuplicate to the callback
 * given through setItemClick.
 */
package com.seldetor.contactcleaner.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.seldetor.contactcleaner.R
import com.seldetor.contactcleaner.model.ContactDuplicate

/**
 * One row a group: the shared value, and under it how many contacts share it.
 */
class DuplicateAdapter :
    ListAdapter<ContactDuplicate, DuplicateAdapter.ViewHolder>(MissingInformationDiffCallback()) {
    /**
     * Set through setItemClick. A lateinit field throws if it is read unset, so the callback must
     * be set before the user can tap a row.
     */
    private lateinit var onItemClick: ((ContactDuplicate) -> Unit)

    fun setItemClick(onItemClick: ((ContactDuplicate) -> Unit)) {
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

        fun bindData(duplicate: ContactDuplicate) {
            this.itemView.findViewById<TextView>(R.id.textViewNameContactItem).text =
                duplicate.name
            this.itemView.findViewById<TextView>(R.id.textViewPhoneContactItem).text =
                duplicate.count
            // The letter header in contact_item is meant for the sorted contact list, so it is
            // hidden on every group row.
            this.itemView.findViewById<TextView>(R.id.textViewAphabel).visibility = View.GONE
            itemView.setOnClickListener { onItemClick.invoke(duplicate) }
        }
    }
}
