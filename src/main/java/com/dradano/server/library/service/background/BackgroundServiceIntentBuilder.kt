/*
 * Builds the reply broadcasts that the service sends back to executors and launchers. Each intent
 * carries the action id and the message id, and an optional error and data flag can be chained on.
 */
package com.dradano.server.library.service.background

import android.app.Service
import android.content.Context
import android.content.Intent

import com.dradano.server.library.service.background.BackgroundService.Field

internal class BackgroundServiceIntentBuilder(context: Context, messageId: Long, action: Int) {

    private val intent = Intent(BackgroundService.getIntentAction(context))
        .also {
            it.putExtra(Field.Action.name, action)
            it.putExtra(Field.MessageId.name, messageId)
        }
    /**
     * Copies the message id from the incoming request, so the reply passes the executor Receiver's
     * message id check.
     */
    constructor(service: Service, intent: Intent, action: Int): this(service.applicationContext,
            getMessageId(intent), action)
    fun setError(throwable: Throwable)= apply {
        intent.putExtra(Field.Error.name, throwable)
    }
    fun setData(data: Boolean) = apply {
        intent.putExtra(Field.Data.name, data)
    }
    fun build() = intent

    companion object {
        /**
         * Yields 0 when the intent has no extras or no message id.
         */
        fun getMessageId(intent: Intent) = intent.extras?.getLong(Field.MessageId.name) ?: 0L
    }
}
