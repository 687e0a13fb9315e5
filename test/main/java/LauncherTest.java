/*
 * Runs each test against the launcher in a child JVM: the launcher gets user.home and download.url
 * set, and the tests check what it leaves under .glory, in its log and in its exit code. The
 * server script, the served folder and the shared home are static and set up once for all tests.
 * The tests depend on running in order. The second test relies on what the first unpacked into
 * home and changes the served client.jar. The third deletes client.jar from the served folder. The
 * fourth uses its own in-process server.
 */
package main.java;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

// Runs the launcher as its users do, main.java.Main in its own process, against stubs/serve on a free loopback port.
// The first and the later start share one home, in this order.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LauncherTest {

    /**
     * Prefix for commands in the running JDK's bin folder, so the launcher and the jar tool run on
     * the same runtime as the tests.
     */
    private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator;
    private static Path served;
    private static Path home;
    private static String url;
    private static Process server;

    @BeforeAll
    static void startServer() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port, which is closed again at once so the server
        // script can listen on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        served = Files.createTempDirectory("served");
        home = Files.createTempDirectory("home");
        url = "http://127.0.0.1:" + port + "/";
        server = new ProcessBuilder("bash", "stubs/serve", "" + port, served.toString())
                .redirectErrorStream(true).redirectOutput(new File("target/serve.log")).start();
        // Any IOException counts as not ready yet, so tests begin only once the server answers at
        // the root URL.
        waitUntil(() -> {
            try {
                new URL(url).openStream().close();
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @Test
    @Order(1)
    void firstStartUnpacksCacheAndJdkAndTriesToStartClient() throws Exception {
        Path glory = home.resolve(".glory");
        String javaExe = glory.resolve("jdk-11/bin/java.exe").toString();
        Process launcher = launcher(home, url);
        try {
            // The failed attempt to run the unpacked java.exe shows up in the log only after
            // downloading and unpacking have finished.
            waitUntil(() -> read(home.resolve("launcher.log")).contains("Cannot run program \"" + javaExe + "\""));
        } finally {
            launcher.destroy();
        }
        assertUnpacked(served.resolve("cache.zip"), glory);
        assertUnpacked(served.resolve("jdk11.zip"), glory);
        assertArrayEquals(Files.readAllBytes(served.resolve("client.jar")), Files.readAllBytes(glory.resolve("GloryRSPS.jar")));
    }

    @Test
    @Order(2)
    void laterStartKeepsWhatIsThereUpdatesChangedClientAndLaunchesIt() throws Exception {
        Path glory = home.resolve(".glory");
        // Marking the unpacked java.exe executable lets the launcher actually start the client on
        // this run.
        assertTrue(glory.resolve("jdk-11/bin/java.exe").toFile().setExecutable(true));
        // Any rewrite of these files would reset their modification time, so finding this exact
        // value again proves the launcher kept them.
        long old = 1000000000000L;
        String[] kept = {"GloryRSPS.zip", "jdk11.zip", "GloryRSPS.jar"};
        for (String name : kept) {
            assertTrue(glory.resolve(name).toFile().setLastModified(old));
        }
        assertMaxHeapAbout1024(startClient());
        for (String name : kept) {
            assertEquals(old, glory.resolve(name).toFile().lastModified(), name);
        }

        // Adding changed.txt with jar uf changes the served jar's bytes, so the next start must
        // fetch it again.
        Files.write(home.resolve("changed.txt"), "changed".getBytes(UTF_8));
        run(JAVA + "jar", "uf", served.resolve("client.jar").toString(), "-C", home.toString(), "changed.txt");
        assertMaxHeapAbout1024(startClient());
        assertArrayEquals(Files.readAllBytes(served.resolve("client.jar")), Files.readAllBytes(glory.resolve("GloryRSPS.jar")));
    }

    @Test
    @Order(3)
    void missingClientShowsErrorDialogAndExitsWithOne() throws Exception {
        // A fresh home has nothing cached, so the launcher has to download and finds client.jar
        // missing.
        Path emptyHome = Files.createTempDirectory("home");
        Files.delete(served.resolve("client.jar"));
        Process launcher = launcher(emptyHome, url);
        try {
            // --sync blocks until a window titled exactly Error appears, and the first matching
            // window id is used.
            String dialog = run("xdotool", "search", "--sync", "--name", "^Error$").split("\n")[0];
            // Pressing Return over the dialog dismisses it, which is what lets the launcher exit.
            run("xdotool", "mousemove", "--window", dialog, "10", "10", "key", "Return");
            assertTrue(launcher.waitFor(30, TimeUnit.SECONDS));
        } finally {
            launcher.destroy();
        }
        assertEquals(1, launcher.exitValue());
        assertFalse(Files.exists(emptyHome.resolve(".glory/GloryRSPS.jar")));
        assertFalse(read(emptyHome.resolve("launcher.log")).contains("Cannot run program"));
    }

    @Test
    @Order(4)
    void cutCacheDownloadLeavesNoPartialZipToSkipNextTime() throws Exception {
        byte[] cache = Files.readAllBytes(served.resolve("cache.zip"));
        HttpServer cutting = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cutting.createContext("/", exchange -> {
            // Length 0 means a chunked body. Throwing after half the bytes aborts the exchange, so
            // the client reads a truncated stream.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(cache, 0, cache.length / 2);
            throw new IOException("connection cut");
        });
        cutting.start();
        Path emptyHome = Files.createTempDirectory("home");
        Process launcher = launcher(emptyHome, "http://127.0.0.1:" + cutting.getAddress().getPort() + "/");
        try {
            // This log text shows the launcher noticed the download was cut off.
            waitUntil(() -> read(emptyHome.resolve("launcher.log")).contains("Premature EOF"));
        } finally {
            launcher.destroy();
            cutting.stop(0);
        }
        assertFalse(Files.exists(emptyHome.resolve(".glory/GloryRSPS.zip")));
    }

    private static Process launcher(Path userHome, String downloadUrl) throws IOException {
        // Output and errors go to launcher.log inside the given home, which is where the tests
        // look.
        return new ProcessBuilder(JAVA + "java", "-Duser.home=" + userHome, "-Ddownload.url=" + downloadUrl,
                "-cp", System.getProperty("java.class.path"), Main.class.getName())
                .redirectErrorStream(true).redirectOutput(userHome.resolve("launcher.log").toFile()).start();
    }

    // Starts the launcher, which exits with 1 once it has started the client, and returns the client's log.
    private static String startClient() throws Exception {
        Path log = home.resolve(".glory/client.log");
        // Removing the old log makes the wait below see only this start's line.
        Files.deleteIfExists(log);
        Process launcher = launcher(home, url);
        assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, launcher.exitValue());
        // The client can still be writing after the launcher exits, and a trailing newline marks
        // its line as complete.
        waitUntil(() -> read(log).endsWith("\n"));
        return read(log);
    }

    private static void assertMaxHeapAbout1024(String clientLog) {
        Matcher heap = Pattern.compile("max heap (\\d+) MB").matcher(clientLog);
        assertTrue(heap.find(), clientLog);
        int megabytes = Integer.parseInt(heap.group(1));
        // The client reports its max heap in whole MB. Values from 901 to 1024 pass, for example
        // 989, while 512 or 2048 fail.
        assertTrue(megabytes > 900 && megabytes <= 1024, clientLog);
    }

    private static void assertUnpacked(Path zip, Path into) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            // Each file entry must match the file at the same relative path under into. Directory
            // entries are skipped, and extra files under into are not checked.
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                if (!entry.isDirectory()) {
                    byte[] expected = ByteStreams.toByteArray(zipFile.getInputStream(entry));
                    assertArrayEquals(expected, Files.readAllBytes(into.resolve(entry.getName())), entry.getName());
                }
            }
        }
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroy();
            fail("timed out: " + String.join(" ", command));
        }
        assertEquals(0, process.exitValue(), String.join(" ", command));
        return new String(ByteStreams.toByteArray(process.getInputStream()), UTF_8);
    }

    private static String read(Path file) throws IOException {
        // A file that does not exist yet reads as empty, so polling conditions stay false until it
        // appears.
        return Files.exists(file) ? new String(Files.readAllBytes(file), UTF_8) : "";
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        // Checks every 200 ms for up to 60 seconds. The condition is tested before the deadline,
        // and exceptions from it fail the test.
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(200);
        }
    }
}
