package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static quarivia.TestSupport.freePort;
import static quarivia.TestSupport.waitFor;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.SipServerStub;

public class SipTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    SipServerStub          stub;

    @Before
    public void startStub() throws Exception
    {
        stub = new SipServerStub("127.0.0.1", 0);
        stub.ringMillis = 200;
    }

    @After
    public void stopStub() throws Exception
    {
        stub.close();
    }

    PhoneEngine start(String... args) throws Exception
    {
        PhoneEngine engine = TestSupport.start(dir.newFolder(), new String[] {"serveraddress=127.0.0.1:" + stub.server.getLocalPort(), "sipuser=alice", TestSupport.LOG_LEVEL},
                                               args);
        new AsyncTask(engine, AsyncTask.TASK_MAIN_LOGIC_PREINIT).waitForCompletion(10000);
        return engine;
    }

    int seen(String method)
    {
        return Collections.frequency(stub.seen, method);
    }

    SipStackHolder holder(PhoneEngine engine)
    {
        SipStackHolder h = new SipStackHolder();
        h.phone = engine.quarivia;
        h.core = engine.sipCore;
        return h;
    }

    @Test
    public void programStartRegistersRefreshesAndExitEndsIt() throws Exception
    {
        stub.expires = 2;
        PhoneEngine engine = start();
        Thread main = new Thread(engine::startTasks);
        main.start();
        waitFor(() -> engine.registered && engine.registrationState == 2);
        waitFor(() -> seen("REGISTER") >= 2);
        new AsyncTask(engine, AsyncTask.TASK_API_EXIT, holder(engine));
        main.join(5000);
        assertFalse(main.isAlive());
        assertFalse(engine.registered);
        assertTrue(engine.exiting && seen("REGISTER") >= 3);
    }

    @Test
    public void restartReconnectsAndStopUnregisters() throws Exception
    {
        PhoneEngine engine = start();
        engine.sipCore.register();
        waitFor(() -> engine.registered);
        TlsConnectionThread first = engine.sipCore.conn;
        engine.sipCore.restart(true, 1);
        waitFor(() -> seen("REGISTER") == 2 && engine.registered);
        assertTrue(first.stopped && engine.sipCore.conn != first);
        new AsyncTask(engine, AsyncTask.TASK_API_STOP, holder(engine)).waitForCompletion(5000);
        assertEquals(3, seen("REGISTER"));
        assertEquals(0, engine.registrationState);
        assertTrue(engine.sipCore.conn.stopped);
    }

    @Test
    public void callIsAnsweredWithMediaAndHangupSendsBye() throws Exception
    {
        PhoneEngine engine = start("videohandling=2");
        engine.quarivia.API_Call(-1, "testivr3");
        waitFor(() -> seen("ACK") == 1);
        MediaStarter media = engine.sipCore.calls[0].media;
        assertTrue(engine.inCall());
        assertEquals("127.0.0.1", media.remoteHost);
        assertTrue(media.remoteRtpPort > 0 && media.remoteVideoRtpPort > 0);
        assertEquals("profile-level-id=42e01f;packetization-mode=1", media.client.codecConfig(96));
        assertEquals("SipServerStub", media.client.manufacturer);
        assertEquals(media, engine.videoEndpoint);
        engine.quarivia.API_Hangup(-2);
        waitFor(() -> seen("BYE") == 1);
        assertFalse(engine.inCall());
        assertEquals(0, AsyncTask.lastRingState);
    }

    @Test
    public void hangupWhileRingingCancels() throws Exception
    {
        stub.ringMillis = 5000;
        PhoneEngine engine = start();
        engine.quarivia.API_Call(3, "testivr3");
        waitFor(() -> engine.sipCore.calls[3] != null && engine.sipCore.calls[3].ringing);
        engine.quarivia.API_Hangup(3);
        waitFor(() -> seen("ACK") == 1 && engine.sipCore.dialogs.isEmpty());
        assertEquals(1, seen("CANCEL"));
        assertEquals(0, seen("BYE"));
        assertFalse(engine.inCall());
    }

    @Test
    public void testTaskPlacesTenCallsAndEndsThem() throws Exception
    {
        PhoneEngine engine = start();
        new AsyncTask(engine, AsyncTask.TASK_TEST).waitForCompletion(20000);
        assertEquals(10, seen("INVITE"));
        waitFor(() -> seen("BYE") == 10);
        assertEquals(0, engine.activeCallCount);
    }

    @Test
    public void digestAuthenticationPassesOrRefuses() throws Exception
    {
        stub.password = "secret";
        PhoneEngine engine = start("sippassword=secret");
        engine.sipCore.register();
        waitFor(() -> engine.registered);
        engine.quarivia.API_Call(-1, "testivr3");
        waitFor(() -> seen("ACK") == 2);
        assertEquals(2, seen("INVITE"));
        // An answer to an older REGISTER is stale, not a refusal.
        byte[] stale = PhoneEngine.toBytes("SIP/2.0 401 Unauthorized\r\nCSeq: 1 REGISTER\r\n\r\n");
        engine.sipCore.handleIncoming("", 0, stale, stale.length, 0, 0, null, null, null);
        assertEquals(2, engine.registrationState);
        PhoneEngine wrong = start("sippassword=guess");
        wrong.sipCore.register();
        waitFor(() -> wrong.registrationState == 3);
        assertFalse(wrong.registered || wrong.registering);
    }

    @Test
    public void authHeadersFollowTheRfcVectors() throws Exception
    {
        PhoneEngine engine = new PhoneEngine();
        engine.random = new Random()
        {
            public int nextInt()
            {
                return 0x0a4f113b;
            }
        };
        String digest = engine.digestAuth("WWW-Authenticate: Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", "
                                          + "opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"", "/dir/index.html", "GET", "Circle Of Life", "Mufasa");
        assertTrue(digest.startsWith("Authorization: Digest username=\"Mufasa\""));
        assertTrue(digest.contains("nc=00000001, cnonce=\"0a4f113b\", response=\"6629fae49393a05397450978507c4ef1\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""));
        assertEquals("Proxy-Authorization: Basic QWxhZGRpbjpvcGVuIHNlc2FtZQ==", engine.basicAuth("Proxy-Authenticate: Basic realm=\"x\"", "open sesame", "Aladdin"));
    }

    @Test
    public void tlsLevelFourTrustsTheDownloadedCertificateForItsNameOnly() throws Exception
    {
        PhoneEngine engine = start("tlslevel=4", "serveraddress=localhost:" + stub.server.getLocalPort(), "clientcertpath=stubs/resources/sipstub.p12",
                                   "clientcertpassword=changeit");
        new AsyncTask(engine, AsyncTask.TASK_TLS_CERT_DOWNLOAD).waitForCompletion(10000);
        engine.sipCore.register();
        waitFor(() -> engine.registered);
        assertTrue(stub.clientCerts.get(0).contains("CN=localhost"));
        SipServerStub other = new SipServerStub("127.0.0.2", 0);
        PhoneEngine wrong = start("tlslevel=4", "serveraddress=127.0.0.2:" + other.server.getLocalPort());
        new AsyncTask(wrong, AsyncTask.TASK_TLS_CERT_DOWNLOAD).waitForCompletion(10000);
        assertEquals(-1, wrong.sipCore.conn.connectWithMode("127.0.0.2", other.server.getLocalPort(), 0));
        other.close();
    }

    @Test
    public void httpFramingCarriesSipWithTheClientCertificate() throws Exception
    {
        PhoneEngine engine = start("transportmode=3", "clientcertpath=stubs/resources/sipstub.p12", "clientcertpassword=changeit");
        engine.sipCore.register();
        waitFor(() -> engine.registered);
        assertTrue(stub.clientCerts.get(0).contains("CN=localhost"));
    }

    @Test
    public void proxyConnectAsksForCredentialsAfterRefusal() throws Exception
    {
        int proxyPort = freePort();
        Process tinyproxy = TestSupport.tinyproxy(dir, proxyPort);
        ServerSocket front = SipServerStub.front(0, proxyPort);
        try
        {
            PhoneEngine engine = start("transportmode=5", "manualproxy=127.0.0.1:" + front.getLocalPort(), "proxyuser=quarivia", "proxypassword=wrong",
                                       "forcedport=" + stub.server.getLocalPort(), "dialogs=true");
            AtomicBoolean connected = new AtomicBoolean();
            AtomicInteger dialogs = TestSupport.answerProxyDialogs(connected, 0);
            try
            {
                assertTrue(engine.sipCore.conn.connectWithMode("127.0.0.1", stub.server.getLocalPort(), 0) > 0);
            }
            finally
            {
                connected.set(true);
            }
            assertEquals("Proxy-Authorization: Basic cXVhcml2aWE6cHJveHlwYXNz", engine.proxyAuthHeader);
            // The first right entry connects: the proxy's 401 to the wrong one is answered with Proxy-Authorization too.
            assertEquals(1, dialogs.get());
            assertEquals(5, engine.transportMode);
        }
        finally
        {
            front.close();
            tinyproxy.destroy();
        }
    }
}
