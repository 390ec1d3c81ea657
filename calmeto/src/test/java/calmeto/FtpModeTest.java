/*
 * Runs the FTP method against the in-process FtpServer. Uploads wait out the WAITFOR countdown and
 * leave LOCAL_PATH empty. Downloads pass over PMP and DBF files and fetch again after a cut
 * transfer. The extension filter and timestamp renaming are also checked, as is a write refusal
 * that keeps the local file.
 */
package calmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.Test;

public class FtpModeTest extends Fixture {

    @Test
    public void uploadsIntoRemotePathOnceFilesStayUnchanged() throws Exception {
        new File(home, "in/sub").mkdirs();
        File top = write(new File(local, "a.txt"), "top");
        File sub = write(new File(local, "sub/b.txt"), "sub");
        // DEBUG=Y is set so that the settings and FTP commands are logged for the checks at the
        // end.
        RecordingUI ui = start("METHOD=FTP", "LOCAL_PATH=" + local, "REMOTE_PATH=/in", "DEBUG=Y");
        File sent = new File(home, "in/a.txt");
        waitFor("a.txt moved to the server", () -> sent.exists() && !top.exists());
        // WAITFOR is 2 by default: queued in round 1, counted down in rounds 2 and 3, sent in 4
        assertTrue(ui.rounds(CalmeTo.class) >= 4);
        waitFor("sub/b.txt moved to the server", () -> new File(home, "in/sub/b.txt").exists() && !sub.exists());
        assertEquals("top", new String(Files.readAllBytes(sent.toPath())));
        waitFor("no connection left open", () -> connections() == 0);
        // DEBUG logs the settings and the FTP commands, but not the password
        assertTrue(ui.logged("Settings ") && ui.logged("TX < USER alice"));
        assertFalse(ui.logged("secret"));
    }

    @Test
    public void uploadsFromALocalPathEndingInASeparator() throws Exception {
        // The mode text holds two lines, and this later LOCAL_PATH, ending in a separator,
        // overrides the plain one uploadsBothFiles writes, because Properties keeps the last value
        // loaded for a key.
        uploadsBothFiles("METHOD=FTP\nLOCAL_PATH=" + local + File.separator);
    }

    @Test
    public void downloadsTheTreeAndLeavesPmpAndDbfFiles() throws Exception {
        // These two files share /out with the tree but should stay on the server and never reach
        // the download folder; the .DBF extension is uppercase.
        write(new File(home, "out/PMP1.txt"), "p");
        write(new File(home, "out/t.DBF"), "x");
        downloadsTheTree("METHOD=FTP");
        assertTrue(new File(home, "out/PMP1.txt").exists());
        assertTrue(new File(home, "out/t.DBF").exists());
        assertFalse(new File(down, "PMP1.txt").exists());
        assertFalse(new File(down, "t.DBF").exists());
        waitFor("no connection left open", () -> connections() == 0);
    }

    @Test
    public void aDownloadCutOffMidwayIsFetchedAgain() throws Exception {
        ((DefaultFtpServer) ftps).getFtplets().put("cut", new DefaultFtplet() {
            // False only for the first download start, which is answered with DISCONNECT; each
            // later one goes through.
            boolean cut = false;

            @Override
            public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) {
                // the first download loses its connection
                FtpletResult answer = cut ? FtpletResult.DEFAULT : FtpletResult.DISCONNECT;
                cut = true;
                return answer;
            }
        });
        // downloadsTheTree only passes if the cut file is fetched on a later try and then removed
        // from the server.
        downloadsTheTree("METHOD=FTP");
        assertEquals("c", new String(Files.readAllBytes(new File(down, "c.txt").toPath())));
        assertEquals("d", new String(Files.readAllBytes(new File(down, "deep/d.txt").toPath())));
    }

    @Test
    public void sendsOnlyListedExtensionsRenamedToTimestamp() throws Exception {
        new File(home, "in").mkdirs();
        // Report.CSV passes the filter because the worker lowercases the extension before
        // comparing it with "csv".
        File report = write(new File(local, "Report.CSV"), "csv");
        File notes = write(new File(local, "notes.txt"), "txt");
        RecordingUI ui = start("METHOD=FTP", "LOCAL_PATH=" + local, "REMOTE_PATH=/in", "WAITFOR=0",
                "UPLOAD_ONLY_THESE_EXT=csv", "RENAME_TO_TIMESTAMP=Y");
        waitFor("the report sent", () -> new File(home, "in").list().length == 1);
        // The sent name is lowercased and gains a run of digits before the extension, for example
        // report.123.csv.
        assertTrue(new File(home, "in").list()[0].matches("report\\.\\d+\\.csv"));
        // Two more rounds give notes.txt time to be sent if the filter failed, so the counts below
        // show it really was held back.
        waitFor("two more rounds", () -> ui.rounds(CalmeTo.class) >= 4);
        assertFalse(report.exists());
        assertTrue(notes.exists());
        assertEquals(1, new File(home, "in").list().length);
        assertEquals(1, local.list().length);
    }

    @Test
    public void aRenamedFileThatFailsToSendKeepsItsNameAndIsSkippedAfterFiveTries() throws Exception {
        new File(home, "in").mkdirs();
        // the account may no longer write
        BaseUser readOnly = new BaseUser();
        readOnly.setName("alice");
        readOnly.setPassword("secret");
        readOnly.setHomeDirectory(home.getAbsolutePath());
        ((DefaultFtpServer) ftps).getUserManager().save(readOnly);
        File file = write(new File(local, "a.txt"), "a");
        // MONITOR_DELAY=0 runs the rounds back to back, so five failed tries come quickly.
        RecordingUI ui = start("METHOD=FTP", "LOCAL_PATH=" + local, "REMOTE_PATH=/in", "WAITFOR=0", "MONITOR_DELAY=0",
                "RENAME_TO_TIMESTAMP=Y");
        waitFor("five failures", () -> ui.logged("failed, skipping " + file));
        // The file is still there under its own name, with no renamed copy beside it.
        assertTrue(file.exists());
        assertEquals(1, local.list().length);
    }
}
