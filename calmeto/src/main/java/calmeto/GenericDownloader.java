/*
 * Runs a download worker's polling loop, calling checkForFiles once per round until the user
 * interface asks it to stop. Subclasses supply checkForFiles; the version here throws. After one
 * failed round the loop turns on debug logging for the retry, and a second failure in a row ends
 * the worker.
 */
package calmeto;

import java.util.Properties;

public class GenericDownloader extends FTPSBaseClass {

    public GenericDownloader(Properties settings, UserInterface ui) {
        super(settings, ui);
    }

    @Override
    public void run() {
        try {
            Exception oneException = null;
            // Waits in half-second steps until the interface allows a start. It then takes the
            // interface's current settings, which replace those given to the constructor.
            while (!ui.canStart()) {
                sleep(500);
            }
            ui.log("Starting " + this.getClass().getName() + " Downloading");
            settings = ui.getCurrentSettings();
            while (!ui.shouldStop()) {
                ui.heartbeat(this.getClass().getName(), "Still Here!");
                try {
                    checkForFiles();
                    // The MONITOR_DELAY wait (default 60 seconds) is slept in one-second steps, so
                    // a stop request cuts it short. After a stop the loop keeps counting but skips
                    // the sleeps.
                    for (int i = 0; i < Long.parseLong(settings.getProperty("MONITOR_DELAY", "60")); i++) {
                        if (!ui.shouldStop()) {
                            Thread.sleep(1000);
                        }
                    }
                    if (oneException != null) {
                        ui.log("previous error not encountered, restarting. ");
                        oneException = null;
                        // turn off debugging that was only enabled because of the error
                        if (settings.getProperty("DEBUGONCE") != null) {
                            settings.remove("DEBUG");
                            settings.remove("DEBUGONCE");
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A failed round skips the delay and retries at once. DEBUGONCE records that
                    // DEBUG was switched on here, so the next success removes both; DEBUG set by
                    // the user stays.
                    if (oneException == null) {
                        oneException = ex;
                        if (settings.getProperty("DEBUG") == null) {
                            settings.setProperty("DEBUGONCE", "Y");
                            settings.setProperty("DEBUG", "Y");
                        }
                    } else {
                        // A second failure in a row reaches the outer catch, which reports it and
                        // ends the worker.
                        throw ex;
                    }
                }
            }
        } catch (Exception ex) {
            ui.log(ex.getMessage());
            ui.fatal(ex);
            ui.fatal("Two Errors in a row, abending process.");
        }
        ui.log(this.getClass().getName() + " Gracefully Ended.");
        ui.heartbeat(this.getClass().getName(), "Ended");
    }

    public void checkForFiles() throws Exception {
        throw new IllegalArgumentException("Not Implemented");
    }
}
