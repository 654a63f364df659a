/*
 * Gives views inside an ActionMenuView chained lparams helpers: each overload builds
 * ActionMenuView params from its arguments, runs the init block on them, attaches them to the view
 * and returns the view itself.
 */
package org.jetbrains.anko

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ActionMenuView

open class _ActionMenuView(ctx: Context): ActionMenuView(ctx) {
    @Suppress("NOTHING_TO_INLINE")
    inline fun <T: View> T.lparams(c: Context?, attrs: AttributeSet?, noinline init: ActionMenuView.LayoutParams.() -> Unit = defaultInit): T {
        // Both arguments must be non-null; a null throws NullPointerException.
        val layoutParams: ActionMenuView.LayoutParams = ActionMenuView.LayoutParams(c!!, attrs!!)
        layoutParams.init()
        setLayoutParams(layoutParams)
        return this
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun <T: View> T.lparams(other: ViewGroup.LayoutParams?, noinline init: ActionMenuView.LayoutParams.() -> Unit = defaultInit): T {
        // Copies from any layout params, so params taken from another kind of parent can be
        // converted.
        val layoutParams: ActionMenuView.LayoutParams = ActionMenuView.LayoutParams(other!!)
        layoutParams.init()
        setLayoutParams(layoutParams)
        return this
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun <T: View> T.lparams(other: ActionMenuView.LayoutParams?, noinline init: ActionMenuView.LayoutParams.() -> Unit = defaultInit): T {
        // Chosen over the previous overload when the argument is already typed as ActionMenuView
        // params, and copies from that type.
        val layoutParams: ActionMenuView.LayoutParams = ActionMenuView.LayoutParams(other!!)
        layoutParams.init()
        setLayoutParams(layoutParams)
        return this
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun <T: View> T.lparams(width: Int = ViewGroup.LayoutParams.WRAP_CONTENT, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT, noinline init: ActionMenuView.LayoutParams.() -> Unit = defaultInit): T {
        val layoutParams: ActionMenuView.LayoutParams = ActionMenuView.LayoutParams(width, height)
        layoutParams.init()
        setLayoutParams(layoutParams)
        return this
    }
}
