/*
 * Uploads a local file to the HTTPS web service in a single POST. The whole file is read into
 * memory and sent Base64-encoded as the body, with the credentials and destination path in custom
 * headers.
 */
package calmeto;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class NeonHTTPSUploader extends HTTPSUploader {

    public NeonHTTPSUploader(Properties settings,UserInterface ui) {
        super(settings,ui);
    }
    
    @Override
    public void sendFile(String destination,File local) throws Exception
    {
        CloseableHttpClient httpclient = HttpClientBuilder.create().build();
        ui.debug("Neo HTTPS Uploader - Upload Attempt "+destination+" from "+local);
        String url=settings.getProperty("URL","HTTPS://upload-service.example:55443");
        HttpPost httppost = new HttpPost(url);
        String username=settings.getProperty("USERNAME");
        String password=settings.getProperty("PASSWORD");
        // Credentials are read on every call; CLIENTID replaces them with the same rule the
        // downloader uses.
        if(settings.getProperty("CLIENTID")!=null)
        {
            username=settings.getProperty("CLIENTID");
            password="<PASSWORD_PREFIX>"+username;
        }
        RandomAccessFile f = new RandomAccessFile(local, "r");
        // The buffer is sized from the file length, so the whole file must fit in one array.
        byte[] b = new byte[(int)f.length()];
        f.readFully(b);
        f.close();
        
        StringEntity params =new StringEntity(DatatypeConverter.printBase64Binary(b));
        httppost.addHeader("HSTAuthorization","Basic "+username+":"+password);
        httppost.addHeader("HSTURL", destination);
        httppost.setEntity(params);

        HttpResponse response = httpclient.execute(httppost);
        ResponseHandler<String> handler = new BasicResponseHandler();
        // BasicResponseHandler throws for a status of 300 or higher; a 2xx reply must still start
        // with "Wrote " to count as success.
        String responseString = handler.handleResponse(response);
        httpclient.close();
        ui.debug("Neo HTTPS Uploader - Upload : "+responseString);
        if(!responseString.startsWith("Wrote "))
        {
          throw new Exception(responseString);
        }
    }
    
}
