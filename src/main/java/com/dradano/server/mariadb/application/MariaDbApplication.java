/*
 * Gives the library application a component built by the generated
 * DaggerMariaDbApplicationComponent and bound to this application.
 */
package com.dradano.server.mariadb.application;

import com.dradano.server.library.application.LibraryApplication;
import com.dradano.server.library.application.LibraryApplicationComponent;

public class MariaDbApplication extends LibraryApplication {

    @Override
    protected LibraryApplicationComponent createComponent() {
        return DaggerMariaDbApplicationComponent.builder().application(this).build();
    }

}
