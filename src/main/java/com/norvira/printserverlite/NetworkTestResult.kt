/*
 * Carries one probe outcome: target, status string, elapsed milliseconds, optional error text.
 */
package com.norvira.printserverlite

data class NetworkTestResult(
    val address: String,
    val status: String,
    val responseTime: Long,
    val errorMessage: String? = null
)
