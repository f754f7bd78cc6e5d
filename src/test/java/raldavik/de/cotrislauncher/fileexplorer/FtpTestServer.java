package raldavik.de.cotrislauncher.fileexplorer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A real FTP server for the file explorer's tests (Apache FtpServer, in this JVM) on 127.0.0.1 and a free port. Its
 * one user is the one the stand-in backend's get-ftp-login names; its home is a temp folder, filled by the test.
 */
class FtpTestServer {
    final File home;
    private final FtpServer server;
    final int port;

    /** Starts a server for the given login (the backend's "login" object) and writes the port it got into it. */
    FtpTestServer(JSONObject login) throws Exception {
        home = Files.createTempDirectory("ftp-home").toFile();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(login.getString("user"));
        user.setPassword(login.getString("password"));
        user.setHomeDirectory(home.getAbsolutePath());
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        port = factory.getListener("default").getPort();
        login.put("port", port);
    }

    /** Puts a file with the given text on the server (path below the user's home, e.g. home/export/A/x.txt). */
    File put(String path, String text) throws Exception {
        File file = new File(home, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    void stop() {
        server.stop();
    }
}
