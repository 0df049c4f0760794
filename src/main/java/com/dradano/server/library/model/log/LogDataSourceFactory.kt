package com.dradano.server.library.model.log

import androidx.paging.DataSource

/**
 * Creates the data source of a paged log list; each create gives a new source.
 */
abstract class LogDataSourceFactory : DataSource.Factory<Long, LogRecord>()
