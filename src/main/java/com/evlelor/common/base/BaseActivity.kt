/*
 * Sets a subclass's content in onCreate, from the layout id when it is nonzero and otherwise from
 * getRootView, then calls registerListeners, so listeners are attached only after the views exist.
 */
package com.evlelor.common.base

import android.os.Bundle
import android.view.View
import androidx.core.app.ComponentActivity

abstract class BaseActivity : ComponentActivity() {
	abstract fun getLayoutResId(): Int

	abstract fun getRootView(): View

	abstract fun registerListeners()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		if (getLayoutResId() != 0) setContentView(getLayoutResId()) else setContentView(getRootView())
		registerListeners()
	}
}
