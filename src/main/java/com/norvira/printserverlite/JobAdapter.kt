/*
 * Renders print jobs as RecyclerView rows showing times, reference id, printer name and IP,
 * description, a status icon and a reprint button. The ListAdapter diffs each submitted list
 * through JobDiffCallback, matching rows by documentId and rebinding a row only when == reports
 * its data changed. JobViewHolder looks up its views once, and bind sets every one of them on each
 * call so nothing from a previously bound job lingers in a recycled row. Tapping reprint passes
 * the bound job to the onReprint callback supplied to the constructor.
 */
package com.norvira.printserverlite

import android.graphics.drawable.AnimatedVectorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class JobAdapter(
    private val onReprint: (JobStatus) -> Unit
) : ListAdapter<JobStatus, JobAdapter.JobViewHolder>(JobDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JobViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_job, parent, false)
        return JobViewHolder(view)
    }

    override fun onBindViewHolder(holder: JobViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class JobViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val jobTime: TextView = view.findViewById(R.id.jobTime)
        private val jobUpdateTime: TextView = view.findViewById(R.id.jobUpdateTime)
        private val jobId: TextView = view.findViewById(R.id.jobId)
        private val jobStatusIcon: ImageView = view.findViewById(R.id.jobStatusIcon)
        private val jobPrinter: TextView = view.findViewById(R.id.jobPrinter)
        private val jobDescription: TextView = view.findViewById(R.id.jobDescription)
        private val btnReprint: Button = view.findViewById(R.id.btnReprint)

        fun bind(item: JobStatus) {
            jobTime.text = item.timestamp
            jobUpdateTime.text = item.updatedAt
            jobId.text = "ID: ${item.refId}"
            jobPrinter.text = "${item.printerName} (${item.dstprinter_ip})"

            // Add claimed agent info to description for CLAIMED jobs
            if (item.status == "CLAIMED" && item.claimedBy.isNotEmpty()) {
                jobDescription.text = "⚠ ${item.description}\n📲 Claimed by: ${item.claimedBy}"
            } else {
                jobDescription.text = item.description
            }

            // Exact statuses are matched first, and any status beginning with RETRY, such as
            // RETRY2, takes the retry icon; unknown statuses fall back to the waiting icon.
            val statusIcon = when {
                item.status == "DONE" -> R.drawable.ic_status_done
                item.status == "ERROR" -> R.drawable.ic_status_error
                item.status.startsWith("RETRY") -> R.drawable.ic_status_retry
                item.status == "PRINTING" -> R.drawable.ic_status_printing
                item.status == "PROCESSING" -> R.drawable.ic_status_processing
                item.status == "WAITING" -> R.drawable.ic_status_waiting
                item.status == "CLAIMED" -> R.drawable.ic_status_claimed
                else -> R.drawable.ic_status_waiting
            }

            jobStatusIcon.setImageResource(statusIcon)

            // Start animation for animated vector drawables
            val drawable = jobStatusIcon.drawable
            // Animated icons are started on every bind; static drawables skip this.
            if (drawable is AnimatedVectorDrawable) {
                drawable.start()
            }

            // Configure reprint button visibility and action
            val showReprint = item.status == "DONE" || item.status == "ERROR" || item.isError
            btnReprint.visibility = if (showReprint) View.VISIBLE else View.GONE
            btnReprint.setOnClickListener { onReprint(item) }
        }
    }

    class JobDiffCallback : DiffUtil.ItemCallback<JobStatus>() {
        override fun areItemsTheSame(oldItem: JobStatus, newItem: JobStatus): Boolean {
            // Matching on documentId lets an updated job be treated as a changed row rather than a
            // removal plus insertion.
            return oldItem.documentId == newItem.documentId
        }

        override fun areContentsTheSame(oldItem: JobStatus, newItem: JobStatus): Boolean {
            return oldItem == newItem
        }
    }
}
