package calmeto;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class GenericUploader extends FTPSBaseClass {

    HashMap<String, Long> lastDated = new HashMap<String, Long>();
    HashMap<String, Long> lastSized = new HashMap<String, Long>();
    HashMap<String, Long> waitQueue = new HashMap<String, Long>();
    LinkedList<File> skip = new LinkedList<File>();
    LinkedList<File> skip1 = new LinkedList<File>();
    LinkedList<File> skip2 = new LinkedList<File>();
    LinkedList<File> skip3 = new LinkedList<File>();
    LinkedList<File> skip4 = new LinkedList<File>();
    List extensions = new LinkedList();

    public GenericUploader(Properties properties, UserInterface ui) {
        super(properties, ui);
    }

    public void checkForFiles() throws Exception {
        // Both paths are required; if either is unset, the pass does nothing and reports no error.
        if (settings.getProperty("REMOTE_PATH") == null || settings.getProperty("LOCAL_PATH") == null) {
            return;
        }
        new FileTraversal() {

            @Override
            public void onFile(final File f) {
                if (!f.exists()) {
                    return;
                }
                // Files already rejected for their extension are skipped without being checked
                // again.
                if (skip4.contains(f)) {
                    return;
                }

                // A name without a dot gets an empty extension, and case is ignored: "a.TXT" gives
                // "txt".
                String extension = "";
                if (f.getName().contains(".")) {
                    extension = f.getName().substring(f.getName().lastIndexOf(".") + 1).toLowerCase();
                }
                // An empty list accepts every extension.
                if (extensions.size() != 0 && !extensions.contains(extension)) {
                    if (settings.getProperty("DEBUG") != null) {
                        ui.log("Ignoring file " + f.getName() + " extension (" + extension + ") is not in " + extensions);
                    }
                    skip4.add(f);
                    return;
                }

                String filename = f.getAbsolutePath();
                // A file is only sent once its date and size have stayed unchanged for WAITFOR further passes
                if (lastDated.containsKey(filename) && lastSized.containsKey(filename) && lastDated.get(filename) == f.lastModified() && lastSized.get(filename) == f.length()) {

                    // If sendFile returns null, the entries stay at zero, so the file is tried
                    // again on every later pass while it is unchanged.
                    if (waitQueue.get(filename) == 0) {
                        File temp = sendFile(f);
                        if (temp != null) {
                            temp.delete();
                            lastDated.remove(filename);
                            lastSized.remove(filename);
                            waitQueue.remove(filename);
                        }
                    } else {
                        if (settings.getProperty("DEBUG") != null) {
                            ui.log("Still Waiting " + filename + " ," + waitQueue.get(filename));
                        }
                        // With WAITFOR=2, an unchanged file is queued on the first pass, counts
                        // down to 1 and then 0, and is sent on the fourth pass.
                        waitQueue.put(filename, waitQueue.get(filename) - 1);
                    }
                } else {
                    if (settings.getProperty("DEBUG") != null) {
                        ui.log("Added " + filename + " To queue.");
                    }
                    // Any change in size or date restarts the countdown from WAITFOR.
                    lastSized.put(filename, f.length());
                    lastDated.put(filename, f.lastModified());
                    waitQueue.put(filename, Long.parseLong(settings.getProperty("WAITFOR", "2")));
                }
            }
        }.traverse(new File(settings.getProperty("LOCAL_PATH", "C:\\asdf\\")));
    }

    @Override
    public void run() {
        try {
            Exception oneException = null;
            int counter = 0;
            while (!ui.canStart()) {
                sleep(500);
            }
            ui.log("Starting " + getClass().getName()+ "");
            settings = ui.getCurrentSettings();

            if (settings.getProperty("UPLOAD_ONLY_THESE_EXT") != null) {
                String extensionval = settings.getProperty("UPLOAD_ONLY_THESE_EXT");
                if (!extensionval.trim().equals("")) {
                    // Entries are split on commas only, so any spaces stay part of each extension.
                    extensions = Arrays.asList(extensionval.toLowerCase().split(","));
                    ui.log("Extensions To Upload: " + extensions);
                }
            }
            do {
                if (ui.shouldStop()) {
                    break;
                }
                ui.heartbeat(getClass().getName(), "Still Here!");
                counter++;
                // Clearing every 60 passes limits how long entries for files that no longer exist
                // stay in the list.
                if (counter == 60) {
                    counter = 0;
                    skip4.clear();
                }

            try {
                checkForFiles();
                // The loop always runs its full count but only sleeps while no stop is requested.
                // The value is parsed on each pass, so a non-numeric value counts as a failed
                // pass.
                for (int i=0;i<Long.parseLong(settings.getProperty("MONITOR_DELAY", "60"));i++) {
                    if (!ui.shouldStop()) {
                        Thread.sleep(1000);
                    }
                }
                // A successful pass after a failure clears the error and turns off debug output if
                // it was switched on automatically.
                if (oneException != null) {
                    ui.log("previous error not encountered, restarting. ");
                    oneException = null;
                    if (settings.getProperty("DEBUGONCE") != null) {
                        settings.remove("DEBUG");
                        settings.remove("DEBUGONCE");
                    }
                }
            } catch (Exception ex) {
                ui.log(ex.getMessage());
                ex.printStackTrace();
                // A second failure in a row, with no successful pass in between, ends the thread
                // through the outer handler.
                if (oneException != null) {
                    throw ex;
                }
                oneException = ex;
                // Enable debug mode
                if (settings.getProperty("DEBUG") == null) {
                    settings.setProperty("DEBUGONCE", "Y");
                    settings.setProperty("DEBUG", "Y");
                }
            }

            } while (settings.getProperty("ONETIME") == null);
        } catch (Exception ex) {
            ui.log(ex.getMessage());
            ui.fatal(ex);
            ui.fatal("Two Errors in a row, abending process.");
        }
        ui.log(getClass().getName() + " Gracefully Ended."+ui.shouldStop());
        ui.heartbeat(getClass().getName(), "Ended");
    }

    public File sendFile(final File file) {
        throw new IllegalArgumentException("Not Implemented....");
    }
}
