package calmeto;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.NeoServiceStandIn;

public class NeoModeTest extends Fixture {

    HttpServer service;
    String url;

    @Before
    public void startService() throws Exception {
        int port = freePort();
        service = NeoServiceStandIn.start(port, home, "alice", "secret");
        url = "URL=http://127.0.0.1:" + port + "/";
    }

    @After
    public void stopService() {
        service.stop(0);
    }

    @Test
    public void uploadsToTheService() throws Exception {
        uploadsBothFiles("METHOD=NEO\n" + url);
    }

    @Test
    public void downloadsASubFolderFromTheService() throws Exception {
        downloadsTheTree("METHOD=NEO\n" + url);
    }

    @Test
    public void aReplyOtherThanWroteKeepsTheFile() throws Exception {
        File file = write(new File(local, "a.txt"), "a");
        // a folder where the file should go makes the service answer with its failure
        new File(home, "in/a.txt").mkdirs();
        RecordingUI ui = start("METHOD=NEO", url, "WAITFOR=0", "LOCAL_PATH=" + local, "REMOTE_PATH=/in");
        // The log line starting with "Failed:" shows the send was not accepted.
        waitFor("a failed send", () -> ui.logged("Failed:"));
        assertTrue(file.exists());
    }
}
