package com.evlelor.installer.bean

/**
 * Download URL and expected MD5 hex digest of the APK.
 */
data class ApkBean(val url: String, val md5: String)
