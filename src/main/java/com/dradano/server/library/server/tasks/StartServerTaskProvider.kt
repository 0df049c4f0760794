/*
 * A background task that starts the app's server when it runs.
 */
package com.dradano.server.library.server.tasks

import com.dradano.server.library.server.ServerControl

class StartServerTaskProvider : ServerTaskProvider() {
    override fun run(serverControl: ServerControl<*>) = serverControl.start()
}
