/*
 * Bottom sheet dialog at least 70% of the screen tall, with a close button, cancel on an outside
 * tap and a back action that callers can override. The height is fixed in the constructor and
 * applied when content is set. Every setContentView overload ends in the three-argument one, which
 * finds the sheet's container and touch-outside views, attaches the behavior and resets cancelable
 * to true. The cancelable flag then controls the close button, the outside tap and whether the
 * sheet can be swiped away.
 */
package com.dradano.server.library.dialog

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import com.dradano.server.library.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlin.math.max

class DialogBottomSheet : BottomSheetDialog {

    private val height: Int
    private var behavior: BottomSheetBehavior<View>? = null

    private var cancelable = true
    private var onBackPressedListener: () -> Boolean = {
        false
    }

    constructor(context: Context): this(context, 0)

    /**
     * The context must be an Activity, because its window manager is read for the screen size.
     */
    constructor(context: Context, theme: Int): super(context, theme) {
        val metrics = DisplayMetrics()

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        (context as Activity).windowManager.apply {
            defaultDisplay.getMetrics(metrics)
        }

        // For example, a 2000 px tall screen gives 1400 px, which is used unless the
        // bottom_sheet_height dimension is larger.
        height = max(
            (metrics.heightPixels * 0.7f).toInt(),
            context.resources.getDimensionPixelSize(R.dimen.bottom_sheet_height)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.run {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            }
        }
    }

    override fun setContentView(layout: Int) {
        val view = layoutInflater.inflate(layout, null, false)
        setContentView(view)
    }

    override fun setContentView(view: View) {
        setContentView(view, null)
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams?) {
        super.setContentView(
            view,
            params ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        )

        view.fitsSystemWindows = true

        // This is looked up only after super.setContentView, because the sheet container exists
        // only once content is set.
        behavior = BottomSheetBehavior.from(findViewById(R.id.design_bottom_sheet))
        behavior?.peekHeight = height

        setupCover(findViewById(R.id.touch_outside))
        // This resets the dialog to cancelable on every content change, so setCancelable(false)
        // must be called after setContentView.
        setCancelable(true)
    }

    private fun setupCover(view: View?) {
        view?.isFocusable = false
        view?.setOnClickListener {
            if (cancelable && isShowing) {
                cancel()
            }
        }
    }

    override fun setCancelable(cancelable: Boolean) {
        this.cancelable = cancelable
        super.setCancelable(cancelable)

        findViewById<View>(R.id.dialog_button_close)?.run {
            visibility = if (cancelable) View.VISIBLE else View.GONE
            // The close button dismisses rather than cancels, so cancel listeners are not called.
            setOnClickListener {
                dismiss()
            }
        }
        behavior?.isHideable = cancelable
    }

    override fun onBackPressed() {
        // The listener returns true to consume the back press; otherwise the default handling
        // runs.
        if (!onBackPressedListener.invoke()) {
            super.onBackPressed()
        }
    }

    fun setOnBackPressedListener(listener: (() -> Boolean)?) {
        this.onBackPressedListener = listener ?: {
            false
        }
    }
}
