/*
 * Robolectric tests drive InstallerActivity through its screens by comparing a string of which
 * root children are shown with expected patterns. shown may click a view, then runs the main
 * looper once, or 200 times with 10 ms sleeps so the download thread can finish, and afterwards
 * closes any server passed in. result imitates the installer's broadcast, carrying a status and a
 * confirm intent.
 */
package com.evlelor.installer

import DownloadServer
import android.content.*
import android.content.pm.PackageInstaller.*
import android.os.Looper.getMainLooper
import android.view.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

// Views shown, in order: logo, description, bar, percent, failed, try again, install, installed.
private const val START = "11000010"
/**
 * Logo, description, bar, failed and try again are shown.
 */
private const val FAILED = "11101100"
private const val INSTALLED = "00000001"

@RunWith(RobolectricTestRunner::class)
class InstallerActivityTest {
	private val controller = Robolectric.buildActivity(InstallerActivity::class.java).setup()
	private val activity = controller.get()
	private val views = activity.binding
	/**
	 * Counts the installer sessions opened so far.
	 */
	private val sessions get() = activity.packageManager.packageInstaller.allSessions.size

	/**
	 * use also accepts a null server.
	 */
	private fun shown(view: View? = null, server: DownloadServer? = null) = server.use {
		view?.performClick()
		repeat(if (view == null) 1 else 200) { Thread.sleep(10).also { shadowOf(getMainLooper()).idle() } }
		(views.root as ViewGroup).run { (0 until childCount).joinToString("") { if (getChildAt(it).isShown) "1" else "0" } }
	}

	private fun result(status: Int) = activity.sendBroadcast(Intent(InstallerActivity.ACTION_PACKAGE_INSTALLED)
		.putExtra(EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, Intent("confirm")))

	@Test fun firstScreen() = assertEquals(START, shown())

	/**
	 * The last step expects a matching 99,999-byte file to reach 100%, open one session and go
	 * back to the start screen.
	 */
	@Test fun downloadFailsOrMismatchesThenInstalls() {
		// No server is running, so the download fails.
		assertEquals(FAILED, shown(views.btnInstall))
		// Serves 9 bytes but states the MD5 of 8, so the screen stays failed and no session is
		// opened.
		assertEquals(FAILED + 0, shown(views.tvTryAgain, DownloadServer(ByteArray(9), ByteArray(8))) + sessions)
		// Robolectric answers the commit with no status: a failure.
		assertEquals("$START 1 100%", "${shown(views.tvTryAgain, DownloadServer(ByteArray(99_999)))} $sessions ${views.tvProgress.text}")
	}

	@Test fun installResultsAndResume() {
		// Goes straight to the installing state without a download.
		activity.showInstallingState()
		assertEquals(START, controller.pause().resume().let { shown() })
		result(STATUS_PENDING_USER_ACTION)
		// A pending user action starts the confirm intent carried in EXTRA_INTENT.
		assertEquals("confirm", shown().let { shadowOf(activity).nextStartedActivity.action })
		val app = ComponentName("com.child.famiguard", "Main")
		// Registers a launcher activity for the package so that a successful install has something
		// to open.
		shadowOf(activity.packageManager).run { addActivityIfNotPresent(app); addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }) }
		result(STATUS_SUCCESS)
		// Success shows only the installed view and launches the registered activity.
		assertEquals(INSTALLED + app, shown() + shadowOf(activity).nextStartedActivity.component)
		result(STATUS_FAILURE_ABORTED)
		assertEquals(START, shown())
		// After a resume the installed screen comes back even though the last result was an abort.
		assertEquals(INSTALLED, controller.pause().resume().let { shown() })
	}
}
