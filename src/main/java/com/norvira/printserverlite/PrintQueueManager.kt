/*
 * Keeps an outlet's Firestore print queue moving on this device. On start it queries backlog jobs
 * and then follows a live snapshot listener. Each parsed job passes through seenJobs for
 * de-duplication into an unbounded channel. One consumer loop drains the channel and launches a
 * coroutine per job, which claims the document in a transaction, hands it to PrintEngine and
 * writes the final status back, mirroring job and printer state into LogBridge and AlertManager.
 * All work runs in one IO scope with a SupervisorJob, so a failing coroutine does not cancel the
 * others, and stop cancels that scope.
 */
package com.norvira.printserverlite

import android.content.Context
import android.provider.Settings
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import timber.log.Timber
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Central manager for the print queue.
 * 
 * - Listens to Cloud DB via Firestore real-time snapshot listener
 *   for outlet=currentOutlet AND status=WAIT or RETRY
 * - Publishes new jobs to a Channel for processing
 * - Handles claiming (PROCESSING), completion (DONE), retry, and error states
 * - Reports printer status and statistics to LogBridge
 */

class PrintQueueManager(private val context: Context) {

    private val db = FirebaseFirestore.getInstance()
    /**
     * One engine instance is shared by every concurrently running job coroutine.
     */
    private val printEngine = PrintEngine()
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Unbounded, so send never suspends and neither the backlog fetch nor the listener waits on
     * printing; processJobs reads it and turns each element into its own job coroutine.
     */
    internal val jobChannel = Channel<PrintJob>(Channel.UNLIMITED)

    /** Tracks document IDs we've already seen to avoid reprocessing from cache */
    internal val seenJobs: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * Held so stop can detach the snapshot listener; it is set only once the backlog fetch has
     * finished.
     */
    private var listener: ListenerRegistration? = null

    /**
     * Written into claimed_by, and compared with claimed_by by claimJob, processJob and the
     * recovery query; "unknown" is used when the platform returns null.
     */
    private val androidId: String by lazy {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    }

