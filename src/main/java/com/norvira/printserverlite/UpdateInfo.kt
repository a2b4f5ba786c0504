/*
 * Value holder for a version code and name, an APK URL and release notes.
 */
package com.norvira.printserverlite

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String
)
