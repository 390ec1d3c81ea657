/*
 * Exercises the one-failure grace rule in the download worker: a single failed round switches
 * DEBUG on with the DEBUGONCE marker and a clean round switches both off again, while two failed
 * rounds in a row end the worker with a fatal line. Rounds are counted from the "Still Here!"
 * heartbeats that RecordingUI tallies per worker class, and failures are forced by pointing PORT
 * at a free port where nothing listens.
 */
package calmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ErrorRoundsTest extends Fixture {

    @Test
    public void aFailedRoundTurnsDebugOnUntilACleanRound() throws Exception {
        // The server needs an /out folder, so that the listing succeeds once the downloader can
        // reach it.
        new java.io.File(home, "out").mkdirs();
        final String[] atSecondRound = new String[2];
        // The heartbeat arrives at the start of a round, so seeing the downloader's second
        // heartbeat means its first round has already failed and set DEBUG.
        RecordingUI ui = new RecordingUI() {
            @Override
            public void heartbeat(String header, String message) {
                super.heartbeat(header, message);
                // The other worker also sends heartbeats while the downloader count is still 2;
                // the null check keeps the first reading, taken before a clean second round can
                // clear DEBUG.
                if (rounds(FTPSDownloader.class) == 2 && atSecondRound[0] == null) {
                    atSecondRound[0] = data.getProperty("DEBUG");
                    atSecondRound[1] = data.getProperty("DEBUGONCE");
                    // the server is reachable from the second round on
                    data.setProperty("PORT", String.valueOf(ftpsPort));
                }
            }
        };
        // PORT names a free port with nothing listening, so the first round cannot connect.
        start(ui, "METHOD=FTP", "PORT=" + freePort(), "REMOTE_DOWNLOAD_REMOTE_ROOT=/out",
                "REMOTE_DOWNLOAD_LOCAL_DOWNLOAD=" + down);
        // A third heartbeat means the second round finished cleanly, which is what removes DEBUG
        // and DEBUGONCE.
        waitFor("a third round", () -> ui.rounds(FTPSDownloader.class) >= 3);
        assertEquals("Y", atSecondRound[0]);
        assertEquals("Y", atSecondRound[1]);
        assertNull(ui.data.getProperty("DEBUG"));
        assertNull(ui.data.getProperty("DEBUGONCE"));
        // while DEBUG was on, the FTP commands and replies were logged
        assertTrue(ui.logged("TX < USER alice"));
        // The password must not appear in any logged line, even with DEBUG on.
        assertFalse(ui.logged("secret"));
        assertTrue(ui.fatals.isEmpty());
    }

    @Test
    public void twoFailedRoundsInARowEndTheWorker() throws Exception {
        // With the port never fixed, every round fails.
        RecordingUI ui = start("METHOD=FTP", "PORT=" + freePort(), "REMOTE_DOWNLOAD_REMOTE_ROOT=/out",
                "REMOTE_DOWNLOAD_LOCAL_DOWNLOAD=" + down);
        FTPSBaseClass downloader = ui.execs.get(1);
        downloader.join(20000);
        assertTrue(ui.fatals.contains("Two Errors in a row, abending process."));
        // Exactly two rounds: the second failure in a row ends the worker before a third can
        // start.
        assertEquals(2, ui.rounds(FTPSDownloader.class));
        // Only the downloader ends; the other worker keeps running.
        assertTrue(ui.execs.get(0).isAlive());
    }

    @Test
    public void aFailedRoundClosesItsConnection() throws Exception {
        // The server is reachable here, but the missing remote root makes each round fail after
        // logging in.
        RecordingUI ui = start("METHOD=FTP", "REMOTE_DOWNLOAD_REMOTE_ROOT=/missing", "REMOTE_DOWNLOAD_LOCAL_DOWNLOAD=" + down);
        ui.execs.get(1).join(20000);
        assertTrue(ui.fatals.contains("Two Errors in a row, abending process."));
        // Both failed rounds must have closed their sessions, leaving the server with no open
        // connections.
        waitFor("no connection left open", () -> connections() == 0);
    }
}
