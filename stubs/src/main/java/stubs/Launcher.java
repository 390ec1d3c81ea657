// Starts the servers CalmeTo talks to, on 127.0.0.1: the real Apache FtpServer with explicit TLS,
// and the stand-ins for the HTTPS FTP proxy and for the NEO upload service.
package stubs;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class Launcher {

    /**
     * Usage: HOME USER PASSWORD [FTPS_PORT [PROXY_PORT [NEO_PORT]]], by default 2121, 8021 and
     * 8022. The FTPS user and the NEO service share HOME.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java -jar stubs.jar HOME USER PASSWORD [FTPS_PORT [PROXY_PORT [NEO_PORT]]]");
            System.exit(2);
        }
        File home = new File(args[0]);
        home.mkdirs();
        int ftpsPort = Integer.parseInt(args.length > 3 ? args[3] : "2121");
        int proxyPort = Integer.parseInt(args.length > 4 ? args[4] : "8021");
        int neoPort = Integer.parseInt(args.length > 5 ? args[5] : "8022");
        startFtps(ftpsPort, home, args[1], args[2]);
        FtpProxyStandIn.start(proxyPort);
        NeoServiceStandIn.start(neoPort, home, args[1], args[2]);
        System.out.println("FTPS server on 127.0.0.1:" + ftpsPort + ", home " + home.getAbsolutePath());
        System.out.println("FTP proxy stand-in on http://127.0.0.1:" + proxyPort + "/ftp_proxy.php");
        System.out.println("NEO service stand-in on http://127.0.0.1:" + neoPort + "/");
    }

    /**
     * An FtpServer on 127.0.0.1 with explicit TLS, the self-signed ftps.jks, and one user who may
     * write below home.
     */
    public static FtpServer startFtps(int port, File home, String user, String password) throws Exception {
        // FtpServer reads its keystore from a file, so the one in this jar is copied out first
        File keystore = File.createTempFile("ftps", ".jks");
        keystore.deleteOnExit();
        try (InputStream in = Launcher.class.getResourceAsStream("/ftps.jks")) {
            Files.copy(in, keystore.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystorePassword("calmeto");
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        listener.setSslConfiguration(ssl.createSslConfiguration());
        listener.setImplicitSsl(false);
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(home.getAbsolutePath());
        account.setAuthorities(Collections.singletonList(new WritePermission()));
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(account);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }
}
