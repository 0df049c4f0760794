/*
 * Immutable snapshot of log status, holding the newest record, total count, last error and an
 * enabled flag, with NULL as the empty value. Each mutate builds a new state. Changing enabled
 * keeps everything else, and setting an error drops the newest record and resets total to 0.
 * Setting newest and total clears the error. getTitleHtml appends the total to the logs title in a
 * bubble span, but only when the state is enabled and not equal to NULL.
 */
package com.dradano.server.library.model.log

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import com.dradano.server.library.R
import com.dradano.server.library.service.text.TextBubbleSpan
import org.apache.commons.lang3.ObjectUtils

class LogState private constructor(
    private val newest: LogRecord? = null,
    val total: Long = 0,
    val error: Throwable? = null,
    val enabled: Boolean = false
) {

    companion object {
        val NULL = LogState()
    }

    /**
     * Null when no newest record is held.
     */
    val newestId get() = newest?.id

    fun mutate(enabled: Boolean) = LogState(newest, total, error, enabled)

    fun mutate(error: Throwable?) = LogState(error = error, enabled = enabled)

    fun mutate(newest: LogRecord?, total: Long) = LogState(newest, total, enabled = enabled)

    fun getTitleHtml(context: Context): CharSequence {
        val standard = context.getString(R.string.settings_group_logs)
        if (NULL == this || !enabled) {
            return standard
        }
        val resources = context.resources
        val totalFormatted = total.toString()
        return SpannableString("$standard $totalFormatted").apply {
            // The span covers only the digits: a four-character title with total 12 gives length
            // 7, so the span runs from 5 to 7.
            setSpan(
                TextBubbleSpan(
                    resources.getDimensionPixelSize(R.dimen.font_size_very_small),
                    Color.WHITE,
                    Color.BLACK,
                    resources.getDimensionPixelSize(R.dimen.text_bubble_padding),
                    resources.getDimensionPixelSize(R.dimen.text_bubble_margin),
                    resources.getDimensionPixelSize(R.dimen.text_bubble_rounding).toFloat()
                ),
                length - totalFormatted.length,
                length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
    }

    /**
     * error is not compared, so states that differ only in error are equal and hash alike.
     */
    override fun equals(other: Any?): Boolean {
        // ObjectUtils.notEqual treats two nulls as equal, so states without a newest record
        // compare on total and enabled alone.
        return other is LogState && total == other.total &&
                enabled == other.enabled && !ObjectUtils.notEqual(newest, other.newest)
    }

    override fun hashCode(): Int {
        var result = newest?.hashCode() ?: 0
        result = 31 * result + total.hashCode()
        result = 31 * result + enabled.hashCode()
        return result
    }
}
