package com.norvira.printserverlite

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import timber.log.Timber

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        
        // Trees are planted further down, so this message and the Firebase messages logged
        // directly in this method come before any tree exists.
        Timber.i("PrintServerLite2026 Application created")

        // Initialize Firebase (Cloud DB SDK)
        val firebaseApp = FirebaseApp.initializeApp(this)
        // A null result means no Firebase options were found, so anonymous sign-in is skipped.
        if (firebaseApp != null) {
            Timber.i("Cloud DB SDK Initialized: ${firebaseApp.options.projectId}")
            
            // Sign in anonymously
            FirebaseAuth.getInstance().signInAnonymously()
                .addOnSuccessListener {
                    Timber.d("Cloud DB Anonymous Auth: Success! UID=${it.user?.uid}")
                }
                .addOnFailureListener {
                    Timber.e(it, "Cloud DB Anonymous Auth: Failed!")
                }
        } else {
            Timber.e("Cloud DB initialization failed! Check google-services.json")
        }
        
        // Setup Timber: log to Android logcat
        Timber.plant(Timber.DebugTree())
        
        // Plant remote logging tree for Cloud DB
        Timber.plant(RemoteLoggingTree(this))
        
        // Plant log bridge
        Timber.plant(LogBridge)
        
        // Install global crash handler for uncaught exceptions
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous default handler is kept so the normal crash behaviour still runs after the
        // remote logs are flushed.
        Thread.setDefaultUncaughtExceptionHandler { thread, exception ->
            Timber.e(exception, "FATAL: Uncaught exception on ${thread.name}")
            
            // Force flush all remote trees before crashing
            Timber.forest().filterIsInstance<RemoteLoggingTree>().forEach { it.flush() }
            
            // Pass to default handler
            defaultHandler?.uncaughtException(thread, exception)
        }
        
        Timber.i("PrintServerLite2026 initialized")
    }
}
