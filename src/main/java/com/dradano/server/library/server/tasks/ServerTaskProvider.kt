/*
 * Base for background tasks that each run one action on the app component's ServerControl.
 * createTask defers the call into a Completable, so nothing runs until it is subscribed, and an
 * exception from run fails the Completable.
 */
package com.dradano.server.library.server.tasks

import android.content.Context
import android.os.Bundle

import com.dradano.server.library.application.LibraryApplication
import com.dradano.server.library.server.ServerControl
import com.dradano.server.library.service.background.BackgroundServiceTaskProvider

import io.reactivex.Completable

/**
 * A server action that the background service runs on the app's ServerControl.
 */
abstract class ServerTaskProvider : BackgroundServiceTaskProvider {

    @Throws(Exception::class)
    protected abstract fun run(serverControl: ServerControl<*>)

    override fun createTask(context: Context, data: Bundle): Completable = Completable.fromAction {
        run(LibraryApplication.getComponent(context).serverControl)
    }
}
