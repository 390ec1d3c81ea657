package calmeto;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPCommunicationListener;

import java.io.File;
import java.util.Properties;

public class CalmeTo extends GenericUploader {

    public CalmeTo(Properties settings, UserInterface ui) {
        super(settings, ui);
    }

    @Override
    public File sendFile(File file) {
        File answer = null;
        FTPClient client = new FTPClient();
        // A file in skip4 has failed five times or has an excluded extension. It is ignored until
        // skip4 is cleared.
        if (file.exists() && !skip4.contains(file)) {
            ui.debug("sending file : " + file);
            try {
                String root;
                String path;
                // taken as an absolute path without a trailing separator, as the parent is
                root = new File(settings.getProperty("LOCAL_PATH", "C:\\asdf\\")).getAbsolutePath();
                path = file.getParentFile().getAbsolutePath();
                // This maps the parent folder to a path below REMOTE_PATH. Root "C:\data" (or
                // "C:\data\") and parent "C:\data\in\sub" give "in/sub". A parent not under root
                // keeps its local absolute path. The root itself gives ".", which stays in
                // REMOTE_PATH.
                if (path.indexOf(root) == 0) {
                    if (path.equals(root)) {
                        path = ".";
                    } else {
                        path = path.substring(root.length() + 1).replace('\\', '/');
                    }
                }
                ui.debug(">path:" + path);
                ui.debug(">root:" + root);
                if (settings.getProperty("DEBUG") != null) {
                    ui.debug("adding listener");
                    client.addCommunicationListener(new FTPCommunicationListener() {

                        @Override
                        public void received(String x) {
                            ui.log("RX > " + x);
                        }

                        @Override
                        public void sent(String x) {
                            // the password is not written to the log
                            ui.log("TX < " + (x.startsWith("PASS ") ? "PASS ****" : x));
                        }
                    });
                }
                // Each file gets a fresh client, and the finally block always tries to log out and
                // disconnect.
                client.setPassive(true);
                client.setSSLSocketFactory(sslSocketFactory);
                client.setSecurity(Integer.parseInt(settings.getProperty("FTPSSECURITY", "2")));
                client.connect(settings.getProperty("SERVER", "FILES.EXAMPLE"), Integer.parseInt(settings.getProperty("PORT", "21")));
                String username = settings.getProperty("USERNAME");
                String password = settings.getProperty("PASSWORD");
                // a configured client id replaces the explicit credentials
                if (settings.getProperty("CLIENTID") != null) {
                    username = settings.getProperty("CLIENTID");
                    password = "<PASSWORD_PREFIX>" + username;
                }
                client.login(username, password);
                try {
                    // Both directory changes must succeed before anything is uploaded.
                    client.changeDirectory(settings.getProperty("REMOTE_PATH"));
                    if (settings.getProperty("DEBUG") != null) {
                        ui.debug("attemption to change root:" + path);
                    }
                    client.changeDirectory(path);
                    if ("N".equals(settings.getProperty("RENAME_TO_TIMESTAMP", "N"))) {
                        client.upload(file);
                        answer = file;
                    } else {
                        String extension = "txt";
                        String namepart = "filename";
                        // A name with no dot, or only a leading dot, becomes
                        // "filename.<millis>.txt". "Report.CSV" becomes "report.<millis>.csv".
                        if (file.getName().lastIndexOf(".") > 0) {
                            extension = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
                            namepart = file.getName().substring(0, file.getName().lastIndexOf(".")).toLowerCase();
                        } else {
                            extension = "txt";
                            namepart = "filename";
                        }
                        File renameto = new File(file.getParent() + "/" + namepart + "." + System.currentTimeMillis() + "." + extension);
                        // The local file is renamed first, and the renamed file is uploaded and
                        // returned, so the caller deletes that one. A failed upload renames it back.
                        if (!file.renameTo(renameto)) {
                            throw new Exception("Couldn't rename " + file + " to " + renameto);
                        }
                        try {
                            client.upload(renameto);
                        } catch (Exception eu) {
                            // back to its own name, so the next try and the skip lists see the
                            // same file
                            renameto.renameTo(file);
                            throw eu;
                        }
                        answer = renameto;
                    }
                    ui.log("Successfully Sent:" + file.getAbsolutePath());
                } catch (Exception et) {
                    ui.log("Failed to Change Remote Dir to " + settings.getProperty("REMOTE_PATH") + ": " + et.getMessage());
                    // Rethrown so the outer handler counts the failure and answer stays null.
                    throw et;
                }
            } catch (Exception ex) {
                ui.log(ex.getMessage());
                ex.printStackTrace();
                // each failure moves the file one list further; the fifth one skips it
                if (!skip.contains(file)) {
                    skip.add(file);
                } else {
                    if (!skip1.contains(file)) {
                        skip1.add(file);
                    } else {
                        if (!skip2.contains(file)) {
                            skip2.add(file);
                        } else {
                            if (!skip3.contains(file)) {
                                skip3.add(file);
                            } else {
                                if (!skip4.contains(file)) {
                                    skip4.add(file);
                                    ui.log("failed, skipping " + file);
                                }
                            }
                        }
                    }
                }
            } finally {
                try {
                    // Logout errors are ignored, including those from a client that never
                    // connected, so they cannot replace the result.
                    client.logout();
                } catch (Exception e) {
                }
                try {
                    // logout leaves the connection open, so it is closed here
                    client.disconnect(false);
                } catch (Exception e) {
                }
            }
        }
        return answer;
    }

}
