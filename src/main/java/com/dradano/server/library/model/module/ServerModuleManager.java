package com.dradano.server.library.model.module;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The component hands it to apps whose server loads modules; the MariaDB server has none.
 */
@Singleton
public class ServerModuleManager {

    @Inject
    public ServerModuleManager() {
    }

}
