package com.norvira.printserverlite

/**
 * Held in memory only. It is null after every process start until it is set again.
 */
object Config {
    // Dynamic runtime configuration
    var currentOutlet: String? = null
    
    // True when an outlet is set and not blank
    fun isOutletSet(): Boolean {
        // A blank or whitespace-only outlet counts as not set.
        return !currentOutlet.isNullOrBlank()
    }
}
