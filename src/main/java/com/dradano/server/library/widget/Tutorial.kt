/*
 * Runs a sequence of tap-target prompts, one per registered step, each highlighting a view with a
 * rectangular focal. Steps are queued through the chainable add calls. Then show displays the
 * first step, and each press, on or off the focal, opens the next step. When the list is done, the
 * completion callback runs.
 */
package com.dradano.server.library.widget

import android.app.Activity
import android.view.View
import com.dradano.server.library.service.Utils
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal

class Tutorial {

    private inner class Step(
        val target: View,
        val title: String,
        val description: String?,
        val onShow: (() -> Unit)?
    )

    private val list: MutableList<Step> = mutableListOf()

    /**
     * A description resource of 0 means the step has no secondary text.
     */
    fun add(target: View, title: Int, description: Int = 0, onShow: (() -> Unit)? = null): Tutorial {
        return add(target, target.context.getString(title), if (description == 0) null else target.context.getString(description), onShow)
    }

    fun add(target: View, title: String, description: String? = null, onShow: (() -> Unit)? = null): Tutorial {
        list.add(Step(target, title, description, onShow))
        return this
    }

    /**
     * The list is kept, so calling show again replays from the first step. With no steps, complete
     * runs at once.
     */
    fun show(activity: Activity, complete: Runnable?) {
        show(activity, complete, 0)
    }

    private fun show(activity: Activity, complete: Runnable?, position: Int) {
        if (position >= list.size) {
            complete?.run()
        } else {
            show(activity, list[position], object: MaterialTapTargetPrompt.PromptStateChangeListener {
                override fun onPromptStateChanged(prompt: MaterialTapTargetPrompt, state: Int) {
                    // Move on to the next step once the prompt is pressed
                    when (state) {
                        MaterialTapTargetPrompt.STATE_FOCAL_PRESSED, MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED ->
                            show(activity, complete, position + 1)
                    }
                }
            })
        }
    }

    private fun show(activity: Activity, step: Step, listener: MaterialTapTargetPrompt.PromptStateChangeListener): MaterialTapTargetPrompt? {
        return MaterialTapTargetPrompt.Builder(activity)
            .setTarget(step.target)
            .setPromptStateChangeListener(listener)
            .setPromptFocal(RectanglePromptFocal())
            .setPrimaryText(Utils.fromHtml(step.title))
            .setSecondaryText(Utils.fromHtml(if (step.description != null && step.description.isNotEmpty()) step.description else null))
            .setCaptureTouchEventOnFocal(true)
            .apply {
                // Runs while the prompt is being built, before show puts it on screen.
                step.onShow?.invoke()
            }
            .show()
    }
}
