package app.net.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** Job 5: Connector to servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LayerConnectorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoopbackServer server;

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    private static String read(HttpConnection connection) throws Exception {
        // Sizes the buffer from the response length, so the server must send one; readFully blocks
        // until the body is all read.
        byte[] body = new byte[(int) connection.getLength()];
        new DataInputStream(connection.openInputStream()).readFully(body);
        return new String(body, "UTF-8");
    }

    @Test
    public void httpGetStaysGetAndPostSendsItsBody() throws Exception {
        // A null SSLContext gives plain HTTP; the HTTPS test passes its own.
        server = LoopbackServer.startHttp(null);
        String url = "http://127.0.0.1:" + server.getPort() + "/track";

        HttpConnection get = (HttpConnection) Connector.openConnection(url);
        // The asserted bodies show the server answering with the method, the X-Game value and the
        // request body.
        get.setRequestProperty("X-Game", "sphf");
        assertEquals(200, get.getResponseCode());
        assertEquals("GET", get.getHeaderField("X-Method"));
        assertEquals("GET sphf ", read(get));
        // With output on, Android's HttpURLConnection would send the GET as a POST.
        assertFalse(((HttpConnection2) get).connection.getDoOutput());
        get.close();

        HttpConnection post = (HttpConnection) Connector.openConnection(url);
        post.setRequestMethod("POST");
        post.setRequestProperty("X-Game", "sphf");
        // The body must be written and closed before getResponseCode sends the request; the server
        // answers a POST with 201.
        OutputStream out = post.openOutputStream();
        out.write("score=7".getBytes("UTF-8"));
        out.close();
        assertEquals(201, post.getResponseCode());
        assertEquals("POST sphf score=7", read(post));
        post.close();
    }

    @Test
    public void httpsGivesItsSecurityInfoAndCertificate() throws Exception {
        File keys = new File(folder.getRoot(), "loopback.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "loopback", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "loopback")
                .inheritIO().start();
        // keytool must exit with 0, or there is no keystore to load.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "loopback".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "loopback".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as the trust store, so the client accepts the self-signed
        // certificate.
        trust.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        server = LoopbackServer.startHttp(ssl);

        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Connector's HTTPS connection uses the default factory; it is global, so the finally
        // block restores it for other tests.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        try {
            SecureHttpConnection https = (SecureHttpConnection) Connector.openConnection(
                    "https://127.0.0.1:" + server.getPort() + "/");
            SecurityInfo info = https.getSecurityInfo();
            assertTrue(info.getCipherSuite(), info.getCipherSuite().startsWith("TLS_"));
            assertEquals("CN=127.0.0.1", info.getServerCertificate().getSubject());
            // Self-signed, so the issuer is the subject itself.
            assertEquals("CN=127.0.0.1", info.getIssuerName());
            assertEquals("X.509", info.getServerCertificate().getType());
            // The one-day validity puts notAfter, in milliseconds, after the current time.
            assertTrue(info.getServerCertificate().getNotAfter() > System.currentTimeMillis());
            assertEquals(200, https.getResponseCode());
            // No X-Game header was set, so the server reports it as null.
            assertEquals("GET null ", read(https));
            https.close();
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        }
    }

    @Test
    public void aSocketEchoes() throws Exception {
        server = LoopbackServer.startEcho();
        SocketConnection socket = (SocketConnection) Connector.openConnection(
                "socket://127.0.0.1:" + server.getPort());
        socket.openOutputStream().write("ping".getBytes("UTF-8"));
        byte[] answer = new byte[4];
        // readFully waits until all four echoed bytes have arrived.
        socket.openDataInput().readFully(answer);
        assertEquals("ping", new String(answer, "UTF-8"));
        // The socket's port is the server's port it connected to.
        assertEquals(server.getPort(), socket.getPort());
        socket.close();
    }
}
