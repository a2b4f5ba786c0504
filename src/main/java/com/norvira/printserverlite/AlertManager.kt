/*
 * Keeps two app-wide lists in state flows: printer errors and printer retry statuses, each with at
 * most one entry per printer IP. Adding an entry drops any old entry for that IP and appends the
 * new one at the end. Clearing removes one IP or empties the list. AlertOverlayService collects
 * both flows to show and hide its overlays.
 */
package com.norvira.printserverlite

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object AlertManager {
    private val _activeErrors = MutableStateFlow<List<PrinterError>>(emptyList())
    val activeErrors: StateFlow<List<PrinterError>> = _activeErrors.asStateFlow()

    private val _activeRetries = MutableStateFlow<List<RetryStatus>>(emptyList())
    val activeRetries: StateFlow<List<RetryStatus>> = _activeRetries.asStateFlow()

    fun addError(ip: String, name: String, message: String, jobId: String) {
        // update reruns the lambda if another thread changed the list at the same time, so
        // concurrent adds are not lost; for example, [A, B] plus a new A gives [B, A].
        _activeErrors.update { current ->
            current.filter { it.ip != ip } + PrinterError(ip, name, message, jobId)
        }
    }

    fun clearError(ip: String) {
        _activeErrors.update { current ->
            current.filter { it.ip != ip }
        }
    }

    fun clearAll() {
        _activeErrors.value = emptyList()
    }

    fun hasErrors(): Boolean = _activeErrors.value.isNotEmpty()

    fun updateRetry(ip: String, name: String, message: String) {
        _activeRetries.update { current ->
            current.filter { it.ip != ip } + RetryStatus(ip, name, message)
        }
    }

    fun clearRetry(ip: String) {
        _activeRetries.update { current ->
            current.filter { it.ip != ip }
        }
    }

    fun clearAllRetries() {
        _activeRetries.value = emptyList()
    }
}
