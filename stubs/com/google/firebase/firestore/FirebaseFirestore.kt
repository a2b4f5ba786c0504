// Stand-in for Cloud Firestore (no registry serves Firebase here): a small working replacement
// that keeps the documents in memory. It runs the queries the app uses (equal, in, greater-than),
// writes, transactions under one lock, and snapshot listeners that deliver ADDED, MODIFIED and
// REMOVED changes on the main thread. `document(id).set(map)` is how the point-of-sale side puts
// print jobs in. Tasks are real play-services Tasks, already complete when returned.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap

class FirebaseFirestore private constructor() {

    internal val lock = Any()
    private val collections = HashMap<String, TreeMap<String, Map<String, Any?>>>()
    private val listeners = mutableListOf<SnapshotListener>()

    fun collection(path: String): CollectionReference = CollectionReference(this, path)

    /** Runs [function] once under the store's lock; its updates are applied only if it returns. */
    fun <T> runTransaction(function: (Transaction) -> T): Task<T> = synchronized(lock) {
        // Real Firestore may run the function again when its documents change meanwhile and
        // rejects reads after writes; here it runs once and reads may follow writes.
        try {
            val transaction = Transaction(this)
            val result = function(transaction)
            transaction.commit()
            Tasks.forResult(result)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    internal fun read(path: String, id: String): Map<String, Any?>? = synchronized(lock) {
        collections[path]?.get(id)
    }

    internal fun query(query: Query): List<QueryDocumentSnapshot> = synchronized(lock) {
        (collections[query.path] ?: TreeMap()).filter { (_, data) -> query.matches(data) }
            .map { (id, data) -> QueryDocumentSnapshot(id, data) }
    }

    /** Replaces ([merge] false) or merges into a document, then tells the listeners. */
    internal fun write(path: String, id: String, data: Map<String, Any?>, merge: Boolean) = synchronized(lock) {
        val documents = collections.getOrPut(path) { TreeMap() }
        val existing = documents[id]
        if (merge && existing == null) {
            throw FirebaseFirestoreException("No document to update: $path/$id", FirebaseFirestoreException.Code.NOT_FOUND)
        }
        documents[id] = if (merge) existing!! + data else HashMap(data)
        listeners.filter { it.query.path == path }.forEach { it.refresh() }
    }

    internal fun listen(query: Query, listener: EventListener<QuerySnapshot>): ListenerRegistration = synchronized(lock) {
        SnapshotListener(query, listener).also {
            listeners.add(it)
            it.refresh()
        }
    }

    /**
     * Keeps what it last delivered. A write schedules one delivery on the main thread, which reads
     * the documents as they are then and sends the differences, as a live listener would.
     */
    private inner class SnapshotListener(
        val query: Query,
        private val listener: EventListener<QuerySnapshot>
    ) : ListenerRegistration {
        @Volatile
        private var active = true
        private var scheduled = false
        private var sentFirst = false
        private var delivered: Map<String, Map<String, Any?>> = emptyMap()

        fun refresh() {
            if (scheduled) return
            scheduled = true
            Handler(Looper.getMainLooper()).post {
                if (active) snapshot()?.let { listener.onEvent(it, null) }
            }
        }

        private fun snapshot(): QuerySnapshot? = synchronized(lock) {
            scheduled = false
            val documents = this@FirebaseFirestore.query(query)
            val now = documents.associate { it.id to it.data!! }
            val changes = documents.mapNotNull { doc ->
                when (delivered[doc.id]) {
                    null -> DocumentChange(DocumentChange.Type.ADDED, doc)
                    doc.data -> null
                    else -> DocumentChange(DocumentChange.Type.MODIFIED, doc)
                }
            } + (delivered - now.keys).map { (id, data) ->
                DocumentChange(DocumentChange.Type.REMOVED, QueryDocumentSnapshot(id, data))
            }
            delivered = now
            if (changes.isEmpty() && sentFirst) return null
            sentFirst = true
            QuerySnapshot(documents, changes, SnapshotMetadata(isFromCache = false))
        }

        override fun remove() {
            active = false
            synchronized(lock) { listeners.remove(this) }
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        fun getInstance(): FirebaseFirestore = instance
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList()
) {
    private fun where(filter: (Map<String, Any?>) -> Boolean) = Query(db, path, filters + filter)

    /**
     * A null value here also matches documents that lack the field, unlike Firestore, which
     * matches only fields stored as null.
     */
    fun whereEqualTo(field: String, value: Any?): Query = where { it[field] == value }

    /**
     * An empty list just matches nothing here, whereas Firestore rejects an empty in filter with
     * an IllegalArgumentException.
     */
    fun whereIn(field: String, values: List<Any?>): Query = where { it.containsKey(field) && it[field] in values }

    /** Strings compare in text order; a field of another type never matches. */
    fun whereGreaterThan(field: String, value: String): Query = where { (it[field] as? String ?: return@where false) > value }

    internal fun matches(data: Map<String, Any?>) = filters.all { it(data) }

    fun get(): Task<QuerySnapshot> =
        Tasks.forResult(db.query(this).let { QuerySnapshot(it, emptyList(), SnapshotMetadata(isFromCache = false)) })

    /**
     * metadataChanges is ignored: no metadata-only events are sent, and every snapshot reports
     * isFromCache false.
     */
    fun addSnapshotListener(
        metadataChanges: MetadataChanges,
        listener: EventListener<QuerySnapshot>
    ): ListenerRegistration = db.listen(this, listener)
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(id: String): DocumentReference = DocumentReference(db, path, id)
}

class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    private val path: String,
    val id: String
) {
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun set(data: Map<String, Any?>): Task<Void> = write(data, merge = false)

    /**
     * The field name is one map key here; Firestore reads a dotted name as a path into nested
     * fields.
     */
    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun update(data: Map<String, Any?>): Task<Void> = write(data, merge = true)

    internal fun snapshot() = DocumentSnapshot(id, db.read(path, id))

    internal fun write(data: Map<String, Any?>, merge: Boolean): Task<Void> = try {
        db.write(path, id, data, merge)
        Tasks.forResult(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

class Transaction internal constructor(private val db: FirebaseFirestore) {
    private val updates = mutableListOf<Pair<DocumentReference, Map<String, Any?>>>()

    fun get(documentRef: DocumentReference): DocumentSnapshot = documentRef.snapshot()

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction {
        updates.add(documentRef to data)
        return this
    }

    internal fun commit() {
        updates.firstOrNull { !it.first.snapshot().exists() }?.let { (ref, _) ->
            throw FirebaseFirestoreException("No document to update: ${ref.id}", FirebaseFirestoreException.Code.NOT_FOUND)
        }
        updates.forEach { (ref, data) -> ref.write(data, merge = true) }
    }
}

interface ListenerRegistration {
    fun remove()
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

enum class MetadataChanges { EXCLUDE, INCLUDE }

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { NOT_FOUND }
}
