/*
 * Stand-in for the package server, which is outside code: a small HTTP server on this machine
 * that serves one MariaDB server package, built from this machine's Debian MariaDB binaries
 * (packages mariadb-server-core and mariadb-client), as the app's DradanoService reads it:
 * packages.json lists the packages, packages/<file> serves a package's zip.
 */
package com.dradano.server.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PackageServer implements AutoCloseable {

    /**
     * Where each package file comes from on this machine, and where it goes in the package.
     */
    private static final String[][] FILES = {
            {"/usr/sbin/mariadbd", "sbin/mariadbd"},
            {"/usr/bin/mariadb", "bin/mariadb"},
            {"/usr/bin/mariadb-dump", "bin/mariadb-dump"},
            {"/usr/bin/mariadb-install-db", "bin/mariadb-install-db"},
            {"/usr/bin/my_print_defaults", "bin/my_print_defaults"},
            {"/usr/bin/resolveip", "bin/resolveip"},
            {"/usr/share/mysql/english", "share/mysql/english"},
            {"/usr/share/mysql/charsets", "share/mysql/charsets"},
    };
    private static final String SHARE = "/usr/share/mysql";

    private final HttpServer server;
    private final File directory;
    public final String version;
    public final String file;

    /**
     * Builds the package in directory, unless it is there from an earlier start, and serves it
     * on a free port of the loopback address.
     */
    public PackageServer(File directory) throws Exception {
        this.directory = directory;
        version = readVersion();
        file = "packages/mariadb-" + version + "-" + System.getProperty("os.arch") + ".zip";
        File zip = getFile();
        if (!zip.isFile()) {
            build(zip);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The base URL that DradanoServiceFactory's setting takes.
     */
    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public File getFile() {
        return new File(directory, file);
    }

    private static String readVersion() throws IOException, InterruptedException {
        Process process = new ProcessBuilder("/usr/sbin/mariadbd", "--version").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        // "mariadbd  Ver 10.11.19-MariaDB-0+deb12u1 for debian-linux-gnu" gives 10.11.19
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("Ver (\\d+\\.\\d+\\.\\d+)").matcher(output);
        if (!matcher.find()) {
            throw new IOException("No MariaDB version in: " + output);
        }
        return matcher.group(1);
    }

    private static void build(File zip) throws IOException {
        zip.getParentFile().mkdirs();
        File temp = new File(zip.getPath() + ".temp");
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(temp))) {
            for (String[] entry : FILES) {
                add(output, new File(entry[0]), entry[1]);
            }
            File[] scripts = new File(SHARE).listFiles((dir, name) -> name.endsWith(".sql"));
            if (scripts != null) {
                for (File script : scripts) {
                    add(output, script, "share/mysql/" + script.getName());
                }
            }
        }
        Files.move(temp.toPath(), zip.toPath());
    }

    private static void add(ZipOutputStream output, File source, String name) throws IOException {
        if (source.isDirectory()) {
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    add(output, child, name + "/" + child.getName());
                }
            }
        } else if (source.isFile()) {
            output.putNextEntry(new ZipEntry(name));
            Files.copy(source.toPath(), output);
            output.closeEntry();
        }
    }

    public static String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * The list gives the size and hash that the package had when it was built.
     */
    private String getList() throws Exception {
        File zip = getFile();
        File hash = new File(zip.getPath() + ".md5");
        if (!hash.isFile()) {
            Files.write(hash.toPath(), (zip.length() + " " + md5(zip)).getBytes(StandardCharsets.UTF_8));
        }
        String[] sizeAndHash = new String(Files.readAllBytes(hash.toPath()), StandardCharsets.UTF_8).split(" ");
        return "[{\"name\":\"MariaDB\",\"version\":\"" + version + "\",\"file\":\"" + file
                + "\",\"size\":" + sizeAndHash[0] + ",\"hash\":\"" + sizeAndHash[1] + "\"}]";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            if (path.equals("packages.json")) {
                byte[] body = getList().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body);
                }
            } else if (path.equals(file)) {
                File zip = getFile();
                exchange.sendResponseHeaders(200, zip.length());
                try (OutputStream output = exchange.getResponseBody()) {
                    Files.copy(zip.toPath(), output);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

}
