// Part of the Firestore stand-in (see FirebaseFirestore.kt): the snapshots it hands out,
// immutable copies of the stored documents.
package com.google.firebase.firestore

open class DocumentSnapshot internal constructor(val id: String, internal val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null

    /**
     * A dotted name is one key here; Firestore reads it as a nested field path.
     */
    fun get(field: String): Any? = data?.get(field)

    fun getString(field: String): String? = data?.get(field) as String?
}

class QueryDocumentSnapshot internal constructor(id: String, data: Map<String, Any?>) : DocumentSnapshot(id, data)

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}

class SnapshotMetadata internal constructor(val isFromCache: Boolean)

class QuerySnapshot internal constructor(
    val documents: List<DocumentSnapshot>,
    val documentChanges: List<DocumentChange>,
    val metadata: SnapshotMetadata
) {
    val isEmpty: Boolean get() = documents.isEmpty()

    fun size(): Int = documents.size
}
