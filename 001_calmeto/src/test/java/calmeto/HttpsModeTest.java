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
        uploadsBothFiles("METHOD=HTTPS\n" + url);
    }

    @Test
    public void uploadsFromALocalPathEndingInASeparator() throws Exception {
        uploadsBothFiles("METHOD=HTTPS\n" + url + "\nLOCAL_PATH=" + local + File.separator);
    }

    @Test
    public void downloadsThroughTheProxy() throws Exception {
        downloadsTheTree("METHOD=HTTPS\n" + url);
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
