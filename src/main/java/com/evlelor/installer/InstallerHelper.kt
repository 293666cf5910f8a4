/*
 * Downloads an APK described by a JSON file, reports progress through broadcasts and hands the
 * file to the system package installer. startDownload runs on its own thread and reaches the
 * activity only through broadcasts limited to this package and the apkBean it stores. computeMd5
 * gives a hex digest that can be compared with that bean's md5, and installApk's result returns as
 * one more broadcast.
 */
package com.evlelor.installer

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.view.View.GONE
import com.child.famiguard.installer.R
import com.child.famiguard.installer.databinding.ActivityInstallerBinding
import com.evlelor.installer.bean.ApkBean
import java.io.File
import java.net.URL
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Every argument defaults to GONE, so a call names only the views to show; zip pairs views and
 * values by position, so both lists must keep the same order.
 */
fun ActivityInstallerBinding.setVisibilities(
	alreadyDownload: Int = GONE, logo: Int = GONE, description: Int = GONE, progressBar: Int = GONE,
	progressText: Int = GONE, failed: Int = GONE, tryAgain: Int = GONE, install: Int = GONE
) = listOf(groupAlreadyDownload, ivLogo, tvDescription, pb, tvProgress, tvFailed, tvTryAgain, btnInstall)
	.zip(listOf(alreadyDownload, logo, description, progressBar, progressText, failed, tryAgain, install)) { view, visibility -> view.visibility = visibility }

fun startDownload(activity: InstallerActivity) = thread {
	// setPackage keeps every progress broadcast inside this app.
	fun send(intent: Intent) = activity.sendBroadcast(intent.setPackage(activity.packageName))
	with(InstallerActivity) {
		// Any exception, whether from the network, the JSON or the file write, ends in a single
		// ACTION_DOWNLOAD_FAILED broadcast.
		runCatching {
			// The JSON must have url and md5 keys; a missing key throws here.
			val json = JSONObject(URL(activity.getString(R.string.apk_info_url)).readText())
			// The bean is stored on the activity before any bytes arrive, so the expected md5 is
			// there when the finish broadcast comes.
			val bean = ApkBean(json.getString("url"), json.getString("md5")).also { activity.apkBean = it }
			send(Intent(ACTION_START_DOWNLOAD))
			val connection = URL(bean.url).openConnection()
			// Every attempt writes the same cache file, replacing the previous one.
			val file = File(activity.cacheDir, "app.apk")
			val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
			var done = 0L
			// Starting at -1 makes sure the first percentage, even 0, is broadcast.
			var sent = -1
			connection.getInputStream().use { input ->
				file.outputStream().use { output ->
					generateSequence { input.read(buffer).takeIf { it >= 0 } }.forEach {
						output.write(buffer, 0, it)
						done += it
						// Example: 50,000 of 99,999 bytes gives 5,000,000 / 99,999 = 50.
						val progress = (done * 100 / connection.contentLengthLong).toInt()
						// A broadcast goes out only when the whole percentage changes, not once
						// per buffer.
						if (progress != sent) { sent = progress; send(Intent(ACTION_DOWNLOAD_PROGRESS).putExtra(EXTRA_PROGRESS, progress)) }
					}
				}
			}
			send(Intent(ACTION_DOWNLOAD_FINISH).putExtra(EXTRA_FILE, file))
		}.onFailure { send(Intent(ACTION_DOWNLOAD_FAILED)) }
	}
}

/**
 * Reads the whole file into memory; each byte becomes two lowercase hex digits, so 0x0a gives "0a"
 * and the digest gives 32 characters.
 */
fun computeMd5(file: File) = MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

fun installApk(context: Context, file: File) {
	val installer = context.packageManager.packageInstaller
	val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
	// The file is streamed into the session under the name "package", with its length as the
	// declared size.
	installer.openSession(sessionId).use { session ->
		session.openWrite("package", 0, file.length()).use { output -> file.inputStream().use { it.copyTo(output) } }
		val receiver = Intent(InstallerActivity.ACTION_PACKAGE_INSTALLED).setPackage(context.packageName)
		// Using sessionId as the request code keeps each session's PendingIntent distinct;
		// FLAG_MUTABLE lets the installer add its status extras.
		session.commit(PendingIntent.getBroadcast(context, sessionId, receiver, PendingIntent.FLAG_MUTABLE).intentSender)
	}
}
