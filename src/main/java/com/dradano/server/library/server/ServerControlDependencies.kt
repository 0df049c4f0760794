/*
 * Collects the services a ServerControl uses, injected as one object so that subclasses take a
 * single constructor argument. The two named data action providers are gathered into dataActions
 * by their names.
 */
package com.dradano.server.library.server

import com.dradano.server.library.application.LibraryApplication
import com.dradano.server.library.model.log.Log
import com.dradano.server.library.model.log.LogRecordParser
import com.dradano.server.library.model.manager.InstallPackageManager
import com.dradano.server.library.server.dataaction.ServerDataAction
import com.dradano.server.library.service.background.BackgroundServiceNotificationManager

import javax.inject.Inject
import javax.inject.Named
import javax.inject.Provider

/**
 * What every ServerControl needs, in one constructor argument.
 */
class ServerControlDependencies @Inject constructor(
        val application: LibraryApplication,
        val preferences: ServerPreferences,
        val network: ServerControlNetwork,
        val log: Log,
        val notificationManager: BackgroundServiceNotificationManager,
        val installPackageManager: InstallPackageManager,
        val installerDataDirectory: InstallerDataDirectory,
        val logParser: LogRecordParser,
        @Named("dataActionExport") dataActionExport: Provider<ServerDataAction>,
        @Named("dataActionImport") dataActionImport: Provider<ServerDataAction>
) {
    /**
     * The keys match the injection names and are the ids hasDataAction and getDataAction look up;
     * an action is obtained only when its Provider is called.
     */
    val dataActions: Map<String, Provider<ServerDataAction>> = mapOf(
            "dataActionExport" to dataActionExport,
            "dataActionImport" to dataActionImport
    )
}
