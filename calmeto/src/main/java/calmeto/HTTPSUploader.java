/*
 * Uploads files through the HTTPS relay service used by HTTPSDownloader, acting as the sendFile
 * step of GenericUploader's loop. sendFile(File) maps the file's local folder under REMOTE_PATH
 * and picks the remote name, either the original or a lowercased timestamped one. It passes the
 * full remote path to sendFile(String, File), which posts the whole file base64-encoded with
 * action "put". A reply that does not start with "250" is thrown as an exception, which
 * sendFile(File) turns into one step down the skip ladder and a null result.
 */
package calmeto;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;

public class HTTPSUploader extends GenericUploader {

    public HTTPSUploader(Properties settings, UserInterface ui) {
        super(settings, ui);
    }

    @Override
    public File sendFile(File file) {
        File answer = null;
        // Files already in skip4 are refused here as well, returning null.
        if (file.exists() && !skip4.contains(file)) {
            if (settings.getProperty("DEBUG") != null) {
                ui.log("sending file : " + file);
            }
            try {
                String root;
                String path;
                // taken as an absolute path without a trailing separator, as the parent is
                root = new File(settings.getProperty("LOCAL_PATH", "C:\\asdf\\")).getAbsolutePath();
                path = file.getParentFile().getAbsolutePath();
                // This maps the parent folder under REMOTE_PATH. With root "C:\data" (or
                // "C:\data\") and parent "C:\data\in", path becomes "/in" and the remote folder
                // becomes REMOTE_PATH + "//in".
                if (path.indexOf(root) == 0) {
                    // The root folder itself maps to "/", so its files go to REMOTE_PATH + "//" +
                    // name. A parent outside root keeps its local absolute path.
                    if (path.equals(root)) {
                        path = "/";
                    } else {
                        path = path.substring(root.length()).replace('\\', '/');
                    }
                }
                ui.debug("path:" + path);
                ui.debug("root:" + root);
                path = settings.getProperty("REMOTE_PATH") + "/" + path;

                // With the default "N", the file is sent under its own name.
                if ("N".equals(settings.getProperty("RENAME_TO_TIMESTAMP", "N"))) {
                    sendFile(path + "/" + file.getName(), file);
                    answer = file;
                } else {
                    // Example: "Report.CSV" is sent as "report.<millis>.csv". A name with no dot,
                    // or with only a leading dot such as ".env", becomes "filename.<millis>.txt".
                    // Only the remote name changes; the local file keeps its name.
                    String extension = "txt";
                    String namepart = "filename";
                    if (file.getName().lastIndexOf(".") > 0) {
                        extension = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
                        namepart = file.getName().substring(0, file.getName().lastIndexOf(".")).toLowerCase();
                    } else {
                        extension = "txt";
                        namepart = "filename";
                    }
                    sendFile(path + "/" + namepart + "." + System.currentTimeMillis() + "." + extension,file);
                    // Both branches return the original file, which checkForFiles then deletes.
                    answer = file;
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
            }
        }
        return answer;
    }
    
    /**
     * Sends one local file to the given remote path. The credentials follow the same CLIENTID rule
     * as the other classes and are looked up on each call.
     */
    public void sendFile(String destination,File local) throws Exception
    {
        CloseableHttpClient httpclient = HttpClientBuilder.create().build();
        HttpPost httppost = new HttpPost(settings.getProperty("URL", "HTTPS://WEBPROXY.EXAMPLE/ftp_proxy.php"));
        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        String username = settings.getProperty("USERNAME");
        String password = settings.getProperty("PASSWORD");
        // a configured client id replaces the explicit credentials
        if (settings.getProperty("CLIENTID") != null) {
            username = settings.getProperty("CLIENTID");
            password = "<PASSWORD_PREFIX>" + username;
        }
        // The whole file is read into memory and then base64-encoded into the form body, which is
        // about a third larger than the file.
        RandomAccessFile f = new RandomAccessFile(local, "r");
        byte[] b = new byte[(int) f.length()];
        f.readFully(b);
        f.close();
        postParameters.add(new BasicNameValuePair("server", settings.getProperty("SERVER", "FILES.EXAMPLE")));
        postParameters.add(new BasicNameValuePair("port", settings.getProperty("PORT", "21")));
        postParameters.add(new BasicNameValuePair("username", username));
        postParameters.add(new BasicNameValuePair("password", password));
        postParameters.add(new BasicNameValuePair("path", destination));
        postParameters.add(new BasicNameValuePair("payload", DatatypeConverter.printBase64Binary(b)));
        postParameters.add(new BasicNameValuePair("action", "put"));
        httppost.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
        HttpResponse response = httpclient.execute(httppost);
        String responseString = new BasicResponseHandler().handleResponse(response);
        httpclient.close();
        ui.debug("HTTPS Uploader - Upload : " + local.getName() + ":" + responseString);
        // A reply starting with "250" is the FTP code for a completed file action. Anything else
        // becomes the exception message, which sendFile(File) logs.
        if (!responseString.startsWith("250")) {
            throw new Exception(responseString);
        }

    }

}
