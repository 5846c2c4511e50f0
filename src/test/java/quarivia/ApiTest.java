/*
 * Drives WpApi on each transport as an outside client would. Each test starts an engine in a
 * temporary folder with key=value settings, runs the preinit task, starts one API task and talks
 * to it over loopback. Answers are checked line by line, and readUntil skips notifications that
 * arrive in between. After each test engine.exiting is set so the polling loops end.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static quarivia.TestSupport.freePort;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.SipServerStub;

public class ApiTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    PhoneEngine            engine;
    BufferedReader         in;
    /**
     * Set by talk and shared by readUntil and the tests.
     */
    PrintWriter            out;

    void start(String... args)
    {
        engine = TestSupport.start(dir.getRoot(), args);
        // Waits for preinit to finish so the engine is set up before an API task starts.
        new AsyncTask(engine, AsyncTask.TASK_MAIN_LOGIC_PREINIT).waitForCompletion(10000);
    }

    @After
    public void stop()
    {
        engine.exiting = true;
    }

    void talk(Socket s) throws Exception
    {
        s.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
        // Auto-flush makes each println reach the server at once.
        out = new PrintWriter(s.getOutputStream(), true);
    }

    /** Connects once the server task listens. */
    Socket connect(javax.net.SocketFactory factory, int port) throws Exception
    {
        // The API task starts asynchronously, so refused connections are retried: 52 attempts 100
        // ms apart, about 5 s, before the ConnectException is rethrown.
        for (int i = 0; ; i++)
        {
            try
            {
                return factory.createSocket("127.0.0.1", port);
            }
            catch (java.net.ConnectException e)
            {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    String readUntil(String wanted) throws Exception
    {
        String line;
        // line.equals(null) is always false, so readUntil(null) reads to the end of the stream and
        // returns null there.
        while ((line = in.readLine()) != null && !line.equals(wanted))
        {
            // other notifications
        }
        return line;
    }

    @Test
    public void callThroughTheTcpServerSendsNotificationsBackUntilExit() throws Exception
    {
        // Port 0 lets the stub SIP server take any free port, which the engine's serveraddress
        // then names.
        SipServerStub stub = new SipServerStub("127.0.0.1", 0);
        int           port = freePort();
        start("apiport=" + port, "serveraddress=127.0.0.1:" + stub.server.getLocalPort(), "sipuser=alice");
        new AsyncTask(engine, AsyncTask.TASK_WPAPI_TCP_SERVER);
        talk(connect(javax.net.SocketFactory.getDefault(), port));
        out.println("API_Call,-1,testivr3");
        // The command's answer must be the first line, ahead of any call notification.
        assertEquals("OK,API_Call,-1,testivr3", in.readLine());
        assertEquals("STATUS,Speaking 0", readUntil("STATUS,Speaking 0"));
        assertTrue(engine.inCall());
        // A negative line hangs up every line.
        out.println("API_Hangup,-2");
        assertEquals("OK,API_Hangup,-2", readUntil("OK,API_Hangup,-2"));
        // Polls the stub for up to 5 s until the hang-up's BYE reaches it.
        for (int i = 0; i < 50 && !stub.seen.contains("BYE"); i++) Thread.sleep(100);
        assertTrue(stub.seen.contains("BYE") && !engine.inCall());
        out.println("API_Exit");
        // After API_Exit, the server's exit cleanup closes this client, so the next read meets end
        // of stream rather than the 5 s timeout.
        assertNull(readUntil(null));
        // The handler removes its listener only after its socket fails, so this waits for that.
        for (int i = 0; i < 50 && !engine.listeners.isEmpty(); i++) Thread.sleep(100);
        assertTrue(engine.exiting && engine.listeners.isEmpty());
        stub.close();
    }

    @Test
    public void wrongLinesGetErrorsAndTheConnectionStays() throws Exception
    {
        int port = freePort();
        start("apiport=" + port);
        new AsyncTask(engine, AsyncTask.TASK_WPAPI_TCP_SERVER);
        talk(connect(javax.net.SocketFactory.getDefault(), port));
        out.println("API_Dial,1,200");
        // The four wrong lines hit separate paths: unknown name, an unparsable line number, a line
        // the engine cannot use, and a missing argument that indexes past the split.
        assertEquals("ERROR,unknown command,API_Dial,1,200", in.readLine());
        out.println("API_Call,x,200");
        assertEquals("ERROR,bad arguments,API_Call,x,200", in.readLine());
        out.println("API_Call,99,bob");
        assertEquals("ERROR,no free line,API_Call,99,bob", in.readLine());
        out.println("API_Hangup");
        assertEquals("ERROR,bad arguments,API_Hangup", in.readLine());
        out.println("API_Stop,1");
        assertEquals("OK,API_Stop,1", in.readLine());
        // fullStopRequested is set asynchronously by the stop task, so it is polled for up to
        // about 1 s.
        for (int i = 0; i < 50 && !PhoneEngine.fullStopRequested; i++) Thread.sleep(20);
        assertTrue(PhoneEngine.fullStopRequested && PhoneEngine.stopMode == 1);
    }

    @Test
    public void tlsServerUsesTheKeyStoreOfTheSettings() throws Exception
    {
        // The same store serves as the server's key store and as the client's trust store, so the
        // client trusts the server's certificate.
        String store = new File(getClass().getResource("/apikeys.p12").toURI()).getPath();
        int    port  = freePort();
        start("apitlsport=" + port, "apikeystore=" + store, "apikeystorepassword=changeit");
        new AsyncTask(engine, AsyncTask.TASK_WPAPI_TLS_SERVER);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("/apikeys.p12"), "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        talk(connect(ctx.getSocketFactory(), port));
        out.println("API_Hangup,-2");
        assertEquals("OK,API_Hangup,-2", in.readLine());
    }

    @Test
    public void tcpClientConnectsOutAndTakesCommands() throws Exception
    {
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            start("apiclientport=" + listener.getLocalPort());
            new AsyncTask(engine, AsyncTask.TASK_WPAPI_TCP_CLIENT);
            listener.setSoTimeout(5000);
            talk(listener.accept());
            out.println("API_Hangup,1");
            assertEquals("OK,API_Hangup,1", in.readLine());
            // Reaches the test through the listener that handleSrvTcpClient registered.
            engine.sendNotification("STATUS,out", 0);
            assertEquals("STATUS,out", in.readLine());
        }
    }

    @Test
    public void udpCommandIsAnsweredToTheSender() throws Exception
    {
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            int port = freePort();
            start("apiudpport=" + port);
            new AsyncTask(engine, AsyncTask.TASK_WPAPI_TCP_UDP);
            udp.setSoTimeout(200);
            byte[]         b      = "API_Hangup,1\n".getBytes("UTF-8");
            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
            // Datagrams sent before the UDP task binds are lost, so the command is resent every
            // 200 ms, up to 27 times, until an answer comes.
            for (int i = 0; ; i++)
            {
                udp.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
                try
                {
                    udp.receive(answer);
                    break;
                }
                catch (SocketTimeoutException e)
                {
                    if (i > 25) throw e;
                }
            }
            // sendTo appends the newline to every answer.
            assertEquals("OK,API_Hangup,1\n", new String(answer.getData(), 0, answer.getLength(), "UTF-8"));
            // Goes to udpPeer, which the command above set to this test socket.
            engine.sendNotification("STATUS,udp", 0);
            udp.receive(answer);
            assertEquals("STATUS,udp\n", new String(answer.getData(), 0, answer.getLength(), "UTF-8"));
        }
    }
}
