package com.dradano.server.library.server

/**
 * The server did not come up; the message is the server's own error line.
 */
class ServerStartupException(message: String) : Exception(message)
