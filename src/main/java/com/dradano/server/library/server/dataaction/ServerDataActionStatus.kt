package com.dradano.server.library.server.dataaction

/**
 * In progress, failed with error, or done when neither.
 */
class ServerDataActionStatus(val inProgress: Boolean, val error: Throwable?)
