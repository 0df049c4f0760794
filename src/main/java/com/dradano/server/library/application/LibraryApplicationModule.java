package com.dradano.server.library.application;

import com.dradano.server.library.model.log.LogRecordParser;

import dagger.BindsOptionalOf;
import dagger.Module;

/**
 * Bindings shared by every server app. A server app may bind its own LogRecordParser; without one
 * the library reads server logs in its standard format.
 */
@Module
public abstract class LibraryApplicationModule {

    @BindsOptionalOf
    abstract LogRecordParser optionalLogRecordParser();

}
