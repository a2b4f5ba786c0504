/*
 * Runs a foreground service that turns the AlertManager flows into windows drawn over other apps.
 * A non-empty error list shows a full-screen overlay with one row per error, and an empty list
 * removes it. A non-empty retry list shows a short strip at the top with only the newest retry,
 * and an empty list removes that strip. The dismiss buttons only clear the lists in AlertManager.
 * The collectors then remove the windows, so the flows stay the single source of what is shown.
 */
package com.norvira.printserverlite

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import timber.log.Timber

class AlertOverlayService : Service() {

    private var windowManager: WindowManager? = null
    private var overlayView: View? = null
    private var isShowing = false
    private var miniOverlayView: View? = null
    private var isMiniShowing = false
    /**
     * Main dispatcher because views may only be added and removed on the UI thread; SupervisorJob
     * stops a failure in one collector from cancelling the other.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    companion object {
        private const val CHANNEL_ID = "AlertOverlayChannel"
        private const val NOTIFICATION_ID = 99

        fun start(context: Context) {
            val intent = Intent(context, AlertOverlayService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and later a service started this way must call startForeground soon after,
                // which onCreate does before any collecting starts.
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, createNotification())

        // Observe Critical Errors
        scope.launch {
            // Sound plays only when the error list grows: going from 1 to 2 errors plays it, while
            // a repeat error from the same IP keeps the size at 2 and stays silent, as does going
            // from 2 to 1.
            var lastErrorCount = 0
            AlertManager.activeErrors.collectLatest { errors ->
                if (errors.isNotEmpty()) {
                    showOverlay(errors)
                    if (errors.size > lastErrorCount) {
                        playSystemAlert()
                    }
                } else {
                    hideOverlay()
                }
                lastErrorCount = errors.size
            }
        }

        // Observe Transient Retries
        scope.launch {
            // StateFlow delivers only the newest list, so quick changes in between may never be
            // drawn; the overlays show the current state, not every event.
            AlertManager.activeRetries.collectLatest { retries ->
                if (retries.isNotEmpty()) {
                    showMiniOverlay(retries)
                } else {
                    hideMiniOverlay()
                }
            }
        }
    }

    private fun showOverlay(errors: List<PrinterError>) {
        // The window is built once; later emissions reuse it and only rebuild the rows through
        // updateErrorList.
        if (!isShowing) {
            val layoutFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            }

            // Covers the whole screen and keeps it on, but is not focusable, so key input still
            // goes to the app underneath.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                android.graphics.PixelFormat.TRANSLUCENT
            )

            params.gravity = Gravity.TOP
            
            overlayView = LayoutInflater.from(this).inflate(R.layout.overlay_error, null)
            
            // Setup close button
            overlayView?.findViewById<Button>(R.id.btn_dismiss)?.setOnClickListener {
                // This does not remove the view itself; the empty list reaches the collector,
                // which calls hideOverlay.
                AlertManager.clearAll()
            }

            // If addView throws, isShowing stays false, so the next emission inflates a new view
            // and tries again.
            try {
                windowManager?.addView(overlayView, params)
                isShowing = true
            } catch (e: Exception) {
                Timber.e(e, "Could not add overlay view")
            }
        }
        
        updateErrorList(errors)
    }

    private fun updateErrorList(errors: List<PrinterError>) {
        // Without an inflated overlay there is nothing to fill, so it returns without work.
        val container = overlayView?.findViewById<LinearLayout>(R.id.error_list_container) ?: return
        // Rows are rebuilt from scratch on each update, so errors that were cleared from the list
        // disappear from the view.
        container.removeAllViews()
        
        val inflater = LayoutInflater.from(this)
        errors.forEach { error ->
            val view = inflater.inflate(R.layout.item_error_overlay, container, false)
            view.findViewById<TextView>(R.id.printer_name).text = error.name
            view.findViewById<TextView>(R.id.printer_ip).text = error.ip
            view.findViewById<TextView>(R.id.error_message).text = error.message
            view.findViewById<TextView>(R.id.job_info).text = "Job ID: ${error.jobId}"
            container.addView(view)
        }
    }

    private fun hideOverlay() {
        if (isShowing && overlayView != null) {
            try {
                windowManager?.removeView(overlayView)
            } catch (e: Exception) {
                Timber.e(e, "Could not remove overlay view")
            }
            // Drops the reference even if removal failed, so the next showOverlay inflates a fresh
            // view.
            overlayView = null
            isShowing = false
        }
    }

    private fun showMiniOverlay(retries: List<RetryStatus>) {
        if (!isMiniShowing) {
            val layoutFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            }

            // Unlike the error overlay, this window is a strip at the top that only takes the
            // height of its content and does not keep the screen on.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                android.graphics.PixelFormat.TRANSLUCENT
            )

            params.gravity = Gravity.TOP
            
            miniOverlayView = LayoutInflater.from(this).inflate(R.layout.overlay_mini_retry, null)
            
            miniOverlayView?.findViewById<View>(R.id.btn_close_mini)?.setOnClickListener {
                // As with the error overlay, the window goes away only after the empty list
                // reaches the retry collector.
                AlertManager.clearAllRetries()
            }

            try {
                windowManager?.addView(miniOverlayView, params)
                isMiniShowing = true
            } catch (e: Exception) {
                Timber.e(e, "Could not add mini overlay view")
            }
        }

        // Update text for the latest retry status
        val latest = retries.lastOrNull()
        // The last entry is the newest one, because updateRetry appends at the end; empty text is
        // shown if there is no entry.
        miniOverlayView?.findViewById<TextView>(R.id.printer_name)?.text = latest?.name ?: ""
        miniOverlayView?.findViewById<TextView>(R.id.retry_message)?.text = latest?.message ?: ""
    }

    private fun hideMiniOverlay() {
        if (isMiniShowing && miniOverlayView != null) {
            try {
                windowManager?.removeView(miniOverlayView)
            } catch (e: Exception) {
                Timber.e(e, "Could not remove mini overlay view")
            }
            miniOverlayView = null
            isMiniShowing = false
        }
    }

    private fun playSystemAlert() {
        try {
            val volume = AppPrefs.getVolume(this)
            // A saved volume of zero or below mutes the alert without creating a player.
            if (volume <= 0f) return
            
            val player = MediaPlayer.create(this, R.raw.alert)
            player.setVolume(volume, volume)
            // Each alert gets its own player, which frees itself once playback ends.
            player.setOnCompletionListener { it.release() }
            player.start()
        } catch (e: Exception) {
            Timber.e(e, "Error playing alert sound")
        }
    }

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The windows are removed before the scope is cancelled, so no overlay stays on screen
        // after the service stops.
        hideOverlay()
        hideMiniOverlay()
        scope.cancel()
        super.onDestroy()
    }

    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Critical Alert System")
            .setContentText("Monitoring printer errors...")
            .setSmallIcon(R.drawable.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from O on; older versions use the builder's priority
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Printer Error Alerts",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
        }
    }
}
