/*
 * Checks that a form value parses as an Int accepted by ServerPreferences.isValidPort, and
 * otherwise returns an error that names PORT_MIN and PORT_MAX.
 */
package com.dradano.server.library.dialog.network

import android.content.Context

import com.dradano.server.library.R
import com.dradano.server.library.form.Validator
import com.dradano.server.library.server.ServerPreferences

internal class ValidatorPort(private val serverPreferences: ServerPreferences): Validator {

    override fun getError(context: Context, value: Any?): String? {
        // A null value passes here; text that is not an integer, such as "80a", throws in toInt
        // and is caught as invalid.
        return if (value == null || try {
                    serverPreferences.isValidPort(
                            value.toString().toInt()
                    )
                } catch (e: Throwable) {
                    false
                }) null
        else context.getString(R.string.error_invalid_port, ServerPreferences.PORT_MIN, ServerPreferences.PORT_MAX)
    }

}
