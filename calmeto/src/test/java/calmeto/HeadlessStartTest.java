/*
 * Starts calmeto.Main in a separate JVM with headless AWT, in a folder that holds two settings
 * files, one set up to upload and one to download. The test checks that both are served from the
 * console at once.
 */
package calmeto;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class HeadlessStartTest extends Fixture {

    @Test
    public void runsEachSettingsFileOnTheConsole() throws Exception {
        File folder = temp.newFolder("run");
        new File(home, "in").mkdirs();
        write(new File(home, "out/c.txt"), "c");
        File sent = write(new File(local, "a.txt"), "a");
        write(new File(folder, "settings.ini"), settings("METHOD=FTP", "WAITFOR=0", "LOCAL_PATH=" + local, "REMOTE_PATH=/in"));
        write(new File(folder, "settings1.ini"), settings("METHOD=FTP", "REMOTE_DOWNLOAD_REMOTE_ROOT=/out",
                "REMOTE_DOWNLOAD_LOCAL_DOWNLOAD=" + down));
        // The child JVM uses the test's own java, classpath and trust store, and runs in the
        // folder holding the settings files; its output goes to console.log.
        Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-cp", System.getProperty("java.class.path"), "calmeto.Main")
                .directory(folder).redirectErrorStream(true).redirectOutput(new File(folder, "console.log")).start();
        try {
            waitFor("the upload of settings.ini", () -> new File(home, "in/a.txt").exists() && !sent.exists());
            waitFor("the download of settings1.ini", () -> new File(down, "c.txt").exists());
            // The program must still be running after both jobs, since it serves until stopped.
            assertTrue(program.isAlive());
        } finally {
            // The finally block makes sure the child process never outlives the test, even when a
            // wait times out.
            program.destroy();
        }
    }
}
