package calmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        // Each test gets its own proxy on a free port; url is passed to the worker as a settings
        // line.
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
        // The mode argument carries two settings lines joined by a newline.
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
        // MONITOR_DELAY=0 makes the 60 rounds the test name mentions pass quickly, and /missing
        // does not exist on the server yet, so every PUT fails.
        RecordingUI ui = start("METHOD=HTTPS", url, "WAITFOR=0", "MONITOR_DELAY=0", "LOCAL_PATH=" + local,
                "REMOTE_PATH=/missing");
        waitFor("five failures", () -> ui.logged("failed, skipping " + file));
        assertTrue(file.exists());
        // Once the folder exists, a later retry of the skipped file succeeds and moves it off the
        // local disk.
        new File(home, "missing").mkdirs();
        waitFor("the file sent on a later try", () -> new File(home, "missing/a.txt").exists() && !file.exists());
    }

    @Test
    public void aListThatIsNotAListingGoesToFatal() throws Exception {
        // The wrong password makes the list request come back with a 530 reply rather than a
        // listing.
        RecordingUI ui = start("METHOD=HTTPS", url, "PASSWORD=wrong", "REMOTE_DOWNLOAD_REMOTE_ROOT=/out",
                "REMOTE_DOWNLOAD_LOCAL_DOWNLOAD=" + down);
        waitFor("fatal", () -> ui.fatals.stream().anyMatch(reply -> reply.startsWith("530")));
        // The reply text must not be treated as a file name and downloaded.
        assertFalse(new File(down, "530").exists());
    }

    @Test
    public void listsAndFetchesOnTheSameServerWhenNoneIsSet() throws Exception {
        List<String> servers = new CopyOnWriteArrayList<String>();
        // The recorder binds port 0 and stores the server= form field of every request it
        // receives.
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            servers.add(form.replaceAll(".*server=([^&]*).*", "$1"));
            // Requests with action=fulllist get a one-file listing; any other request gets a fixed
            // body.
            byte[] reply = (form.contains("action=fulllist") ? "/out/a.txt\n" : "YQ==").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        recorder.start();
        try {
            RecordingUI ui = new RecordingUI();
            uis.add(ui);
            // This file is written directly instead of through settings(), so it has no SERVER
            // line.
            ui.init(write(temp.newFile(), "METHOD=HTTPS\nURL=http://127.0.0.1:" + recorder.getAddress().getPort()
                    + "/\nREMOTE_DOWNLOAD_REMOTE_ROOT=/out\nREMOTE_DOWNLOAD_LOCAL_DOWNLOAD=" + down + "\n"));
            waitFor("the file fetched", () -> new File(down, "a.txt").exists());
            // The first two requests, the listing and the fetch, must carry the same server value.
            assertEquals(servers.get(0), servers.get(1));
        } finally {
            recorder.stop(0);
        }
    }
}
