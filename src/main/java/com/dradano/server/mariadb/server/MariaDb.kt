/*
 * Controls a MariaDB server run as a child process of the app. initializeDataDirectory writes a
 * default config if one is missing and runs mariadb-install-db. startServer launches mariadbd,
 * feeds its merged output to a ServerStreamReader whose StartupHandler watches for the ready
 * message or an error record, and polls until the server starts, exits or times out. stopServer
 * stops the reader and then the process. getClientCommand builds client commands aimed at the host
 * and port recorded in the running Server.
 */
package com.dradano.server.mariadb.server

import android.content.Context

import com.dradano.server.library.model.NetworkInterface
import com.dradano.server.library.model.log.LogRecord
import com.dradano.server.library.server.DefaultServerStreamHandler
import com.dradano.server.library.server.ServerControl
import com.dradano.server.library.server.ServerControlDependencies
import com.dradano.server.library.server.ServerStartupException
import com.dradano.server.library.server.ServerStreamReader
import com.dradano.server.library.service.ErrorWithMessage
import com.dradano.server.mariadb.R

import java.io.File
import java.util.concurrent.TimeUnit

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Runs the installed package's mariadbd with root/my.cnf, its data in root/data and its error log
 * in the log directory.
 */
@Singleton
class MariaDb @Inject constructor(dependencies: ServerControlDependencies) : ServerControl<MariaDb.Server>(dependencies) {

    companion object {
        /**
         * START_TIMEOUT is in milliseconds and bounds the startup poll. STOP_TIMEOUT is in seconds
         * and bounds the graceful wait before a forced kill.
         */
        private const val START_TIMEOUT = 120_000L
        private const val STOP_TIMEOUT = 60L
    }

    /**
     * A running server, which its clients reach over TCP at host and port.
     */
    class Server internal constructor(
            internal val process: Process,
            internal val reader: ServerStreamReader,
            val host: String,
            val port: Int
    )

    /**
     * Any ERROR record during startup aborts it by throwing. Otherwise the server counts as
     * started at the first record whose text contains "ready for connections".
     */
    private inner class StartupHandler(process: Process) : DefaultServerStreamHandler(this@MariaDb, process, false) {
        override fun isStarted(record: LogRecord): Boolean {
            if (record.type == LogRecord.TYPE_ERROR) {
                throw ServerStartupException(record.content)
            }
            return record.content.contains("ready for connections")
        }
    }

    /**
     * Resolves a path inside the install directory. It fails with the no-package message if the
     * file is missing or not executable, since canExecute is false for a missing file.
     */
    private fun binary(path: String) = File(installDirectory, path).also {
        if (!it.canExecute()) throw ErrorWithMessage(R.string.error_no_package_installed)
    }

    private fun dataDirectory(root: File) = File(root, "data")

    /**
     * mariadbd refuses to run as root unless told to.
     */
    private val userArguments: List<String>
        get() = if (System.getProperty("user.name") == "root") listOf("--user=root") else listOf()

    /**
     * The data directory counts as initialized once data/mysql exists as a directory.
     */
    override fun isDataDirectoryInitialized(root: File) = File(dataDirectory(root), "mysql").isDirectory

    /**
     * Writes root/my.cnf when it is missing and creates the system tables in root/data.
     */
    @Throws(Exception::class)
    fun initializeDataDirectory(context: Context, root: File) {
        val installDb = binary("bin/mariadb-install-db")
        val config = File(root, "my.cnf")
        // An existing my.cnf is kept as it is; only a missing one gets the default text.
        if (!config.isFile) {
            root.mkdirs()
            config.writeText(context.getString(R.string.mariadb_config_default))
        }
        val process = ProcessBuilder(listOf(
                installDb.path,
                "--defaults-file=${config.path}",
                "--basedir=${installDirectory.path}",
                "--datadir=${dataDirectory(root).path}",
                "--auth-root-authentication-method=normal",
                "--skip-test-db"
        ) + userArguments).redirectErrorStream(true).start()
        // Output is read to its end before waitFor. stdout and stderr are merged, so reading this
        // one stream keeps the child from blocking on a full pipe.
        val output = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) {
            // Only the last five non-blank output lines go into the message; a 40-line failure
            // log, for example, yields its final 5.
            throw Exception(output.lines().filter { it.isNotBlank() }.takeLast(5).joinToString("\n"))
        }
    }

    override fun startServer(address: NetworkInterface.ServerStartAddress, root: File): Server {
        val binary = binary("sbin/mariadbd")
        val process = ProcessBuilder(listOf(
                binary.path,
                "--defaults-file=${File(root, "my.cnf").path}",
                "--basedir=${installDirectory.path}",
                "--datadir=${dataDirectory(root).path}",
                "--lc-messages-dir=${File(installDirectory, "share/mysql").path}",
                "--bind-address=${address.networkInterface.address}",
                "--port=${address.port}",
                // relative to the data directory: an absolute path may pass the socket's length limit
                "--socket=mariadb.sock",
                "--pid-file=${File(dependencies.application.filesDir, "mariadb.pid").path}"
        ) + userArguments).redirectErrorStream(true).start()
        val handler = StartupHandler(process)
        // Output lines are parsed with the injected log parser and passed to the handler. The file
        // argument is error.log in the configured log directory, or null when none is set.
        val reader = ServerStreamReader(
                process.inputStream,
                dependencies.logParser,
                handler,
                dependencies.preferences.getLogDirectory(root)?.let { File(it, "error.log") }
        )
        // An all-interfaces bind has no single address to connect to, so clients use loopback; a
        // specific bind address is used as is.
        val host = address.networkInterface.address.takeUnless { it == NetworkInterface.ALL.address } ?: "127.0.0.1"
        val server = Server(process, reader, host, address.port)
        val end = System.currentTimeMillis() + START_TIMEOUT
        // Polls every 50 ms and stops once the server has started, the process has exited, or 120
        // s have passed.
        while (!handler.started && process.isAlive && System.currentTimeMillis() < end) {
            Thread.sleep(50)
        }
        // The process is stopped before any error is raised. If throwStartupError returns without
        // throwing, the generic server-exited message is thrown.
        if (!handler.started) {
            stopServer(server)
            handler.throwStartupError()
            throw ServerStartupException(dependencies.application.getString(R.string.error_server_exited))
        }
        return server
    }

    override fun stopServer(server: Server) {
        // The reader is stopped first, then destroy asks the process to end. After 60 s without
        // exit it is killed forcibly and waited for without a limit.
        server.reader.stopAndWait()
        server.process.destroy()
        if (!server.process.waitFor(STOP_TIMEOUT, TimeUnit.SECONDS)) {
            server.process.destroyForcibly().waitFor()
        }
    }

    override fun isRunning(server: Server) = server.process.isAlive

    /**
     * The command of one of the package's client programs, connected to the running server.
     */
    @Throws(ErrorWithMessage::class)
    fun getClientCommand(program: String): List<String> {
        // currentServer is null while no server runs, and that becomes the error_server_must_run
        // message.
        val server = currentServer ?: throw ErrorWithMessage(R.string.error_server_must_run)
        // --no-defaults keeps the client from reading option files, so only these arguments apply.
        // TCP with the recorded host and port reaches the server whether it listens on loopback or
        // on a specific address.
        return listOf(binary("bin/$program").path, "--no-defaults", "--protocol=TCP", "--host=${server.host}",
                "--port=${server.port}", "--user=root")
    }
}
