package com.dradano.server.library.server.tasks

import com.dradano.server.library.server.ServerControl

/**
 * A stopped server stays stopped; its status is sent.
 */
class RestartIfRunningServerTaskProvider : RestartServerTaskProvider() {
    override fun run(serverControl: ServerControl<*>) {
        if (serverControl.isRunning()) {
            super.run(serverControl)
        } else {
            serverControl.status()
        }
    }
}
