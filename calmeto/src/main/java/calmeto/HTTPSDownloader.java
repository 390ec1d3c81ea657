/*
 * Downloads files through an HTTPS web service that carries out FTP requests for it. Each round
 * posts a "fulllist" request for the remote root and reads back one remote path per line. For each
 * path without a local copy it calls getFile, which posts a "get" request with delete set to "Y"
 * and writes the base64-decoded reply to disk. checkForFiles stores the chosen credentials in
 * fields that getFile reuses, so getFile relies on an earlier checkForFiles in the same object.
 */
package calmeto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

public class HTTPSDownloader extends GenericDownloader {

    /**
     * Set by checkForFiles each round and read by getFile.
     */
    String username = "";
    String password = "";

    public HTTPSDownloader(Properties settings, UserInterface ui) {
        super(settings, ui);
    }

    @Override
    public void checkForFiles() throws Exception {
        if (settings.getProperty("REMOTE_DOWNLOAD_REMOTE_ROOT") != null && settings.getProperty("REMOTE_DOWNLOAD_LOCAL_DOWNLOAD") != null) {
            CloseableHttpClient httpclient;
            HttpPost httppost;
            ArrayList<NameValuePair> postParameters;
            username = settings.getProperty("USERNAME");
            password = settings.getProperty("PASSWORD");
            // a configured client id replaces the explicit credentials
            if (settings.getProperty("CLIENTID") != null) {
                username = settings.getProperty("CLIENTID");
                password = "<PASSWORD_PREFIX>" + username;
            }
            String remoteroot = settings.getProperty("REMOTE_DOWNLOAD_REMOTE_ROOT");
            String localdir = settings.getProperty("REMOTE_DOWNLOAD_LOCAL_DOWNLOAD");
            httpclient = HttpClientBuilder.create().build();
            httppost = new HttpPost(settings.getProperty("URL", "HTTPS://WEBPROXY.EXAMPLE/ftp_proxy.php"));
            postParameters = new ArrayList<NameValuePair>();
            postParameters.add(new BasicNameValuePair("server", settings.getProperty("SERVER", "FILES.EXAMPLE")));
            postParameters.add(new BasicNameValuePair("port", settings.getProperty("PORT", "21")));
            postParameters.add(new BasicNameValuePair("username", username));
            postParameters.add(new BasicNameValuePair("password", password));
            postParameters.add(new BasicNameValuePair("directory", remoteroot));
            postParameters.add(new BasicNameValuePair("action", "fulllist"));
            httppost.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            // BasicResponseHandler throws for status codes of 300 and above, which fails the
            // round; otherwise it returns the body as a string.
            String responseString = new BasicResponseHandler().handleResponse(response);
            httpclient.close();
            if (settings.getProperty("DEBUG") != null) {
                ui.debug("HTTPS Downloader - Got from web service:" + responseString);
            }

            // An empty body means there is nothing to fetch.
            if (!"".equals(responseString)) {
                // Only the start of the whole reply is compared with the root, so in effect just
                // the first listed path is checked. Any other reply, such as an error text from
                // the service, is reported as fatal and nothing is downloaded.
                if (responseString.startsWith(remoteroot)) {
                    String[] files = responseString.split("\n");

                    for (String file : files) {
                        if (file.trim().length() > 0) {
                            // Drops the root prefix and appends the rest to localdir. Example:
                            // root "/out" and the line "/out/a/b.txt" give localdir + "//a/b.txt",
                            // which File reads as localdir/a/b.txt.
                            File destfile = new File(localdir + "/" + file.substring(remoteroot.length()));
                            // Canonical paths resolve "..", so a listed "/out/../x" is skipped
                            // instead of being written above localdir.
                            if (!isInside(new File(localdir), destfile)) {
                                ui.log("HTTPS Downloader - Skipping File outside " + localdir + " : " + file);
                                continue;
                            }
                            // An existing local file is not requested again, so no delete is sent
                            // for its remote copy.
                            if (!destfile.exists()) {
                                getFile(file, destfile);
                            }
                        }
                    }

                } else {
                    ui.fatal(responseString);
                }
            }

        }
    }

    /**
     * Same check as in the FTPS downloader: the appended separator stops a sibling folder with a
     * matching prefix from counting as inside.
     */
    private static boolean isInside(File base, File candidate) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return candidate.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Fetches one remote path into destfile, creating parent folders first because listed paths
     * can lie in subfolders. The reply body is the whole file in base64 and is decoded in memory
     * before being written. The request itself carries delete=Y, so any local write error happens
     * only after the service was asked to remove the file.
     */
    public void getFile(String file, File destfile) throws Exception {
        ui.log("HTTPS Downloader - Getting File : " + file + "=>" + destfile.getAbsolutePath());
        destfile.getParentFile().mkdirs();
        CloseableHttpClient httpclient;
        HttpPost httppost;
        ArrayList<NameValuePair> postParameters;
        HttpResponse response;
        String responseString;
        httpclient = HttpClientBuilder.create().build();
        httppost = new HttpPost(settings.getProperty("URL", "HTTPS://WEBPROXY.EXAMPLE/ftp_proxy.php"));
        postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("server", settings.getProperty("SERVER", "FILES.EXAMPLE")));
        postParameters.add(new BasicNameValuePair("port", settings.getProperty("PORT", "21")));
        postParameters.add(new BasicNameValuePair("username", username));
        postParameters.add(new BasicNameValuePair("password", password));
        postParameters.add(new BasicNameValuePair("path", file));
        postParameters.add(new BasicNameValuePair("delete", "Y"));
        postParameters.add(new BasicNameValuePair("action", "get"));
        httppost.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
        response = httpclient.execute(httppost);
        responseString = new BasicResponseHandler().handleResponse(response);
        httpclient.close();
        try (FileOutputStream fos = new FileOutputStream(destfile)) {
            byte[] bytes = DatatypeConverter.parseBase64Binary(responseString);
            fos.write(bytes);
        }
        System.gc();
    }

}
