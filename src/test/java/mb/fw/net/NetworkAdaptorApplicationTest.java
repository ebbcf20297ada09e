/*
 * Starts the adaptor in a separate JVM and checks it from outside, over ports, files and HTTP.
 * start() writes conf/application.yml, packs bean.xml into a jar, seeds a stale pid file and
 * launches main() from a working folder with the settings folder first on the classpath.
 * listening() probes a port, and waitFor() polls such a probe until it holds or time runs out. The
 * first test plays the secondary's stop endpoint with a local HttpServer. The second plays the HA
 * master with a ServerSocket, opening and closing it to drive the program between standby and
 * active.
 */
package mb.fw.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Start, HA standby and secondary stop: the program started as its users start it, in a process of its own: main(), a working
 * folder two levels below the folder that gets im/pid, and a settings folder first on the classpath.
 */
class NetworkAdaptorApplicationTest {

    /**
     * Port the standby agent opens, taken from bean.xml, so the two values must change together.
     */
    static final int CMCS_PORT = 19090; // bean.xml

    @Test
    void startWritesPidAndCallsSecondaryStopUrl() throws Exception {
        // Bounded at 4 because add() throws once the queue is full, so a few stop calls at most
        // are expected.
        BlockingQueue<String> calls = new ArrayBlockingQueue<>(4);
        // Port 0 lets the OS choose a free port, which is read back through getAddress() when
        // building the stop URL below.
        HttpServer secondary = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        secondary.createContext("/stop", ex -> {
            calls.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Authorization"));
            // A length of -1 sends the 200 status with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        secondary.start();
        Path base = Paths.get("target/start-test");
        // The yml sets port 18011, but the --server.port=18014 argument is expected to win, so
        // only 18014 is awaited.
        Process process = start(base, "server:\n  port: 18011\nnetwork:\n  adaptor:\n    ha-enabled: false\n"
                + "    secondary-stop-url: http://localhost:" + secondary.getAddress().getPort() + "/stop\n", "--server.port=18014");
        try {
            assertTrue(waitFor(() -> listening(18014), 60), "spring started with the port given as an argument");
            // Expects one POST whose Authorization header uses the Basic scheme, arriving within 5
            // seconds of startup.
            assertTrue(calls.poll(5, TimeUnit.SECONDS).startsWith("POST Basic "));
            Path pid = base.resolve("im/pid/NETWORK_ADAPTOR_tmp");
            // The whole file is compared, so the 11-digit stale value written by start() must be
            // replaced entirely, leaving no trailing digits after the shorter new pid.
            assertEquals(String.valueOf(process.pid()), new String(Files.readAllBytes(pid)));
        } finally {
            // Destroying the process and waiting up to 20 seconds frees its ports before another
            // test starts a program.
            process.destroy();
            process.waitFor(20, TimeUnit.SECONDS);
            secondary.stop(0);
        }
    }

    @Test
    void standbyTakesOverAndReturnsToStandby() throws Exception {
        // Opening the master port before launch makes the program find the master answering from
        // its first check.
        ServerSocket master = new ServerSocket(18013);
        Process process = start(Paths.get("target/ha-test"), "server:\n  port: 18012\nnetwork:\n  adaptor:\n    ha-enabled: true\n"
                + "    ha-remote-ip: localhost\n    ha-remote-port: 18013\n");
        try {
            assertTrue(waitFor(() -> listening(CMCS_PORT), 60), "standby agent up while the master answers");
            // Server port 18012 must stay closed while the program is on standby.
            assertFalse(listening(18012));

            // Closing the socket makes the master stop answering, which should trigger the
            // takeover.
            master.close();
            assertTrue(waitFor(() -> listening(18012), 60), "slave started when the master stopped answering");
            assertFalse(listening(CMCS_PORT));

            // Reopening the same port makes the master answer again.
            master = new ServerSocket(18013);
            // Both conditions are polled together because the agent port and the server port may
            // switch in either order.
            assertTrue(waitFor(() -> listening(CMCS_PORT) && !listening(18012), 60), "back to standby when the master answers");
        } finally {
            // master was reassigned above, so this closes whichever socket is current.
            master.close();
            process.destroy();
            process.waitFor(20, TimeUnit.SECONDS);
        }
    }

    /**
     * Builds the program's folder layout under base and returns the running process; extra args
     * are appended after the main class name.
     */
    static Process start(Path base, String applicationYml, String... args) throws Exception {
        Path conf = Files.createDirectories(base.resolve("conf"));
        Files.write(conf.resolve("application.yml"), applicationYml.getBytes());
        // bean.xml packed in a jar, as in a packaged program
        Path beanJar = base.resolve("bean.jar");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(beanJar))) {
            jar.putNextEntry(new JarEntry("bean.xml"));
            // Reads bean.xml from target/classes, so the main resources must already be built.
            jar.write(Files.readAllBytes(Paths.get("target/classes/bean.xml")));
        }
        // base/w/a becomes the process working directory, while the pid file is checked under
        // base/im/pid.
        Path work = Files.createDirectories(base.resolve("w/a"));
        // a longer PID left by an earlier run
        Files.write(Files.createDirectories(base.resolve("im/pid")).resolve("NETWORK_ADAPTOR_tmp"), "99999999999".getBytes());
        // conf comes first so its application.yml wins over any copy in target/classes; the
        // dependency classpath is read from target/classpath.txt, trimmed to drop its trailing
        // newline.
        String classpath = conf.toAbsolutePath() + File.pathSeparator + beanJar.toAbsolutePath() + File.pathSeparator
                + Paths.get("target/classes").toAbsolutePath()
                + File.pathSeparator + new String(Files.readAllBytes(Paths.get("target/classpath.txt"))).trim();
        // Uses the java binary of the JDK running the test, with the httpcall profile active.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dspring.profiles.active=httpcall", "-cp", classpath, NetworkAdaptorApplication.class.getName()));
        command.addAll(List.of(args));
        // stderr is merged into stdout and both go to program.log under base, for reading after a
        // failed run.
        return new ProcessBuilder(command)
                .directory(work.toFile()).redirectErrorStream(true)
                .redirectOutput(base.resolve("program.log").toFile()).start();
    }

    /**
     * True only when a connect succeeds; any exception, such as a refused connection, counts as
     * not listening.
     */
    static boolean listening(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Polls every 250 ms for seconds * 4 rounds, e.g. 60 seconds gives 240 checks; returns false
     * if the condition never held.
     */
    static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 4; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(250);
        }
        return false;
    }
}
