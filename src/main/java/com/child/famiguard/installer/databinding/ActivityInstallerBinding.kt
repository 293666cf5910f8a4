/*
 * Holds the installer screen's views, each looked up by id once when the binding is built.
 * requireViewById throws at construction if any id is missing, so every field is non-null
 * afterwards; inflate builds the layout with no parent.
 */
package com.child.famiguard.installer.databinding

import android.view.*
import android.widget.*
import com.child.famiguard.installer.R

class ActivityInstallerBinding(val root: View) {
	val ivLogo: View = root.requireViewById(R.id.ivLogo)
	val tvDescription: TextView = root.requireViewById(R.id.tvDescription)
	val pb: ProgressBar = root.requireViewById(R.id.pb)
	val tvProgress: TextView = root.requireViewById(R.id.tvProgress)
	val tvFailed: TextView = root.requireViewById(R.id.tvFailed)
	val tvTryAgain: TextView = root.requireViewById(R.id.tvTryAgain)
	val btnInstall: Button = root.requireViewById(R.id.btnInstall)
	val groupAlreadyDownload: View = root.requireViewById(R.id.groupAlreadyDownload)

	companion object {
		fun inflate(inflater: LayoutInflater) = ActivityInstallerBinding(inflater.inflate(R.layout.activity_installer, null))
	}
}
