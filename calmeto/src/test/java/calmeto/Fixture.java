package calmeto;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import stubs.Launcher;

/**
 * An FtpServer on a free loopback port with its home folder, local folders to send from and to
 * deposit into, and settings files started as the headless program starts them.
 */
public abstract class Fixture {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    File home;
    File local;
    File down;
    int ftpsPort;
    FtpServer ftps;
    final List<RecordingUI> uis = new ArrayList<RecordingUI>();

    @Before
    public void startFtps() throws Exception {
        home = temp.newFolder("home");
        local = temp.newFolder("up");
        down = temp.newFolder("down");
        ftpsPort = freePort();
        ftps = Launcher.startFtps(ftpsPort, home, "alice", "secret");
    }

    @After
    public void stopAll() throws Exception {
        for (RecordingUI ui : uis) {
            ui.end();
        }
        ftps.stop();
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * The connections the FTPS server holds open.
     */
    int connections() {
        return ((DefaultFtpServer) ftps).getServerContext().getFtpStatistics().getCurrentConnectionNumber();
    }

    /**
     * The FTPS server's address and account, one-second rounds, then the given lines, which win.
     */
    String settings(String... lines) {
        return "SERVER=127.0.0.1\nPORT=" + ftpsPort + "\nUSERNAME=alice\nPASSWORD=secret\nMONITOR_DELAY=1\n"
                + String.join("\n", lines) + "\n";
    }

    RecordingUI start(String... lines) throws IOException {
        return start(new RecordingUI(), lines);
    }

    RecordingUI start(RecordingUI ui, String... lines) throws IOException {
        File file = write(new File(temp.getRoot(), "settings.ini"), settings(lines));
        uis.add(ui);
        ui.init(file);
        return ui;
    }

    /**
     * A file at the root of LOCAL_PATH and one in a sub-folder, sent in the given mode (whose lines
     * win), land under REMOTE_PATH and leave LOCAL_PATH.
     */
    RecordingUI uploadsBothFiles(String mode) throws Exception {
        new File(home, "in/sub").mkdirs();
        File top = write(new File(local, "a.txt"), "top");
        File sub = write(new File(local, "sub/b.txt"), "sub");
        RecordingUI ui = start("WAITFOR=0", "LOCAL_PATH=" + local, "REMOTE_PATH=/in", mode);
        waitFor("both files moved", () -> new File(home, "in/a.txt").exists() && new File(home, "in/sub/b.txt").exists()
                && !top.exists() && !sub.exists());
        return ui;
    }

    /**
     * A tree under /out, fetched in the given mode, lands in the download folder and leaves the
     * server.
     */
    void downloadsTheTree(String mode) throws Exception {
        write(new File(home, "out/c.txt"), "c");
        write(new File(home, "out/deep/d.txt"), "d");
        start(mode, "REMOTE_DOWNLOAD_REMOTE_ROOT=/out", "REMOTE_DOWNLOAD_LOCAL_DOWNLOAD=" + down);
        waitFor("the tree fetched and removed", () -> new File(down, "c.txt").exists() && new File(down, "deep/d.txt").exists()
                && !new File(home, "out/c.txt").exists() && !new File(home, "out/deep/d.txt").exists());
    }

    static File write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
