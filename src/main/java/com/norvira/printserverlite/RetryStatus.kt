/*
 * Value holder pairing an IP string and a name with a message.
 */
package com.norvira.printserverlite

data class RetryStatus(
    val ip: String,
    val name: String,
    val message: String
)
