package com.landetor.nobisspectrometer

import android.support.v4.app.Fragment
import android.view.View

/**
 * The fragment's view, for support fragments 28, which lack requireView(); throws while the
 * fragment has none.
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
