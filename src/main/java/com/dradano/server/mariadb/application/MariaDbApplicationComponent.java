/*
 * Declares the singleton Dagger component for the MariaDB server application, combining its own
 * application and data modules with the shared library module while satisfying the library
 * component interface.
 */
package com.dradano.server.mariadb.application;

import com.dradano.server.library.application.LibraryApplicationComponent;
import com.dradano.server.library.application.LibraryApplicationModule;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {
        MariaDbApplicationModule.class,
        MariaDbApplicationDataModule.class,
        LibraryApplicationModule.class
})
interface MariaDbApplicationComponent extends LibraryApplicationComponent {

    @Component.Builder
    interface Builder extends LibraryApplicationComponent.Builder {

        /**
         * Narrows the inherited builder's return type so building yields this component.
         */
        MariaDbApplicationComponent build();

    }

}
