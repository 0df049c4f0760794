/*
 * Declares a read-only CGI configuration that a server control can expose.
 */
package com.dradano.server.library.server.cgi

interface ServerControlCgi {
    @get:Throws(Exception::class)
    val cgi: Cgi?
}
