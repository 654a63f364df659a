// Stand-in for the Anko library (not served by the registry): only the two members that the
// app calls and does not hold.
package org.jetbrains.anko

import android.view.View

/** The default init of the lparams helpers: does nothing. */
val defaultInit: Any.() -> Unit = {}

fun View.onClick(l: (View?) -> Unit) = setOnClickListener { l(it) }
