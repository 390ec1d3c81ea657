/*
 * Polls an FTP server over explicit TLS and copies a remote folder tree into a local folder,
 * deleting each remote file once it has been downloaded. GenericDownloader's loop calls
 * checkForFiles each round, which connects, logs in, moves to the remote root and passes its
 * listing to traverseAndDownload. traverseAndDownload walks the tree recursively over that one
 * connection. Listings hold bare names, so the client's current remote directory must match the
 * listing being walked, and each descent is undone before the next entry. isInside keeps every
 * local target under the download folder.
 */
package calmeto;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPCommunicationListener;
import it.sauronsoftware.ftp4j.FTPFile;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class FTPSDownloader extends GenericDownloader {

    public FTPSDownloader(Properties settings, UserInterface ui) {
        super(settings, ui);
    }

    @Override
    public void checkForFiles() throws Exception {
        // Both folders must be configured; otherwise the round does nothing and no connection is
        // opened.
        if (settings.getProperty("REMOTE_DOWNLOAD_REMOTE_ROOT") != null && settings.getProperty("REMOTE_DOWNLOAD_LOCAL_DOWNLOAD") != null) {
            FTPClient client = new FTPClient();
            if (settings.getProperty("DEBUG") != null) {
                client.addCommunicationListener(new FTPCommunicationListener() {

                    @Override
                    public void received(String x) {
                        ui.debug("RX > " + x);
                    }

                    @Override
                    public void sent(String x) {
                        // the password is not written to the log
                        ui.debug("TX < " + (x.startsWith("PASS ") ? "PASS ****" : x));
                    }
                });
            }
            client.setSSLSocketFactory(sslSocketFactory);
            // SECURITY_FTPES is explicit TLS, which starts on the plain control port, so the
            // default port stays 21.
            client.setSecurity(FTPClient.SECURITY_FTPES);
            try {
                client.connect(settings.getProperty("SERVER", "FILES.EXAMPLE"), Integer.parseInt(settings.getProperty("PORT", "21")));
                client.setPassive(true);
                String username = settings.getProperty("USERNAME");
                String password = settings.getProperty("PASSWORD");
                // a configured client id replaces the explicit credentials
                if (settings.getProperty("CLIENTID") != null) {
                    username = settings.getProperty("CLIENTID");
                    password = "<PASSWORD_PREFIX>" + username;
                }
                client.login(username, password);
                client.changeDirectory(settings.getProperty("REMOTE_DOWNLOAD_REMOTE_ROOT"));
                traverseAndDownload(client, client.list(), new File(settings.getProperty("REMOTE_DOWNLOAD_LOCAL_DOWNLOAD")));
                client.logout();
            } finally {
                // logout leaves the connection open, and an error skips it, so it is closed here
                if (client.isConnected()) {
                    client.disconnect(false);
                }
            }
        }
    }

    /**
     * Handles one listing. Plain files are downloaded into localdir and deleted remotely, and
     * directories become local folders that are recursed into. Any other entry type, such as a
     * link, is passed over.
     */
    public void traverseAndDownload(FTPClient client, FTPFile files[], File localdir) throws Exception {
        for (FTPFile file : files) {
            if (settings.getProperty("DEBUG") != null) {
                ui.debug("Traversing : " + file + " : " + client.currentDirectory() + " : " + localdir);
            }
            // Names that start with "PMP" or end in ".DBF", in any letter case, are left on the
            // server untouched.
            if (file.getType() == FTPFile.TYPE_FILE && !file.getName().toUpperCase().startsWith("PMP") && !file.getName().toUpperCase().endsWith(".DBF")) {
                File destfile = new File(localdir + "/" + file.getName());
                // Canonical paths resolve "..", so a listed name such as "../x" cannot write
                // outside localdir.
                if (!isInside(localdir, destfile)) {
                    ui.log("Skipping file outside " + localdir + " : " + file);
                } else if (!destfile.exists()) {
                    try {
                        client.download(file.getName(), destfile);
                    } catch (Exception ex) {
                        // a partial file would be taken for a finished one by later rounds
                        destfile.delete();
                        throw ex;
                    }
                    ui.log("Downloading : " + file);
                    // The remote delete comes only after a successful download, so a failed
                    // download leaves the file for a later round.
                    client.deleteFile(file.getName());
                }
            } else if (file.getType() == FTPFile.TYPE_DIRECTORY) {
                File destfolder = new File(localdir + "/" + file.getName() + "/");
                // Entries "." and ".." resolve to localdir itself or above it, so they fail this
                // check and are not recursed into.
                if (!isInside(localdir, destfolder)) {
                    if (settings.getProperty("DEBUG") != null) {
                        ui.debug("Skipping dir outside " + localdir + " : " + file);
                    }
                    continue;
                }
                if (!destfolder.exists()) {
                    destfolder.mkdirs();
                }
                // If mkdirs failed, the folder is passed over rather than recursed into.
                if (destfolder.exists()) {
                    // The remote directory is saved as an absolute path and restored after the
                    // recursion, so the client is back at this level however deep the descent
                    // went, and the remaining names in files still resolve.
                    String currentRemoteDir = client.currentDirectory();
                    if (settings.getProperty("DEBUG") != null) {
                        ui.debug("Changing Dir : " + file);
                    }
                    client.changeDirectory(file.getName());
                    traverseAndDownload(client, client.list(), destfolder);
                    client.changeDirectory(currentRemoteDir);
                }
            }
        }
    }

    /**
     * The trailing separator stops a sibling such as "C:\data2" from passing as inside "C:\data".
     * The base itself also fails, because its own canonical path lacks that separator.
     */
    private static boolean isInside(File base, File candidate) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return candidate.getCanonicalPath().startsWith(basePath);
    }

}
