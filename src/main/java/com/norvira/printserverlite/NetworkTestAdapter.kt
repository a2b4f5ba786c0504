/*
 * Shows network test results in a RecyclerView, one row per NetworkTestResult, mapping each status
 * string to an icon, label, text color and optional response time. The list is held by reference
 * and only swapped wholesale through updateResults, which redraws every row; there is no per-item
 * diffing. Rows are recycled, so each bind sets every view that it shows or hides.
 */
package com.norvira.printserverlite

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class NetworkTestAdapter(
    private var testResults: List<NetworkTestResult>
) : RecyclerView.Adapter<NetworkTestAdapter.ViewHolder>() {

    /**
     * Looks up the four row views once at creation, so binding does not search the layout again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val statusIcon: ImageView = view.findViewById(R.id.imageStatus)
        val addressText: TextView = view.findViewById(R.id.textAddress)
        val resultText: TextView = view.findViewById(R.id.textResult)
        val responseTimeText: TextView = view.findViewById(R.id.textResponseTime)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_network_test, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val result = testResults[position]
        holder.addressText.text = result.address

        // Every branch sets the response time visibility explicitly; without that, a recycled row
        // that last showed a SUCCESS time would keep it under a TESTING or PENDING label.
        when (result.status) {
            "SUCCESS" -> {
                holder.statusIcon.setImageResource(R.drawable.ic_status_done)
                holder.resultText.text = holder.itemView.context.getString(R.string.test_status_success)
                holder.resultText.setTextColor(Color.parseColor("#4CAF50"))
                holder.responseTimeText.text = "${result.responseTime}ms"
                holder.responseTimeText.visibility = View.VISIBLE
            }
            "TESTING" -> {
                holder.statusIcon.setImageResource(R.drawable.ic_status_waiting)
                holder.resultText.text = holder.itemView.context.getString(R.string.test_status_testing)
                holder.resultText.setTextColor(Color.parseColor("#757575"))
                holder.responseTimeText.visibility = View.GONE
            }
            "PENDING" -> {
                holder.statusIcon.setImageResource(R.drawable.ic_status_waiting)
                holder.resultText.text = holder.itemView.context.getString(R.string.test_status_pending)
                holder.resultText.setTextColor(Color.parseColor("#9E9E9E"))
                holder.responseTimeText.visibility = View.GONE
            }
            "FAILED" -> {
                holder.statusIcon.setImageResource(R.drawable.ic_status_failed)
                // A FAILED row shows the service's error text, such as "HTTP 404", and falls back
                // to the generic failed label only when errorMessage is null.
                holder.resultText.text = result.errorMessage
                    ?: holder.itemView.context.getString(R.string.test_status_failed)
                holder.resultText.setTextColor(Color.parseColor("#F44336"))
                holder.responseTimeText.text = "${result.responseTime}ms"
                holder.responseTimeText.visibility = View.VISIBLE
            }
            else -> {
                holder.statusIcon.setImageResource(R.drawable.ic_status_waiting)
                holder.resultText.text = holder.itemView.context.getString(R.string.test_status_pending)
                holder.resultText.setTextColor(Color.parseColor("#9E9E9E"))
                holder.responseTimeText.visibility = View.GONE
            }
        }
    }

    override fun getItemCount(): Int = testResults.size

    /**
     * Keeps the given list as it is and calls notifyDataSetChanged, so all rows rebind even if
     * only one result changed.
     */
    fun updateResults(results: List<NetworkTestResult>) {
        testResults = results
        notifyDataSetChanged()
    }
}
