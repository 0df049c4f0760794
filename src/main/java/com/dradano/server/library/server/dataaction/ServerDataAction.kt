package com.dradano.server.library.server.dataaction

import com.dradano.server.library.form.Form

/**
 * An operation on the server's data, set up by a form and run by ServerControl.requestDataAction.
 */
interface ServerDataAction {

    companion object {
        const val STATE_ANY = 0
        const val STATE_STOPPED = 1
        const val STATE_RUNNING = 2
    }

    fun availableInCurrentBuild(): Boolean

    /**
     * One of STATE_ANY, STATE_STOPPED and STATE_RUNNING.
     */
    fun getRequiredServerState(): Int

    @Throws(Throwable::class)
    fun execute(parameters: ServerDataActionParameters?)

    /**
     * Adds the action's fields to the form.
     */
    fun setup(form: Form?)
}
