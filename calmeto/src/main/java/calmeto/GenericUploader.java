/*
 * Runs an upload worker's polling loop. Each round walks LOCAL_PATH and waits until a file's date
 * and size have stopped changing. It then passes the file to sendFile and deletes whatever file
 * sendFile returns. Subclasses implement sendFile and fill the skip lists on failure;
 * checkForFiles and sendFile share those lists and the stability maps. As in the downloader, one
 * failed round turns on temporary debug logging, and a second failure in a row ends the worker.
 */
package calmeto;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class GenericUploader extends FTPSBaseClass {

    /**
     * Last seen modification time and size, keyed by absolute path. A file counts as stable when
     * both still match on the next pass.
     */
    HashMap<String, Long> lastDated = new HashMap<String, Long>();
    HashMap<String, Long> lastSized = new HashMap<String, Long>();
    /**
     * Number of passes still to wait, per absolute path, before a stable file is sent.
     */
    HashMap<String, Long> waitQueue = new HashMap<String, Long>();
    /**
     * Failure ladder filled by sendFile: a file joins skip on its first failure, skip1 on its
     * second, and so on. Membership in skip4 makes both checkForFiles and sendFile ignore the
     * file.
     */
    LinkedList<File> skip = new LinkedList();
    LinkedList<File> skip1 = new LinkedList();
    LinkedList<File> skip2 = new LinkedList();
    LinkedList<File> skip3 = new LinkedList();
    LinkedList<File> skip4 = new LinkedList();
    /**
     * Lowercase extensions allowed for upload. An empty list allows every extension.
     */
    List extensions = new LinkedList();

    public GenericUploader(Properties settings, UserInterface ui) {
        super(settings, ui);
    }

    public void checkForFiles() throws Exception {
        if (settings.getProperty("REMOTE_PATH") != null && settings.getProperty("LOCAL_PATH") != null) {
            new FileTraversal() {
                @Override
                public void onFile(final File f) {
                    if (f.exists() && !skip4.contains(f)) {
                        String extension = "";
                        // A name without a dot gets the empty extension, so while a filter is set
                        // it is never uploaded. A name such as ".profile" gets "profile".
                        if (f.getName().contains(".")) {
                            extension = f.getName().substring(f.getName().lastIndexOf(".") + 1).toLowerCase();
                        }
                        if (extensions.size() != 0 && !extensions.contains(extension)) {
                            if (settings.getProperty("DEBUG") != null) {
                                ui.log("Ignoring file " + f.getName() + " extension (" + extension + ") is not in " + extensions);
                            }
                            // Filtered files go into skip4, so later passes ignore them until run
                            // clears that list.
                            skip4.add(f);
                        } else {
                            String filename = f.getAbsolutePath();
                            // A file is only sent once its date and size have stayed unchanged for
                            // WAITFOR further passes
                            if (lastDated.containsKey(filename) && lastSized.containsKey(filename) && lastDated.get(filename) == f.lastModified() && lastSized.get(filename) == f.length()) {
                                // Example with WAITFOR 2: the first pass records the file with a
                                // count of 2, the second unchanged pass lowers it to 1, the third
                                // to 0, and the fourth sends it. Any change in date or size on the
                                // way goes to the else branch and starts again at 2.
                                if (waitQueue.get(filename) == 0) {
                                    File temp = sendFile(f);
                                    // On a null result the entries stay with a count of 0, so the
                                    // next unchanged pass tries sending again.
                                    if (temp != null) {
                                        // Deletes the local file under whatever name sendFile
                                        // returned. The tracking entries are cleared, so a new
                                        // file at the same path starts waiting afresh.
                                        temp.delete();
                                        lastDated.remove(filename);
                                        lastSized.remove(filename);
                                        waitQueue.remove(filename);
                                    }
                                } else {
                                    if (settings.getProperty("DEBUG") != null) {
                                        ui.log("Still Waiting " + filename + " ," + waitQueue.get(filename));
                                    }
                                    waitQueue.put(filename, waitQueue.get(filename) - 1);
                                }
                            } else {
                                if (settings.getProperty("DEBUG") != null) {
                                    ui.log("Added " + filename + " To queue.");
                                }
                                lastSized.put(filename, f.length());
                                lastDated.put(filename, f.lastModified());
                                waitQueue.put(filename, Long.parseLong(settings.getProperty("WAITFOR", "2")));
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
            ui.log("Starting " + this.getClass().getName());
            settings = ui.getCurrentSettings();
            // The filter is read once, when the worker starts. For example, " CSV , txt " gives
            // ["csv", "txt"].
            if (settings.getProperty("UPLOAD_ONLY_THESE_EXT") != null) {
                String extensionval = settings.getProperty("UPLOAD_ONLY_THESE_EXT");
                if (!extensionval.trim().equals("")) {
                    // Entries are lowercased and trimmed, so "csv, txt" holds "txt".
                    extensions = Arrays.asList(extensionval.trim().toLowerCase().split("\\s*,\\s*"));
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
                    // As in the downloader, a failed round retries at once without the delay, and
                    // a second failure in a row ends the worker.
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
                // ONETIME ends the loop after the first round, whether that round failed or not.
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

    public File sendFile(File file) {
        throw new IllegalArgumentException("Not Implemented....");
    }
}