    // Date formatting. SimpleDateFormat is not thread-safe and jobs run concurrently, so each use
    // gets its own instance.
    private val dateFormat get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getDefault() }
    /**
     * Used for the submit_datetime_utc query bounds and for print_datetime_utc, so those values
     * are comparable regardless of the device zone.
     */
    private val utcDateFormat get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    companion object {
        /**
         * Look-back window, in minutes, for the RETRY/ERROR backlog and the stuck-job recovery
         * query.
         */
        private const val BACKLOG_MINUTES = 15
        /**
         * Look-back window, in hours, for WAIT jobs in the backlog query.
         */
        private const val BACKLOG_WAIT_HOURS = 12
        private const val COLLECTION = "printq"

        /**
         * Read from Config on every access, so each query uses the outlet current at that moment;
         * it falls back to "UNKNOWN" when none is set, and start then skips the diagnostic call.
         */
        internal val OUTLET: String
            get() = Config.currentOutlet ?: "UNKNOWN"
    }

    /** Start listening to the print queue and processing jobs */
    fun start() {
        Timber.i("PrintQueueManager starting (outlet=${OUTLET})")
        if (OUTLET != "UNKNOWN") {
            notifyDiagnosticStart(OUTLET)
        }

        // Start job processor
        coroutineScope.launch {
            // Consumer loop; it suspends on the empty channel and keeps running for the scope's
            // lifetime.
            processJobs()
        }

        // Fetch backlog, then start real-time listener
        coroutineScope.launch {
            // Both steps share one coroutine, so the listener starts only after the backlog
            // queries return or fail. Backlog jobs are already in seenJobs by then, so the
            // listener's initial ADDED events for the same documents are dropped as duplicates.
            fetchBacklog()
            startListener()
        }
    }

    /** Stop the listener and cancel all coroutines */
    fun stop() {
        listener?.remove()
        listener = null
        // After cancel, new launches in this scope never run, so this instance does not start
        // again; job coroutines still printing are cancelled mid-way.
        coroutineScope.cancel()
        LogBridge.setListening(false)
        Timber.i("PrintQueueManager stopped")
    }

    /**
     * Fire-and-forget GET on the shared scope with 10-second connect and read timeouts; its
     * outcome only reaches the log and never affects queue processing.
     */
    private fun notifyDiagnosticStart(outlet: String) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                Timber.d("[DIAGNOSTIC] Notifying server of start for outlet: $outlet")
                val url = URL("https://printer-api.example/androidposprinterserver/litev1/printerTesting2026.php?outlet=${outlet}")
                Timber.i("[DIAGNOSTIC] Submit printer testing job")
                val conn = url.openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = "GET"
                    conn.connectTimeout = 10000
                    conn.readTimeout = 10000
                    // Reading the response code is what sends the request; the body is never read.
                    val responseCode = conn.responseCode
                    Timber.d("[DIAGNOSTIC] Server response: $responseCode")
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                Timber.w(e, "[DIAGNOSTIC] Failed to notify server: ${e.message}")
            }
        }
    }

    /** Query for WAIT jobs from the last 12 hours, RETRY/ERROR jobs and stuck jobs of this device from the last 15 minutes */
    private suspend fun fetchBacklog() {
        // Any failing query ends the backlog fetch at that point and skips the later queries, but
        // start still goes on to the listener.
        try {
            // 1. WAIT jobs (last 12 hours)
            val now = Calendar.getInstance()
            val cal = now.clone() as Calendar
            cal.add(Calendar.MINUTE, -BACKLOG_MINUTES)
            // Bounds are compared with submit_datetime_utc as strings, and the fixed-width
            // yyyy-MM-dd HH:mm:ss form sorts in time order. Example: at 10:00:00 UTC, minUtc is
            // 09:45:00 that day and minUtcBacklog below is 22:00:00 the previous day.
            val minUtc = utcDateFormat.format(cal.time)

            val cal2 = now.clone() as Calendar
            cal2.add(Calendar.HOUR, -BACKLOG_WAIT_HOURS)
            val minUtcBacklog = utcDateFormat.format(cal2.time)

            Timber.i("Querying WAIT backlog (last ${BACKLOG_WAIT_HOURS} hours) [UTC=$minUtcBacklog]...")
            val waitSnapshot = db.collection(COLLECTION)
                .whereEqualTo("outlet", OUTLET)
                .whereEqualTo("status", "WAIT")
                .whereGreaterThan("submit_datetime_utc", minUtcBacklog)
                .get()
                .await()

            Timber.i("Found ${waitSnapshot.size()} WAIT jobs in backlog")
            for (doc in waitSnapshot.documents) {
                // Documents whose IDs are already in seenJobs are skipped inside enqueueJob.
                enqueueJob(doc, "BACKLOG-WAIT")
            }

            // 1.5 RETRY/ERROR jobs (last 15 minutes)
            Timber.i("Querying RETRY/ERROR backlog (last $BACKLOG_MINUTES min) [UTC=$minUtc]...")
            // ERROR jobs are queued here too, but claimJob takes them only when unclaimed or
            // already claimed by this device.
            val retrySnapshot = db.collection(COLLECTION)
                .whereEqualTo("outlet", OUTLET)
                .whereIn("status", listOf("RETRY", "ERROR"))
                .whereGreaterThan("submit_datetime_utc", minUtc)
                .get()
                .await()

            Timber.i("Found ${retrySnapshot.size()} RETRY/ERROR jobs in backlog")
            for (doc in retrySnapshot.documents) {
                enqueueJob(doc, "BACKLOG-RETRY")
            }

            // 2. PROCESSING/PRINTING jobs claimed by THIS device (last 15 minutes) - RECOVERY
            Timber.i("Querying for stuck jobs PROCESSING/PRINTING (recovery) (last 15 min) [UTC=$minUtc]...")
            // Finds jobs this device claimed but never finished, for example after the app died
            // mid-print; claimJob accepts them again because claimed_by matches androidId.
            val recoverySnapshot = db.collection(COLLECTION)
                .whereEqualTo("outlet", OUTLET)
                .whereIn("status", listOf("PROCESSING", "PRINTING"))
                .whereEqualTo("claimed_by", androidId)
                .whereGreaterThan("submit_datetime_utc", minUtc)
                .get()
                .await()

            Timber.i("Found ${recoverySnapshot.size()} stuck jobs to recover")
            if (recoverySnapshot.isEmpty) return
            
            for (doc in recoverySnapshot.documents) {
                enqueueJob(doc, "RECOVERY")
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to fetch backlog/recovery")
        }
    }

    /**
     * Shared by all backlog queries. seenJobs.add returns false for a known ID, so each document
     * is queued once until processJob releases it; documents PrintJob cannot parse are only
     * logged.
     */
    private suspend fun enqueueJob(doc: DocumentSnapshot, source: String) {
        val job = PrintJob.fromDocument(doc)
        if (job != null) {
            if (seenJobs.add(job.documentId)) {
                Timber.d("[$source] Query doc ${doc.id}: printer=${job.dstprinter_ip}")
                LogBridge.updateJobStatus(job, "WAITING")
                jobChannel.send(job)
            }
        } else {
            Timber.w("[$source] Failed to parse doc ${doc.id}")
        }
    }

    /** Start Firestore real-time snapshot listener */
    private fun startListener() {
        Timber.i("Starting Cloud DB listener on /$COLLECTION/ (outlet=$OUTLET, status=WAIT,RETRY)")
        // Captured by the callback so the connected message is logged once, on the first
        // server-backed snapshot.
        var firstLiveRun = true
        
        // With MetadataChanges.INCLUDE the callback also fires on metadata-only changes, such as
        // the move from cached to server data, which keeps the listening flag current. A document
        // whose status changes into WAIT or RETRY enters the result set and arrives as ADDED.
        listener = db.collection(COLLECTION)
            .whereEqualTo("outlet", OUTLET)
            .whereIn("status", listOf("WAIT", "RETRY"))
            .addSnapshotListener(MetadataChanges.INCLUDE) { snapshots, error ->
                if (error != null) {
                    Timber.d("[LISTENER] Error in snapshot listener: ${error.code} ${error.message}")
                    Timber.e(error, "Firestore listener error")
                    // Update bridge status - we are likely disconnected
                    LogBridge.setListening(false)
                    return@addSnapshotListener
                }

                // If metadata says it's from cache, we're not "live"
                val isFromCache = snapshots?.metadata?.isFromCache ?: true
                LogBridge.setListening(!isFromCache)
                
                if (firstLiveRun && !isFromCache) {
                    Timber.i("Cloud DB Real-time Listener CONNECTED (Streaming Active)")
                    firstLiveRun = false
                }

                if (snapshots == null) return@addSnapshotListener

                val changes = snapshots.documentChanges
                val added = changes.count { it.type == DocumentChange.Type.ADDED }
                val modified = changes.count { it.type == DocumentChange.Type.MODIFIED }
                Timber.d("[LISTENER] Snapshot received: ${changes.size} changes (ADDED=$added, MODIFIED=$modified)")

                for (change in changes) {
                    when (change.type) {
                        DocumentChange.Type.ADDED -> {
                            val doc = change.document
                            val job = PrintJob.fromDocument(doc)
                            if (job != null) {
                                // retryJob sets RETRY on a job this device is still printing,
                                // which brings it back here as ADDED. Its ID stays in seenJobs
                                // until processJob ends, so that event is dropped.
                                if (seenJobs.add(job.documentId)) {
                                    Timber.d("[LISTENER] New job detected: ${doc.id}, outlet=${job.outlet}, printer=${job.dstprinter_ip}")
                                    Timber.i("📥 New job: ${job.ref_id} → ${job.dstprinter_desc} (${job.dstprinter_ip})")
                                    LogBridge.updateJobStatus(job, "WAITING")
                                    // The callback cannot suspend, so the send runs in its own
                                    // coroutine; with the unbounded channel it does not wait.
                                    coroutineScope.launch {
                                        jobChannel.send(job)
                                    }
                                } else {
                                    Timber.d("[LISTENER] Ignoring duplicate: ${doc.id} (already in queue)")
                                }
                            }
                        }
                        DocumentChange.Type.MODIFIED -> {
                            // Ignore modified events, only new jobs are queued
                        }
                        DocumentChange.Type.REMOVED -> {
                            // Ignore removed
                        }
                    }
                }
            }
    }

    /** Read jobs from the channel and launch each one in its own coroutine */
    private suspend fun processJobs() {
        Timber.i("Job processor started")
        // Iteration ends only when the channel is closed or the scope is cancelled; each job runs
        // independently of the others.
        for (job in jobChannel) {
            // Launch each job concurrently
            coroutineScope.launch {
                try {
                    processJob(job)
                } catch (e: CancellationException) {
                    // Cancelled together with the scope; nothing to log
                } catch (e: Exception) {
                    Timber.e(e, "Unhandled error processing job ${job.documentId}")
                }
            }
        }
    }

    /** Process a single job: claim → print → update status */
    internal suspend fun processJob(job: PrintJob) {
        val docId = job.documentId

        // 1. Claim the job
        val (claimed, claimedBy) = claimJob(docId)
        // claimJob returns false with the holder when status or claim forbids it, and false with
        // an empty string when the transaction fails. Only a holder other than this device
        // produces a CLAIMED entry. Example: RETRY held by another device shows CLAIMED with that
        // ID, while a DONE job held by this device is skipped silently.
        if (!claimed) {
            Timber.d("Skipping job $docId (already claimed by '$claimedBy')")
            // Released here too, so a later WAIT or RETRY of the document can be queued again.
            seenJobs.remove(docId)
            if (claimedBy.isNotEmpty() && claimedBy != androidId) {
                LogBridge.updateJobStatus(job, "CLAIMED", claimedBy = claimedBy)
            }
            return
        }
        Timber.i("🖨️ Claimed job: ${job.ref_id} → ${job.dstprinter_desc} (${job.dstprinter_ip})")
        LogBridge.updateJobStatus(job, "PROCESSING")
        LogBridge.updatePrinter(job.dstprinter_ip, job.dstprinter_desc, "PROCESSING", false, job.ref_id)

        // 2. Print with retry
        val result = printEngine.printWithRetry(
            job = job,
            onStatusUpdate = { status, retryCount ->
                if (status == "PRINTING") {
                    // These callbacks write to Firestore through helpers that only log failures,
                    // so a failed write never stops printing.
                    updateStatus(docId, "PRINTING")
                    LogBridge.updateJobStatus(job, "PRINTING")
                    LogBridge.updatePrinter(job.dstprinter_ip, job.dstprinter_desc, "PRINTING", false, job.ref_id)
                } else if (status == "RETRY") {
                    // retryJob leaves claimed_by untouched, so another device's claimJob still
                    // refuses this RETRY document.
                    retryJob(docId, retryCount, "Retrying...")
                    LogBridge.updateJobStatus(job, "RETRY ($retryCount)")
                    LogBridge.updatePrinter(job.dstprinter_ip, job.dstprinter_desc, "RETRY ($retryCount)", false, job.ref_id)
                }
            }
        )

        // 3. Update status based on result
        if (result.success) {
            // Firestore and LogBridge are updated before seenJobs is released, so repeat events
            // for this document arriving before then are ignored.
            completeJob(docId)
            LogBridge.updateJobStatus(job, "DONE")
            LogBridge.incrementProcessed()
            LogBridge.updatePrinter(job.dstprinter_ip, job.dstprinter_desc, "SUCCESS", false, job.ref_id)
            AlertManager.clearError(job.dstprinter_ip)
            Timber.i("✅ Done: ${job.ref_id} ${job.dstprinter_desc} (${job.dstprinter_ip}) (${result.bytesSent} bytes, ${result.elapsedMs}ms, attempt ${result.attempt})")
            seenJobs.remove(docId)
        } else {
            // result.attempt is stored as retry_count. The document keeps this device's claim, so
            // other devices refuse it until reprintFailedJobs sets WAIT, which any device may
            // claim.
            failJob(docId, result.errorMessage ?: "Unknown error", result.attempt)
            LogBridge.updateJobStatus(job, "ERROR", isError = true)
            LogBridge.incrementErrored()
            LogBridge.updatePrinter(job.dstprinter_ip, job.dstprinter_desc, "ERROR", true, job.ref_id)
            
            // Log to AlertManager
            AlertManager.addError(job.dstprinter_ip, job.dstprinter_desc, result.errorMessage ?: "Unknown error", job.ref_id)
            
            Timber.e("❌ Failed: ${job.ref_id} ${job.dstprinter_desc} (${job.dstprinter_ip}) after ${result.attempt} attempts - ${result.errorMessage}")
            
            // Remove from seenJobs so the job can be queued again on retry
            seenJobs.remove(docId)
        }
    }

    /** User-requested retry for a specific printer's failed jobs */
    fun reprintFailedJobs(ip: String) {
        coroutineScope.launch {
            try {
                Timber.i("🔄 Searching for failed jobs on printer $ip to retry...")
                // Matches on outlet, ERROR status and exact printer IP; the jobs are not queued
                // directly but returned to WAIT for the normal path.
                val snapshot = db.collection(COLLECTION)
                    .whereEqualTo("outlet", OUTLET)
                    .whereEqualTo("status", "ERROR")
                    .whereEqualTo("dstprinter_ip", ip)
                    .get()
                    .await()

                if (snapshot.isEmpty) {
                    Timber.i("No failed jobs found for $ip")
                    return@launch
                }

                Timber.i("Found ${snapshot.size()} jobs to retry on $ip. Queuing...")
                for (doc in snapshot.documents) {
                    // Remove from seen so listener/recovery can pick it up again if needed
                    seenJobs.remove(doc.id)
                    // Set status to WAIT so our own recovery / future listener picks it up
                    db.collection(COLLECTION).document(doc.id).update("status", "WAIT").await()
                }
            } catch (e: Exception) {
                Timber.e(e, "Error during reprint for $ip")
            }
        }
    }

    // ─────────── Firestore Transaction Helpers ───────────

    private suspend fun claimJob(docId: String): Pair<Boolean, String> {
        // The transaction reads status and claim and writes the PROCESSING claim atomically, so
        // two devices cannot both succeed on one document.
        return try {
            // Computed outside the transaction, so a rerun after contention writes the same claim
            // time.
            val claimedAt = dateFormat.format(Date())
            Timber.d("[CLAIM] Attempting to claim $docId (androidId=$androidId)")
            
            val startTime = System.currentTimeMillis()
            val result = db.runTransaction { transaction ->
                val docRef = db.collection(COLLECTION).document(docId)
                val snapshot = transaction.get(docRef)
                // A missing status becomes empty and falls to the else branch, so such documents
                // are never claimed.
                val status = snapshot.getString("status") ?: ""
                val existingClaim = snapshot.getString("claimed_by") ?: ""

                // Can claim if: WAIT, or PRINTING/ERROR/RETRY/PROCESSING and
                // either unclaimed or claimed by this device
                val canClaim = when (status) {
                    "WAIT" -> true
                    "PRINTING", "ERROR", "RETRY", "PROCESSING" -> existingClaim == androidId || existingClaim.isEmpty()
                    else -> false
                }

                if (!canClaim) {
                    Timber.d("[CLAIM] Skipping $docId: status is '$status' claimed by '$existingClaim'")
                    Pair(false, existingClaim)
                } else {
                    transaction.update(docRef, mapOf(
                        "status" to "PROCESSING",
                        "claimed_at" to claimedAt,
                        "claimed_by" to androidId
                    ))
                    Pair(true, "")
                }
            }.await()
            
            val duration = System.currentTimeMillis() - startTime
            Timber.d("[CLAIM] Firestore transaction latency: ${duration}ms, claimed=${result.first}")
            result
        } catch (e: Exception) {
            Timber.e(e, "[CLAIM] Failed to claim $docId")
            // A failure reports no holder, so processJob skips the job without a CLAIMED entry and
            // releases its ID.
            Pair(false, "")
        }
    }

    /**
     * Like the other write helpers below, a failed write is logged and swallowed. The caller
     * carries on and the document may keep its previous status.
     */
    internal suspend fun updateStatus(docId: String, status: String) {
        try {
            Timber.d("[STATUS] Updating $docId: status=$status")
            db.collection(COLLECTION).document(docId)
                .update("status", status)
                .await()
            Timber.d("[STATUS] Firestore write confirmed for $docId")
        } catch (e: Exception) {
            Timber.e(e, "[STATUS] Failed to update $docId to $status")
        }
    }

    private suspend fun completeJob(docId: String) {
        try {
            val now = Date()
            val printDt = dateFormat.format(now)
            val printDtUtc = utcDateFormat.format(now)
            // All three values come from one Date, so the local and UTC times name the same
            // instant; tz records the zone of the local one.
            val tz = TimeZone.getDefault().id

            Timber.d("[STATUS] Updating $docId: status=DONE")
            db.collection(COLLECTION).document(docId)
                .update(mapOf(
                    "status" to "DONE",
                    "print_datetime" to printDt,
                    "print_datetime_utc" to printDtUtc,
                    "print_datetime_timezone" to tz
                ))
                .await()
            Timber.d("[STATUS] Firestore write confirmed for $docId")
        } catch (e: Exception) {
            Timber.e(e, "[STATUS] Failed to complete $docId")
        }
    }

    /**
     * last_retry_at uses device local time, unlike the UTC submit field; a null errorMessage is
     * written as a null field.
     */
    internal suspend fun retryJob(docId: String, retryCount: Int, errorMessage: String?) {
        try {
            val now = dateFormat.format(Date())
            Timber.d("[STATUS] Updating $docId: status=RETRY, retry_count=$retryCount")
            db.collection(COLLECTION).document(docId)
                .update(mapOf(
                    "status" to "RETRY",
                    "retry_count" to retryCount,
                    "error_message" to errorMessage,
                    "last_retry_at" to now
                ))
                .await()
        } catch (e: Exception) {
            Timber.e(e, "[STATUS] Failed to update retry for $docId")
        }
    }

    /**
     * completed_at is set even though the status is ERROR, and the claim fields are left
     * unchanged, so the claim stays with this device.
     */
    private suspend fun failJob(docId: String, errorMessage: String, retryCount: Int) {
        try {
            val now = dateFormat.format(Date())
            Timber.d("[STATUS] Updating $docId: status=ERROR, retry_count=$retryCount")
            db.collection(COLLECTION).document(docId)
                .update(mapOf(
                    "status" to "ERROR",
                    "error_message" to errorMessage,
                    "retry_count" to retryCount,
                    "completed_at" to now
                ))
                .await()
            Timber.d("[STATUS] Firestore write confirmed for $docId")
        } catch (e: Exception) {
            Timber.e(e, "[STATUS] Failed to fail $docId")
        }
    }
}
