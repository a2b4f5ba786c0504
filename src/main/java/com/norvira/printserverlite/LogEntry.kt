/*
 * One captured log line: formatted time, Android priority, tag and text.
 */
package com.norvira.printserverlite

data class LogEntry(
    val timestamp: String,
    val priority: Int,
    val tag: String,
    val message: String
)
