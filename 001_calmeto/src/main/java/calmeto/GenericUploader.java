package calmeto;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class GenericUploader extends FTPSBaseClass {

    LinkedList<File> skip = new LinkedList();
    LinkedList<File> skip1 = new LinkedList();
    LinkedList<File> skip2 = new LinkedList();
    LinkedList<File> skip3 = new LinkedList();
    LinkedList<File> skip4 = new LinkedList();
    List extensions = new LinkedList();

    public GenericUploader(Properties settings, UserInterface ui) {
        super(settings, ui);
    }

    /**
     * Walks LOCAL_PATH and sends each file. Nothing happens unless both REMOTE_PATH and LOCAL_PATH
     * are set.
     */
    public void checkForFiles() throws Exception {
        if (settings.getProperty("REMOTE_PATH") != null && settings.getProperty("LOCAL_PATH") != null) {
            new FileTraversal() {
                @Override
                public void onFile(final File f) {
                    if (f.exists() && !skip4.contains(f)) {
                        String extension = "";
                        if (f.getName().contains(".")) {
                            // The extension is the lowercased text after the last dot: "a.tar.GZ"
                            // gives "gz", and a name with no dot gives "".
                            extension = f.getName().substring(f.getName().lastIndexOf(".") + 1).toLowerCase();
                        }
                        // An empty list allows every extension. A rejected file goes to skip4, so
                        // it is not checked again until the next clear.
                        if (extensions.size() != 0 && !extensions.contains(extension)) {
                            if (settings.getProperty("DEBUG") != null) {
                                ui.log("Ignoring file " + f.getName() + " extension (" + extension + ") is not in " + extensions);
                            }
                            skip4.add(f);
                        } else {
                            File temp = sendFile(f);
                            // sendFile returns the file to remove after a successful upload, or
                            // null, which leaves the file for a later round.
                            if (temp != null) {
                                temp.delete();
                            }
                        }
                    }
                }
            }.traverse(new File(settings.getProperty("LOCAL_PATH", "C:\\asdf\\")));
        }
    }

    @Override
    public void run() {
        try {
            Exception oneException = null;
            int counter = 0;
            while (!ui.canStart()) {
                sleep(500);
            }
            ui.log("Starting " + this.getClass().getName() + "");
            settings = ui.getCurrentSettings();
            if (settings.getProperty("UPLOAD_ONLY_THESE_EXT") != null) {
                String extensionval = settings.getProperty("UPLOAD_ONLY_THESE_EXT");
                if (!extensionval.trim().equals("")) {
                    // Entries are lowercased but not trimmed, so "csv, txt" holds " txt".
                    extensions = Arrays.asList(extensionval.toLowerCase().split(","));
                    ui.log("Extensions To Upload: " + extensions);
                }
            }
            while (!ui.shouldStop()) {
                ui.heartbeat(this.getClass().getName(), "Still Here!");
                // every 60 rounds, give skipped files another chance
                counter++;
                if (counter == 60) {
                    counter = 0;
                    skip4.clear();
                }
                try {
                    checkForFiles();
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
                    ui.log(ex.getMessage());
                    ex.printStackTrace();
                    if (oneException == null) {
                        oneException = ex;
                        if (settings.getProperty("DEBUG") == null) {
                            settings.setProperty("DEBUGONCE", "Y");
                            settings.setProperty("DEBUG", "Y");
                        }
                    } else {
                        throw ex;
                    }
                }
                // ONETIME stops after the first round, whether or not that round failed.
                if (settings.getProperty("ONETIME") != null) {
                    break;
                }
            }
        } catch (Exception ex) {
            ui.log(ex.getMessage());
            ui.fatal(ex);
            ui.fatal("Two Errors in a row, abending process.");
        }
        ui.log(this.getClass().getName() + " Gracefully Ended." + ui.shouldStop());
        ui.heartbeat(this.getClass().getName(), "Ended");
    }

    /**
     * Subclasses override this. It returns the local file to delete after a successful send, or
     * null.
     */
    public File sendFile(File file) {
        throw new IllegalArgumentException("Not Implemented....");
    }
}
