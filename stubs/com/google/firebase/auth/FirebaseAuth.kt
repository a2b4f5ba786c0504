// Stand-in for Firebase Auth, a sign-in service that is not rebuilt here: anonymous sign-in
// always succeeds with a generated uid.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser(val uid: String)

class AuthResult(val user: FirebaseUser?)

class FirebaseAuth private constructor() {

    fun signInAnonymously(): Task<AuthResult> =
        Tasks.forResult(AuthResult(FirebaseUser(UUID.randomUUID().toString().replace("-", ""))))

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance(): FirebaseAuth = instance
    }
}
