/*
 * Shows log entries in a RecyclerView, one row per entry with its time and a tagged message, both
 * colored by the entry's log priority. The whole list is handed in through ListAdapter, and the
 * diff callback decides which rows are added, moved or rebound. Each view holder looks up its two
 * text views once, when its row is inflated, and every later bind reuses them.
 */
package com.norvira.printserverlite

import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class LogAdapter : ListAdapter<LogEntry, LogAdapter.LogViewHolder>(LogDiffCallback()) {

    class LogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textTimestamp: TextView = itemView.findViewById(R.id.textTimestamp)
        val textMessage: TextView = itemView.findViewById(R.id.textMessage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_log, parent, false)
        return LogViewHolder(view)
    }

    override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
        val entry = getItem(position)
        holder.textTimestamp.text = entry.timestamp
        // The tag goes in brackets before the text, so tag "Printer" with message "ready" shows as
        // "[Printer] ready".
        holder.textMessage.text = "[${entry.tag}] ${entry.message}"

        // Debug, verbose and any other priority not listed here fall through to grey.
        val color = when (entry.priority) {
            Log.INFO -> Color.parseColor("#4CAF50")  // green (info)
            Log.WARN -> Color.parseColor("#FFC107")    // amber (warning)
            Log.ERROR -> Color.parseColor("#F44336")   // red (error)
            Log.ASSERT -> Color.parseColor("#F44336")  // red
            else -> Color.parseColor("#9E9E9E")
        }

        holder.textTimestamp.setTextColor(color)
        holder.textMessage.setTextColor(color)
    }

    class LogDiffCallback : DiffUtil.ItemCallback<LogEntry>() {
        /**
         * Items match by identity, not equality, so two entries with equal fields are still
         * separate rows and repeated identical log lines each keep their own row.
         */
        override fun areItemsTheSame(oldItem: LogEntry, newItem: LogEntry): Boolean = oldItem === newItem
        override fun areContentsTheSame(oldItem: LogEntry, newItem: LogEntry): Boolean = oldItem == newItem
    }
}
