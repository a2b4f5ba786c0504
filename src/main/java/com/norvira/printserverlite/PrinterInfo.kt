package com.norvira.printserverlite

/**
 * One printer-list row, keyed by ip in LogBridge. failedCount is the number of this printer's
 * jobs that are in ERROR; jobId is the job of its latest update.
 */
data class PrinterInfo(
    val ip: String,
    val name: String,
    val status: String,
    val failedCount: Int = 0,
    val jobId: String = ""
)
