package tk.beldavio.ical;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The servers on 127.0.0.1 that the tests of several jobs start: a mockwebserver that speaks TLS
 * with a given key, a WebDAV server of files, and an Apache FtpServer with one user.
 */
public final class Servers {

    private Servers() {
    }

    /** A PKCS#12 key store of src/test/resources, by its path there. */
    public static KeyStore keyStore(String path, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Servers.class.getResourceAsStream(path)) {
            keyStore.load(in, password.toCharArray());
        }
        return keyStore;
    }

    /**
     * Makes the server speak TLS (HTTP/1.1 only) with the key and certificate of the key store;
     * with tunnelProxy it first takes a proxy's CONNECT in the clear.
     */
    public static void serveHttps(MockWebServer server, KeyStore keys, String password, boolean tunnelProxy) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory(), tunnelProxy);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
    }

    /**
     * A WebDAV server on 127.0.0.1, started, whose files are the map's entries by path: PUT, GET,
     * DELETE, and PROPFIND of a stored file. Each request's method and path go to the list.
     */
    public static MockWebServer startDav(final Map<String, byte[]> stored, final List<String> requests) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getMethod() + " " + request.getPath());
                byte[] body = stored.get(request.getPath());
                switch (request.getMethod()) {
                    case "PUT":
                        stored.put(request.getPath(), request.getBody().readByteArray());
                        return new MockResponse().setResponseCode(201);
                    case "DELETE":
                        stored.remove(request.getPath());
                        return new MockResponse().setResponseCode(204);
                    case "GET":
                        return body == null ? new MockResponse().setResponseCode(404)
                                : new MockResponse().setBody(new okio.Buffer().write(body));
                    case "PROPFIND":
                        return body == null ? new MockResponse().setResponseCode(404)
                                : new MockResponse().setResponseCode(207).setBody("<?xml version=\"1.0\"?><D:multistatus xmlns:D=\"DAV:\">"
                                + "<D:response><D:href>" + request.getPath() + "</D:href><D:propstat><D:prop><D:resourcetype/></D:prop>"
                                + "<D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response></D:multistatus>");
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    /**
     * An FTP server on 127.0.0.1, on a free port, started; its one user's home is the folder.
     * With ssl it also speaks explicit FTPS.
     */
    public static FtpServer startFtp(File home, String user, String password, SslConfiguration ssl,
            Authority... authorities) throws Exception {
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        if (ssl != null) {
            listener.setSslConfiguration(ssl);
        }
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(home.getAbsolutePath());
        account.setAuthorities(Arrays.asList(authorities));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(account);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    /** The port the FTP server listens on. */
    public static int port(FtpServer server) {
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }
}
