/*
 * Runs plain checks under Robolectric against the application's component and its
 * ServerPreferences, with no activity on screen. Some tests start real threads or host processes
 * (sh, sleep). Their waits are bounded by latches, joins with timeouts or future results, so a
 * hang fails the test instead of stalling the run.
 */
package com.dradano.server.mariadb;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.dradano.server.library.application.LibraryApplication;
import com.dradano.server.library.dialog.network.ValidatorPort;
import com.dradano.server.library.model.InstallPackage;
import com.dradano.server.library.model.InstallPackageGroup;
import com.dradano.server.library.model.NetworkInterface;
import com.dradano.server.library.model.log.LogRecord;
import com.dradano.server.library.model.log.LogSource;
import com.dradano.server.library.model.log.backends.LogBackendTextFile;
import com.dradano.server.library.model.manager.InstallPackageManager;
import com.dradano.server.library.model.manager.Network;
import com.dradano.server.library.server.ServerControlNetwork;
import com.dradano.server.library.server.ServerNetworkFallback;
import com.dradano.server.library.server.ServerPreferences;
import com.dradano.server.library.server.ServerStreamReader;
import com.dradano.server.library.service.ErrorWithMessage;
import com.dradano.server.library.service.Utils;
import com.dradano.server.library.service.background.BackgroundServiceLauncher;
import com.dradano.server.library.widget.MessageView;
import com.dradano.server.mariadb.server.MariaDbServerLogParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the jobs rest on: log lines and the text log, dates on several threads, ports, the
 * network fallback, package checks and groups, the server output reader's end, the background
 * service's launcher and timed messages.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final ServerPreferences preferences = LibraryApplication.getComponent(application).getServerPreferences();

    @Test
    public void serverLogLinesKeepTheirTimeAndTellErrorsFromNotes() throws Exception {
        MariaDbServerLogParser parser = new MariaDbServerLogParser();
        // The id passes through unchanged and "[Note]" gives TYPE_INFO. The content keeps only the
        // part from the bracketed tag on. The hour " 9", padded by two spaces, still parses and
        // formats back as 09.
        LogRecord note = parser.parse(7, "2026-12-17  9:45:43 0 [Note] mariadbd: ready for connections.");
        assertEquals(7, note.getId());
        assertEquals(LogRecord.TYPE_INFO, note.getType());
        assertEquals("[Note] mariadbd: ready for connections.", note.getContent());
        assertEquals("2026-12-17 09:45:43", com.dradano.server.library.service.Utils.formatDate(note.getTimestamp()));
        // The "[ERROR]" tag gives TYPE_ERROR.
        assertEquals(LogRecord.TYPE_ERROR, parser.parse(8, "2026-12-17 11:45:43 0 [ERROR] Aborting").getType());
        // A line with no leading date keeps timestamp 0 and counts as info. A blank line gives no
        // record at all.
        LogRecord undated = parser.parse(9, "Version: '10.11.19-MariaDB'  socket: 'mariadb.sock'  port: 3306");
        assertEquals(0L, undated.getTimestamp());
        assertEquals(LogRecord.TYPE_INFO, undated.getType());
        assertNull(parser.parse(10, " "));
    }

    @Test
    public void theTextLogPagesUpToAnIdAndCutsAtWholeLines() throws Exception {
        // The first content holds non-ASCII characters, so byte counts and character counts differ
        // when lines are cut.
        LogSource source = new LogSource((LibraryApplication) application, preferences, LogSource.LOCATION_INTERNAL_STORAGE, false);
        LogBackendTextFile backend = new LogBackendTextFile(source);
        for (String content : Arrays.asList("Größe: 1 ÷ 2", "two", "three")) {
            assertTrue(backend.add(new LogRecord(0, 1000, LogRecord.TYPE_INFO, content)));
        }
        // All three records were added with id 0, yet the page holds ids 2 then 1. The backend
        // numbers records in order, and getList from id 2 returns that id and older ones, newest
        // first.
        LogRecord[] page = backend.getList(2L, 0, 10, false);
        assertEquals(2, page.length);
        assertEquals(2, page[0].getId());
        assertEquals(1, page[1].getId());

        String lines = new String(Files.readAllBytes(source.get().toPath()), StandardCharsets.UTF_8);
        // After clearOldByCount(1) the file must equal its old UTF-8 text minus the first whole
        // line, with the multi-byte line removed cleanly.
        backend.clearOldByCount(1);
        assertEquals(lines.substring(lines.indexOf('\n') + 1), new String(Files.readAllBytes(source.get().toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void datesWrittenAndReadOnSeveralThreadsKeepTheirValues() throws Exception {
        // Two threads each round-trip their own time, 0 and 1 500 000 000 000 ms, 20 000 times
        // through format and parseDate. Any state the two calls share across threads would show up
        // as a mismatched value.
        ExecutorService threads = Executors.newFixedThreadPool(2);
        List<Future<Boolean>> results = new ArrayList<>();
        for (long time : new long[]{0L, 1_500_000_000_000L}) {
            results.add(threads.submit(() -> {
                for (int i = 0; i < 20000; i++) {
                    if (Utils.parseDate(Utils.format(new Date(time))) != time) {
                        return false;
                    }
                }
                return true;
            }));
        }
        for (Future<Boolean> result : results) {
            assertTrue(result.get());
        }
        threads.shutdown();
    }

    @Test
    public void portsOutsideTheRangeOrNotNumbersAreRefused() {
        // Both bounds are inclusive: 1023 and 65536 are refused, 1024 and 65535 are accepted.
        assertFalse(preferences.isValidPort(1023));
        assertTrue(preferences.isValidPort(1024));
        assertTrue(preferences.isValidPort(65535));
        assertFalse(preferences.isValidPort(65536));
        ValidatorPort validator = new ValidatorPort(preferences);
        // Out-of-range numbers and text that is not a number give the same message; a valid port
        // gives null.
        assertEquals("Choose a port from 1024 to 65535", validator.getError(application, "80"));
        assertEquals("Choose a port from 1024 to 65535", validator.getError(application, "port"));
        assertNull(validator.getError(application, "3307"));
    }

    @Test
    public void aMissingInterfaceFallsBackOrRefusesTheStart() throws Exception {
        NetworkInterface loopback = new NetworkInterface("lo", "127.0.0.1", false);
        // A network stub whose only interface is loopback, so "wlan0" is missing.
        Network network = new Network() {
            @Override
            public List<NetworkInterface> getInterfaces() {
                return Collections.singletonList(loopback);
            }
        };
        ServerControlNetwork control = new ServerControlNetwork(preferences, network);
        // The result tells whether the stored interface changed: the first call is true, and
        // setting the same name again is false.
        assertTrue(control.setServerInterface("wlan0"));
        assertFalse(control.setServerInterface("wlan0"));
        assertTrue(control.setServerInterfaceFallback(new ServerNetworkFallback(loopback)));
        // With loopback as the fallback, the start address uses its IP and the port the
        // preferences hold.
        assertEquals("127.0.0.1:3306", control.getServerStartAddress().getAddress());

        // A STOP fallback makes getServerStartAddress throw ErrorWithMessage naming the missing
        // interface.
        control.setServerInterfaceFallback(new ServerNetworkFallback(ServerNetworkFallback.STOP));
        try {
            control.getServerStartAddress();
            fail();
        } catch (ErrorWithMessage e) {
            assertEquals("The network interface wlan0 is not available", e.getMessage(application));
        }
        // Once the chosen interface exists, no fallback is involved.
        assertTrue(control.setServerInterface("lo"));
        assertEquals("127.0.0.1:3306", control.getServerStartAddress().getAddress());
    }

    @Test
    public void packageFilesFailTheirCheckAndPackagesGroupByVersion() throws Exception {
        InstallPackageManager manager = LibraryApplication.getComponent(application).getInstallerPackage().getInstallPackageManager();
        File file = Files.createTempFile("package", ".zip").toFile();
        Files.write(file.toPath(), "package".getBytes());
        String otherHash = "00000000000000000000000000000000";
        InstallPackage good = new InstallPackage("MariaDB", "10.11.19", "a.zip", 7, com.dradano.server.library.service.Utils.hash(file), false);
        // The file holds 7 bytes ("package") and its own hash, so this check passes.
        manager.check(good, file);
        // One package has the right hash but size 8; the other has size 7 but another hash. Both
        // must fail with the same message, so the check compares size and hash.
        for (InstallPackage bad : Arrays.asList(
                new InstallPackage("MariaDB", "10.11.19", "a.zip", 8, good.getHash(), false),
                new InstallPackage("MariaDB", "10.11.19", "a.zip", 7, otherHash, false))) {
            try {
                manager.check(bad, file);
                fail();
            } catch (ErrorWithMessage e) {
                assertEquals("The package file a.zip failed its check", e.getMessage(application));
            }
        }

        InstallPackage old = new InstallPackage("MariaDB", "10.6.2", "b.zip", 1, "", false);
        InstallPackage newer = new InstallPackage("MariaDB", "10.11.20", "c.zip", 1, "", false);
        manager.setInstalled(good);
        // Packages are grouped by major.minor: 10.11.19 and 10.11.20 form one group, 10.6.2 the
        // other. The 10.11 group comes first even though 10.6.2 was listed first. Only the group
        // holding the installed package reports installed.
        InstallPackageGroup[] groups = manager.getGroups(new InstallPackage[]{old, good, newer});
        assertEquals(2, groups.length);
        assertEquals(new InstallPackageGroup.Version(10, 11), groups[0].getVersion());
        assertEquals(Arrays.asList(good, newer), groups[0].getList());
        assertTrue(groups[0].getInstalled());
        assertFalse(groups[1].getInstalled());
    }

    @Test
    public void theOutputReaderTellsAServerThatEndedFromOneThatWasStopped() throws Exception {
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        // A one-element array lets the handler, called on the reader's thread, write the flag the
        // test reads.
        boolean[] died = new boolean[1];
        CountDownLatch finished = new CountDownLatch(1);
        // A process that prints two lines and exits.
        Process ending = new ProcessBuilder("sh", "-c", "echo one; echo two").start();
        ServerStreamReader.ServerStreamHandler handler = new ServerStreamReader.ServerStreamHandler() {
            @Override
            public void onLine(LogRecord record) {
                lines.add(record.getContent());
            }

            @Override
            public void onFinished(boolean ended) {
                died[0] = ended;
                finished.countDown();
            }

            @Override
            public void onWait(ServerStreamReader reader) {
                // as DefaultServerStreamHandler does: an ended process ends the reading
                if (!ending.isAlive()) {
                    reader.stopAndWait();
                }
            }
        };
        File log = new File(Files.createTempDirectory("logs").toFile(), "error.log");
        // The reader is passed the parser, the handler and a log file in a temp directory.
        new ServerStreamReader(ending.getInputStream(), new MariaDbServerLogParser(), handler, log);
        // onFinished(true) means the stream ended with the process; each line reaches onLine as
        // its content and is copied raw, newline included, to error.log.
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertTrue(died[0]);
        assertEquals(Arrays.asList("one", "two"), lines);
        assertEquals("one\ntwo\n", new String(Files.readAllBytes(log.toPath())));

        CountDownLatch stopped = new CountDownLatch(1);
        // A process that prints nothing for 30 seconds, so its stream only ends when the reader is
        // stopped.
        Process running = new ProcessBuilder("sleep", "30").start();
        // Preset to true so that onFinished(false) visibly changes it.
        died[0] = true;
        ServerStreamReader reader = new ServerStreamReader(running.getInputStream(), new MariaDbServerLogParser(), new ServerStreamReader.ServerStreamHandler() {
            @Override
            public void onLine(LogRecord record) {
            }

            @Override
            public void onFinished(boolean ended) {
                died[0] = ended;
                stopped.countDown();
            }

            @Override
            public void onWait(ServerStreamReader reader) {
            }
        }, null);
        // Stopping from outside must report false, telling a stopped server from one that ended;
        // null means no log file is written.
        reader.stopAndWait();
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        assertFalse(died[0]);
        // Ends the sleep process so it does not outlive the test.
        running.destroy();
    }

    @Test
    public void anInterruptEndsAStartThatWaitsAndAStateQueryWaitsForTheStart() throws Exception {
        // Both threads are daemons so that a hang cannot keep the JVM alive; any exception is
        // collected and must not occur.
        BackgroundServiceLauncher launcher = new BackgroundServiceLauncher();
        List<Throwable> failures = Collections.synchronizedList(new ArrayList<>());
        Thread starting = new Thread(() -> {
            try {
                launcher.start(application, false);
            } catch (Throwable e) {
                failures.add(e);
            }
        });
        Thread asking = new Thread(() -> {
            try {
                launcher.getState(application);
            } catch (Throwable e) {
                failures.add(e);
            }
        });
        starting.setDaemon(true);
        asking.setDaemon(true);
        // no service answers here, so the start waits until it is interrupted
        starting.start();
        // The 500 ms pause lets the start begin waiting before the state query. The 1000 ms pause
        // lets the query wait on that start before the interrupt.
        Thread.sleep(500);
        asking.start();
        Thread.sleep(1000);
        starting.interrupt();
        starting.join(10000);
        asking.join(10000);
        // After the interrupt both threads must finish within 10 seconds each.
        assertFalse(starting.isAlive());
        assertFalse(asking.isAlive());
        assertEquals(Collections.emptyList(), failures);
    }

    @Test
    public void aTimedMessageThatIsReplacedLeavesTheNewMessageShown() throws Exception {
        MessageView view = new MessageView(application);
        // subscribe starts the 10-second timed message, and idling the main looper shows it.
        view.show("Export complete", 10000).subscribe();
        shadowOf(Looper.getMainLooper()).idle();
        view.show("Importing", true);
        // the replaced message's timer notices within 100 ms and ends
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The replaced timer must not hide the view that now shows the new message.
        assertEquals(View.VISIBLE, view.getVisibility());
    }

}
