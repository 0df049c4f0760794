/*
 * Stops, then starts the server, so a stopped server also ends up started.
 */
package com.dradano.server.library.server.tasks

import com.dradano.server.library.server.ServerControl

open class RestartServerTaskProvider : ServerTaskProvider() {
    override fun run(serverControl: ServerControl<*>) {
        serverControl.stop()
        serverControl.start()
    }
}
