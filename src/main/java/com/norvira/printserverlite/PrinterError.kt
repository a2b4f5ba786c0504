package com.norvira.printserverlite

/**
 * A printer's final failure, shown by AlertOverlayService; AlertManager keeps one per ip.
 */
data class PrinterError(
    val ip: String,
    val name: String,
    val message: String,
    val jobId: String
)
