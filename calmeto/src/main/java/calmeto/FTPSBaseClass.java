package calmeto;

import java.io.File;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * CalmeTo unit. This is the base class...
 */
public class FTPSBaseClass extends Thread {

    /**
     * The factory method, we create our upload and download tasks and begin
     * them..
     *
     * @param data the settings of the unit
     * @param ui the user interface to report to
     */
    public static void factory(Properties data, UserInterface ui) {
        // Only the exact value "N", or a missing key, turns the dump off. "n", "Y" or "no" all
        // turn it on.
        if (!"N".equals(data.getProperty("DEBUG", "N"))) {
            // the password is not written to the log
            Properties shown = (Properties) data.clone();
            shown.replace("PASSWORD", "****");
            ui.debug("Settings " + shown);
            if (!"".equals(data.getProperty("LOCAL_PATH", ""))) {
                // list() returns null when LOCAL_PATH is not a readable directory, and
                // Arrays.toString then prints "null" rather than throwing.
                ui.debug("Listing of " + data.getProperty("LOCAL_PATH", "")
                        + Arrays.toString(new File(data.getProperty("LOCAL_PATH")).list()));
            }
        }
        // Matching is case-sensitive after trimming. "https" is neither HTTPS nor NEO, so it takes
        // the FTPS branch, while an empty or missing METHOD starts nothing.
        String mode = data.getProperty("METHOD", "").trim();
        ui.log("Mode Selected : " + mode);
        if ("HTTPS".equals(mode)) {
            ui.log("HTTPS Mode");
            new HTTPSDownloader(data, ui);
            new HTTPSUploader(data, ui);
        } else if ("NEO".equals(mode)) {
            ui.log("New HTTPS Mode");
            new NeonHTTPSUploader(data, ui);
            new NeonHTTPSDownloader(data, ui);            
        } else if (mode.length() > 0) {
            ui.log("FTPS Mode");
            new CalmeTo(data, ui);
            new FTPSDownloader(data, ui);
        }
    }

    protected SSLSocketFactory sslSocketFactory = null;
    protected Properties settings = null;
    protected UserInterface ui = null;

    /**
     * Constructor, sets the instance variables and gets our sslfactory going,
     * then registers itself with the user interface.
     *
     * @param properties the settings we will work off
     * @param ui the user interface to report to
     */
    public FTPSBaseClass(Properties properties, final UserInterface ui) {
        this.settings = properties;
        this.ui = ui;

        // Use the default trust managers so server certificates are validated
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        sslSocketFactory = sslContext.getSocketFactory();
        // This runs before any subclass constructor body, so the UI receives the thread while
        // subclass fields are still unset.
        ui.addThreads(this);
    }
}
