/*
 * Immutable snapshot of one print job's state for the job list; isError defaults to false and
 * claimedBy to empty.
 */
package com.norvira.printserverlite

data class JobStatus(
    val documentId: String,
    val refId: String,
    val description: String,
    val printerName: String,
    val dstprinter_ip: String,
    val status: String,
    val timestamp: String,
    val updatedAt: String,
    val isError: Boolean = false,
    val claimedBy: String = ""
)
