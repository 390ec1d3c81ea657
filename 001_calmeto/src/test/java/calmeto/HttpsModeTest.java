package calmeto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.FtpProxyStandIn;

public class HttpsModeTest extends Fixture {

    HttpServer proxy;
    String url;

    @Before
    public void startProxy() throws Exception {
        int port = freePort();
        proxy = FtpProxyStandIn.start(port);
        url = "URL=http://127.0.0.1:" + port + "/ftp_proxy.php";
    }

    @After
    public void stopProxy() {
        proxy.stop(0);
    }

    @Test
    public void uploadsThroughTheProxy() throws Exception {
        new File(home, "in/sub").mkdirs();
        File top = write(new File(local, "a.txt"), "top");
        File sub = write(new File(local, "sub/b.txt"), "sub");
        start("METHOD=HTTPS", url, "WAITFOR=0", "LOCAL_PATH=" + local, "REMOTE_PATH=/in");
        waitFor("both files moved", () -> new File(home, "in/a.txt").exists() && new File(home, "in/sub/b.txt").exists()
                && !top.exists() && !sub.exists());
    }

    @Test
    public void downloadsThroughTheProxy() throws Exception {
        write(new File(home, "out/c.txt"), "c");
        write(new File(home, "out/deep/d.txt"), "d");
        start("METHOD=HTTPS", url, "REMOTE_DOWNLOAD_REMOTE_ROOT=/out", "REMOTE_DOWNLOAD_LOCAL_DOWNLOAD=" + down);
        waitFor("the tree fetched and removed", () -> new File(down, "c.txt").exists() && new File(down, "deep/d.txt").exists()
                && !new File(home, "out/c.txt").exists() && !new File(home, "out/deep/d.txt").exists());
    }

    @Test
    public void aFailedPutKeepsTheFileAndASkippedFileIsTriedAgainAfter60Rounds() throws Exception {
        File file = write(new File(local, "a.txt"), "a");
        RecordingUI ui = start("METHOD=HTTPS", url, "WAITFOR=0", "MONITOR_DELAY=0", "LOCAL_PATH=" + local,
                "REMOTE_PATH=/missing");
        waitFor("five failures", () -> ui.logged("failed, skipping " + file));
        assertTrue(file.exists());
        new File(home, "missing").mkdirs();
        waitFor("the file sent on a later try", () -> new File(home, "missing/a.txt").exists() && !file.exists());
    }

    @Test
    public void aListThatIsNotAListingGoesToFatal() throws Exception {
        RecordingUI ui = start("METHOD=HTTPS", url, "PASSWORD=wrong", "REMOTE_DOWNLOAD_REMOTE_ROOT=/out",
                "REMOTE_DOWNLOAD_LOCAL_DOWNLOAD=" + down);
        waitFor("fatal", () -> ui.fatals.stream().anyMatch(reply -> reply.startsWith("530")));
        assertFalse(new File(down, "530").exists());
    }
}
