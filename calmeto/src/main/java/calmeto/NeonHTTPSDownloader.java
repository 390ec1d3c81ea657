/*
 * Fetches files from an HTTPS web service into a local folder and removes each one from the server
 * once it is saved. checkForFiles reads the folder pair and credentials from settings.
 * recurseDownload asks the service for a listing of a remote folder and walks it: folder entries
 * recurse and files not yet on disk go to getFile. Every request is a POST that carries the
 * credentials and the remote path in custom headers.
 */
package calmeto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class NeonHTTPSDownloader extends HTTPSDownloader {

    public NeonHTTPSDownloader(Properties settings,UserInterface ui) {
        super(settings,ui);
    }
    
    @Override
    public void checkForFiles() throws Exception
    {
        // Without either folder setting, nothing is downloaded and no error is raised.
        if(settings.getProperty("REMOTE_DOWNLOAD_REMOTE_ROOT")==null ||
                settings.getProperty("REMOTE_DOWNLOAD_LOCAL_DOWNLOAD")==null)
        {
           return;
        }
        
        this.username=settings.getProperty("USERNAME");
        this.password=settings.getProperty("PASSWORD");
        // CLIENTID overrides USERNAME and PASSWORD: the client id becomes the user name, and the
        // password is a fixed prefix followed by that id.
        if(settings.getProperty("CLIENTID")!=null)
        {
            username=settings.getProperty("CLIENTID");
            password="<PASSWORD_PREFIX>"+username;
        }
        
        String remoteroot=settings.getProperty("REMOTE_DOWNLOAD_REMOTE_ROOT");
        String localdir=settings.getProperty("REMOTE_DOWNLOAD_LOCAL_DOWNLOAD");
        
        this.recurseDownload(remoteroot,localdir);
    }
    
    private void recurseDownload(String remoteroot,String localdir) throws Exception
    {
        // Each listing call makes a new client and closes it once the response is read, before any
        // recursion.
        CloseableHttpClient httpclient = HttpClientBuilder.create().build();
        String url=settings.getProperty("URL","HTTPS://upload-service.example:55443");
        HttpPost httppost = new HttpPost(url);
        httppost.addHeader("HSTAuthorization","Basic "+username+":"+password);
        httppost.addHeader("HSTURL", remoteroot);
        HttpResponse response = httpclient.execute(httppost);
        ResponseHandler<String> handler = new BasicResponseHandler();
        // BasicResponseHandler throws for a status of 300 or higher, so a failed listing ends the
        // whole walk.
        String responseString = handler.handleResponse(response);
        httpclient.close();
        if (settings.getProperty("DEBUG")!=null)
        {
            ui.debug("HTTPS Downloader - Got from web service("+url+"):"+responseString);
        }
        // The listing has one entry per line, split on LF or CR-LF; a trailing backslash marks a
        // folder, and blank lines are skipped.
        String[] files=responseString.split("\r?\n");
        for(String file: files)
        {
            if(file.trim().endsWith("\\"))
            {
                String folder=file.trim().substring(0, file.trim().length()-1);
                // Entries whose path resolves outside localdir, for example by climbing with "..",
                // are logged and skipped.
                if(!isWithin(localdir, new File(localdir+"/"+folder)))
                {
                    ui.log("HTTPS Downloader - Skipping entry outside download folder : "+file);
                    continue;
                }
                // The folder name is appended after "/" on both sides, which keeps the remote and
                // local trees parallel.
                this.recurseDownload(remoteroot+"/"+folder,localdir+"/"+folder);

            }
            else if(file.trim().length()>0)
            {
                File destfile=new File(localdir+"/"+file);
                if(!isWithin(localdir, destfile))
                {
                    ui.log("HTTPS Downloader - Skipping entry outside download folder : "+file);
                    continue;
                }
                // The local file is the only record of a finished download, so an entry already on
                // disk is skipped without contacting the server.
                if(!destfile.exists())
                {
                    this.getFile(remoteroot+"/"+file, destfile);
                }
            }
           
        }
        
    }
   
    /**
     * Compares canonical paths, so ".." segments and links are resolved first. The separator
     * suffix stops a sibling with a longer name from matching: base /data/in accepts /data/in/a
     * but not /data/inbox.
     */
    private static boolean isWithin(String basedir, File target) throws IOException
    {
        String base = new File(basedir).getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    @Override
    public void getFile(String file,File destfile) throws Exception
    {
        this.ui.log("Neo HTTPS Downloader - Getting File : "+file+"=>"+destfile.getAbsolutePath());
        // Missing parent folders are created before the request.
        destfile.getParentFile().mkdirs();
        CloseableHttpClient httpclient = HttpClientBuilder.create().build();
        HttpPost httppost = new HttpPost(settings.getProperty("URL","HTTPS://upload-service.example:55443"));
        httppost.addHeader("HSTAuthorization","Basic "+username+":"+password);
        httppost.addHeader("HSTURL", file);
        
        HttpResponse response = httpclient.execute(httppost);
        ResponseHandler<String> handler = new BasicResponseHandler();
        String responseString = handler.handleResponse(response);
        try(FileOutputStream fos=new FileOutputStream(destfile))
        {
            // The reply body is Base64 text; it is decoded in memory and written in one piece.
            fos.write(DatatypeConverter.parseBase64Binary(responseString));
        }
        catch(IOException ex)
        {
            // a partial file would be taken for a finished one by later scans
            destfile.delete();
            throw ex;
        }
        
        // The remote copy is deleted only after the local write succeeds, and the same client
        // serves both requests.
        httppost = new HttpPost(settings.getProperty("URL","HTTPS://upload-service.example:55443"));

        StringEntity params =new StringEntity("DELETE");
        httppost.addHeader("HSTAuthorization","Basic "+username+":"+password);
        httppost.addHeader("HSTURL", file);
        httppost.setEntity(params);

        response = httpclient.execute(httppost);
        responseString = handler.handleResponse(response);
        httpclient.close();
        System.gc();
        // A reply not starting with "Deleted" is raised with its text, even though the local file
        // is already written.
        if(!responseString.startsWith("Deleted"))
        {
          throw new Exception(responseString);
        }
        
    }

   
}
