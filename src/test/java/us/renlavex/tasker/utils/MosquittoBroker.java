/*
 * Starts a private MQTT broker process for tests. It picks a free loopback port and writes a
 * config into a fresh temp directory: either anonymous access, or one user from a password file
 * made by mosquitto_passwd. It then launches mosquitto with its combined output sent to a log file
 * in that directory, and blocks until the port accepts TCP connections. The directory is shared by
 * the constructor, log() and stop(), and stop() must come last because it deletes the log.
 */
package us.renlavex.tasker.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** Runs Debian's mosquitto on 127.0.0.1 with a free port and its own config file, for the tests. */
public class MosquittoBroker {
    public final int port;
    private final File dir;
    private final Process process;

    /** user and password null: anonymous access; otherwise only that user, from a password file. */
    public MosquittoBroker(String user, String password) throws Exception {
        dir = Files.createTempDirectory("mosquitto").toFile();
        // mosquitto started as root reads the password file as its own user
        dir.setReadable(true, false);
        dir.setExecutable(true, false);
        // Port 0 asks the OS for any free port; the socket is closed again before the broker binds
        // that port.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        StringBuilder conf = new StringBuilder();
        conf.append("listener ").append(port).append(" 127.0.0.1\n");
        conf.append("persistence false\n");
        if (user == null) {
            conf.append("allow_anonymous true\n");
        } else {
            File passwd = new File(dir, "passwd");
            // -c creates the file anew and -b takes the password from the command line; a nonzero
            // exit makes run throw.
            run("mosquitto_passwd", "-b", "-c", passwd.getPath(), user, password);
            passwd.setReadable(true, false);
            conf.append("allow_anonymous false\n");
            conf.append("password_file ").append(passwd.getPath()).append("\n");
        }
        File confFile = new File(dir, "mosquitto.conf");
        try (FileWriter w = new FileWriter(confFile)) {
            w.write(conf.toString());
        }
        process = new ProcessBuilder(mosquitto(), "-c", confFile.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
        // Polls until the listener accepts, with each connect attempt waiting at most 200 ms and a
        // 50 ms pause between tries. It gives up once the process has exited or 10 s have passed,
        // and the failure message includes the broker's log.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("mosquitto did not start: "
                            + new String(Files.readAllBytes(new File(dir, "log").toPath())));
                }
                Thread.sleep(50);
            }
        }
    }

    private static String mosquitto() {
        // Prefers the Debian install path, otherwise leaves the lookup to PATH.
        return new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
    }

    private static void run(String... command) throws Exception {
        // Stderr is merged into stdout and nothing is read; only the exit code decides success.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed");
        }
    }

    public String log() throws IOException {
        return new String(Files.readAllBytes(new File(dir, "log").toPath()));
    }

    public void stop() throws Exception {
        process.destroy();
        process.waitFor();
        // The files go first because File.delete removes a directory only when it is empty.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }
}
