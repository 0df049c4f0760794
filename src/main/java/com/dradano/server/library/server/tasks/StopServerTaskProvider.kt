/*
 * A background task that stops the app's server when it runs.
 */
package com.dradano.server.library.server.tasks

import com.dradano.server.library.server.ServerControl

class StopServerTaskProvider : ServerTaskProvider() {
    override fun run(serverControl: ServerControl<*>) = serverControl.stop()
}
