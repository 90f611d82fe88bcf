/*
 * Tells ListAdapter that two ContactDuplicate rows are the same item when their ids are equal, and
 * that a row is unchanged when both name and count are equal.
 */
package com.seldetor.contactcleaner.adapter

import androidx.recyclerview.widget.DiffUtil
import com.seldetor.contactcleaner.model.ContactDuplicate

class MissingInformationDiffCallback : DiffUtil.ItemCallback<ContactDuplicate>() {

    override fun areItemsTheSame(oldItem: ContactDuplicate, newItem: ContactDuplicate): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: ContactDuplicate, newItem: ContactDuplicate): Boolean {
        return oldItem.name == newItem.name && oldItem.count == newItem.count
    }
}
