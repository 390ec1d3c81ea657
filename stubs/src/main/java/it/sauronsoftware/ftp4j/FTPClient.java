// Stands in for ftp4j's FTPClient, which no registry here serves. The FTP work is handed on to
// commons-net.
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * An FTP client over plain FTP (security 0), implicit TLS (1) or explicit TLS (2). Every refused
 * command throws an IOException that carries the server's reply.
 */
public class FTPClient {

    /**
     * Only SECURITY_FTPES is named in this stub, whereas ftp4j also names 0 and 1 as SECURITY_FTP
     * and SECURITY_FTPS.
     */
    public static final int SECURITY_FTPES = 2;

    private final List<FTPCommunicationListener> listeners = new ArrayList<FTPCommunicationListener>();
    private org.apache.commons.net.ftp.FTPClient client;
    private SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    private int security = 0;
    private boolean passive = true;

    public void addCommunicationListener(FTPCommunicationListener listener) {
        listeners.add(listener);
    }

    public void setPassive(boolean passive) {
        this.passive = passive;
        if (client != null && client.isConnected()) {
            applyMode();
        }
    }

    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * This stub accepts a change at any time and uses it at the next connect, whereas ftp4j throws
     * IllegalStateException once connected.
     */
    public void setSecurity(int security) {
        if (security < 0 || security > SECURITY_FTPES) {
            throw new IllegalArgumentException("Unknown security " + security);
        }
        this.security = security;
    }

    /**
     * ftp4j's connect returns the server's welcome lines as a String array, whereas this one
     * returns nothing. A refusal here is an IOException, where ftp4j throws FTPException or
     * FTPIllegalReplyException.
     */
    public void connect(String host, int port) throws IOException {
        client = security == 0 ? new org.apache.commons.net.ftp.FTPClient()
                : new FTPSClient(security == 1, new FactoryContext(sslSocketFactory));
        client.addProtocolCommandListener(new ProtocolCommandListener() {
            @Override
            public void protocolCommandSent(ProtocolCommandEvent event) {
                for (FTPCommunicationListener listener : listeners) {
                    listener.sent(event.getMessage().trim());
                }
            }

            @Override
            public void protocolReplyReceived(ProtocolCommandEvent event) {
                for (FTPCommunicationListener listener : listeners) {
                    listener.received(event.getMessage().trim());
                }
            }
        });
        client.connect(host, port);
        check(FTPReply.isPositiveCompletion(client.getReplyCode()));
        applyMode();
    }

    /**
     * Before connect, client is null, so this call and the others that use it throw
     * NullPointerException, where ftp4j throws IllegalStateException.
     */
    public void login(String username, String password) throws IOException {
        check(client.login(username, password));
        if (client instanceof FTPSClient) {
            // the data connections are protected as well as the control connection
            ((FTPSClient) client).execPBSZ(0);
            ((FTPSClient) client).execPROT("P");
        }
        // Every transfer is binary in this stub, whereas ftp4j's default type is automatic and
        // picks text mode by file extension.
        check(client.setFileType(FTP.BINARY_FILE_TYPE));
    }

    public void changeDirectory(String path) throws IOException {
        check(client.changeWorkingDirectory(path));
    }

    public String currentDirectory() throws IOException {
        String path = client.printWorkingDirectory();
        check(path != null);
        return path;
    }

    public void upload(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            check(client.storeFile(file.getName(), in));
        }
    }

    public void download(String remoteFileName, File localFile) throws IOException {
        boolean done;
        try (OutputStream out = new FileOutputStream(localFile)) {
            done = client.retrieveFile(remoteFileName, out);
        }
        if (!done) {
            localFile.delete();
        }
        check(done);
    }

    public void deleteFile(String path) throws IOException {
        check(client.deleteFile(path));
    }

    public FTPFile[] list() throws IOException {
        org.apache.commons.net.ftp.FTPFile[] entries = client.listFiles();
        check(FTPReply.isPositiveCompletion(client.getReplyCode()));
        List<FTPFile> answer = new ArrayList<FTPFile>();
        for (org.apache.commons.net.ftp.FTPFile entry : entries) {
            if (entry != null && !".".equals(entry.getName()) && !"..".equals(entry.getName())) {
                answer.add(new FTPFile(entry.getName(), entry.isDirectory() ? FTPFile.TYPE_DIRECTORY : FTPFile.TYPE_FILE));
            }
        }
        return answer.toArray(new FTPFile[0]);
    }

    /**
     * Ends the user's session and leaves the connection open; disconnect closes it.
     */
    public void logout() throws IOException {
        check(FTPReply.isPositiveCompletion(client.rein()));
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    public void disconnect(boolean sendQuitCommand) throws IOException {
        try {
            if (sendQuitCommand) {
                check(client.logout());
            }
        } finally {
            client.disconnect();
        }
    }

    private void applyMode() {
        if (passive) {
            client.enterLocalPassiveMode();
        } else {
            client.enterLocalActiveMode();
        }
    }

    private void check(boolean ok) throws IOException {
        if (!ok) {
            throw new IOException(client.getReplyString().trim());
        }
    }

    /**
     * commons-net takes an SSLContext: this one hands out the socket factory that was set.
     */
    private static class FactoryContext extends SSLContext {
        FactoryContext(final SSLSocketFactory factory) {
            super(new SSLContextSpi() {
                @Override
                protected SSLSocketFactory engineGetSocketFactory() {
                    return factory;
                }

                @Override
                protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) {
                }

                @Override
                protected SSLServerSocketFactory engineGetServerSocketFactory() {
                    throw new UnsupportedOperationException();
                }

                @Override
                protected SSLEngine engineCreateSSLEngine() {
                    throw new UnsupportedOperationException();
                }

                @Override
                protected SSLEngine engineCreateSSLEngine(String host, int port) {
                    throw new UnsupportedOperationException();
                }

                @Override
                protected SSLSessionContext engineGetServerSessionContext() {
                    throw new UnsupportedOperationException();
                }

                @Override
                protected SSLSessionContext engineGetClientSessionContext() {
                    throw new UnsupportedOperationException();
                }
            }, null, "TLS");
        }
    }
}
