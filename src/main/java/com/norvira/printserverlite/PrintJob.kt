/*
 * Holds one print job read from a Firestore document and the parsing around it. fromDocument
 * returns null when the printer address or the content is missing or blank, or when reading a
 * field throws. Other text fields default to empty strings. parseAddress splits the printer
 * address into host and port, falling back to 9100.
 */
package com.norvira.printserverlite

import com.google.firebase.firestore.DocumentSnapshot

import timber.log.Timber

data class PrintJob(
    val documentId: String,
    val outlet: String,
    val status: String,
    val dstprinter_ip: String,
    val dstprinter_desc: String,
    val printcontent: String,
    val submit_datetime: String,
    val submit_datetime_utc: String,
    val ref_id: String,
    val ref_description: String
) {
    companion object {
        /**
         * Used when the address has no port part or the port part is not a number.
         */
        private const val DEFAULT_PORT = 9100
        
        /**
         * Parse PrintJob từ Firestore document
         */
        fun fromDocument(doc: DocumentSnapshot): PrintJob? {
            // Any exception raised while reading the snapshot is caught below and turned into
            // null, so one bad document yields no job instead of a crash.
            return try {
                val dstprinterIp = doc.getString("dstprinter_ip")
                val printcontent = doc.getString("printcontent")
                
                // Validate required fields
                if (dstprinterIp.isNullOrBlank() || printcontent.isNullOrBlank()) {
                    Timber.w("[PARSE] Doc ${doc.id}: missing dstprinter_ip or printcontent, skipping")
                    return null
                }
                
                PrintJob(
                    documentId = doc.id,
                    outlet = doc.getString("outlet") ?: "",
                    status = doc.getString("status") ?: "",
                    dstprinter_ip = dstprinterIp,
                    dstprinter_desc = doc.getString("dstprinter_desc") ?: "",
                    printcontent = printcontent,
                    submit_datetime = doc.getString("submit_datetime") ?: "",
                    submit_datetime_utc = doc.getString("submit_datetime_utc") ?: "",
                    ref_id = doc.getString("ref_id") ?: doc.id,
                    ref_description = doc.getString("ref_description") ?: ""
                )
            } catch (e: Exception) {
                Timber.e(e, "[PARSE] Failed to parse document ${doc.id}")
                null
            }
        }
    }
    
    /**
     * Parse dstprinter_ip thành Pair<ip, port>
     * Input: "192.168.1.120:9100" or "192.168.1.120"
     * Output: Pair("192.168.1.120", 9100)
     */
    fun parseAddress(): Pair<String, Int> {
        val parts = dstprinter_ip.split(":")
        val ip = parts[0]
        val port = parts.getOrNull(1)?.toIntOrNull() ?: DEFAULT_PORT
        return ip to port
    }
}
