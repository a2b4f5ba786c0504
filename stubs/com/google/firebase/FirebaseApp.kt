// Stand-in for Firebase's FirebaseApp (no registry serves Firebase here): reads the project id
// from the app's `project_id` string resource, as google-services would have generated it.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val options: FirebaseOptions) {

    class FirebaseOptions(val projectId: String)

    companion object {
        /** Returns null when the app has no `project_id` string resource. */
        fun initializeApp(context: Context): FirebaseApp? {
            val id = context.resources.getIdentifier("project_id", "string", context.packageName)
            if (id == 0) return null
            return FirebaseApp(FirebaseOptions(context.getString(id)))
        }
    }
}
