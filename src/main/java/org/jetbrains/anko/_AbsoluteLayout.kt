/*
 * Lets views built inside an AbsoluteLayout take its layout params in a chain: each lparams builds
 * the params, applies the init block, sets them on the view and returns the view.
 */
package org.jetbrains.anko

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AbsoluteLayout

open class _AbsoluteLayout(ctx: Context): AbsoluteLayout(ctx) {
    @Suppress("NOTHING_TO_INLINE")
    inline fun <T: View> T.lparams(width: Int = ViewGroup.LayoutParams.WRAP_CONTENT, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT, x: Int, y: Int, noinline init: AbsoluteLayout.LayoutParams.() -> Unit = defaultInit): T {
        val layoutParams = AbsoluteLayout.LayoutParams(width, height, x, y)
        layoutParams.init()
        setLayoutParams(layoutParams)
        return this
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun <T: View> T.lparams(c: Context?, attrs: AttributeSet?, noinline init: AbsoluteLayout.LayoutParams.() -> Unit = defaultInit): T {
        // A null context or null attributes throw NullPointerException here.
        val layoutParams = AbsoluteLayout.LayoutParams(c!!, attrs!!)
        layoutParams.init()
        setLayoutParams(layoutParams)
        return this
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun <T: View> T.lparams(source: ViewGroup.LayoutParams?, noinline init: AbsoluteLayout.LayoutParams.() -> Unit = defaultInit): T {
        val layoutParams = AbsoluteLayout.LayoutParams(source!!)
        layoutParams.init()
        setLayoutParams(layoutParams)
        return this
    }
}
