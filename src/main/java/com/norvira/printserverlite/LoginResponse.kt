/*
 * Parsed login reply: status is required, and the other three fields default to null.
 */
package com.norvira.printserverlite

data class LoginResponse(
    val status: String,
    val companycode: String? = null,
    val outletcode: String? = null,
    val message: String? = null
)
