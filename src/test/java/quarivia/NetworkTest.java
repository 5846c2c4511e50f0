/*
 * Checks DNS lookups, server-address tracking, HTTP request tasks, the contact check, local
 * address, geo data, licence and delayed start-up against a dnsmasq process and a shared
 * HttpServerStub, both started once for the class. Each engine is pointed at dnsmasq through its
 * dnsserver setting and records its notifications in notes. Tasks built with a type start
 * themselves, so run only joins them and reads their answer. Tests that need other DNS answers
 * start their own dnsmasq on a free port and restart it with new host records while the engine
 * keeps running.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.HttpServerStub;
import stubs.SipServerStub;

/** Area B: DNS, HTTP, contact check, local address, geo, licence and the delayed start-up against dnsmasq and the HTTP stand-in. */
public class NetworkTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Static so that one HTTP server and one resolver serve every test of the class.
     */
    static HttpServerStub http;
    static Process        dns;
    static int            dnsPort;
    final List<String>    notes = new ArrayList<String>();

    @BeforeClass
    public static void startStandIns() throws Exception
    {
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        http = new HttpServerStub(0, new File("stubs/users.txt"), tmp, tmp);
        // The UDP socket is bound only long enough to read a free port number for dnsmasq.
        dnsPort = freePort();
        dns = dnsmasq(dnsPort);
    }

    @AfterClass
    public static void stopStandIns() throws Exception
    {
        http.stop();
        dns.destroy();
        dns.waitFor();
    }

    static int freePort() throws Exception
    {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            return s.getLocalPort();
        }
    }

    /** dnsmasq with the stubs/ configuration on port, running once it says it started. */
    static Process dnsmasq(int port, String... more) throws Exception
    {
        // --keep-in-foreground keeps dnsmasq a direct child that destroy can end, and
        // --log-facility=- sends its log to stderr, which is merged into the stream read below.
        List<String> cmd = new ArrayList<String>(Arrays.asList("dnsmasq", "--conf-file=stubs/dnsmasq.conf", "--port=" + port, "--keep-in-foreground", "--log-facility=-"));
        cmd.addAll(Arrays.asList(more));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // Reads output until a line contains "started", so queries are sent only once dnsmasq
        // listens; if the output ends first the process is returned anyway.
        for (String line = r.readLine(); line != null && !line.contains("started"); line = r.readLine())
        {
        }
        return p;
    }

    PhoneEngine start(String... args)
    {
        // These static fields outlive each engine, so every start resets them before the arguments
        // apply.
        PhoneEngine.portKnockA = 0;
        PhoneEngine.portKnockInfo = 0;
        PhoneEngine.licenseKey = "";
        // Test arguments follow the defaults and win over them, so a test's dnsserver replaces the
        // shared one.
        PhoneEngine e = TestSupport.start(dir.getRoot(), new String[] {"loglevel=5", "dnsserver=127.0.0.1:" + dnsPort}, args);
        e.quarivia.auto_register = 1;
        e.logBuffer = new StringBuffer();
        e.listeners.add(notes::add);
        return e;
    }

    static AsyncTask run(PhoneEngine e, int type, String s1, String s2) throws Exception
    {
        AsyncTask t = new AsyncTask(e, type, s1, s2);
        // This constructor has already started the task; join waits at most 10 seconds for its
        // answer.
        t.join(10000);
        return t;
    }

    boolean noted(String text) throws Exception
    {
        // Notes arrive from task threads, so this polls up to 50 times at 100 ms before giving up.
        for (int i = 0; i < 50 && !notes.contains(text); i++)
        {
            Thread.sleep(100);
        }
        return notes.contains(text);
    }

    @Test
    public void dnsLookupsGiveTheServedRecordsOrDash() throws Exception
    {
        PhoneEngine e = start();
        // An SRV answer comes back as target:port and is kept in lastSrvResult; unknown names give
        // "-", and once all lookups end the counters and pendingLookups are back to zero and
        // empty.
        assertEquals("sip.quarivia.test:5061", run(e, AsyncTask.TASK_DNS_LOOKUP_SRV, "_sips._tcp.quarivia.test", "").answer);
        assertEquals("sip.quarivia.test:5061", e.lastSrvResult);
        assertEquals("-", run(e, AsyncTask.TASK_DNS_LOOKUP_SRV, "_sips._tcp.none.quarivia.test", "forced").answer);
        assertEquals("127.0.0.1", run(e, AsyncTask.TASK_DNS_LOOKUP_A, "sip.quarivia.test", "").answer);
        assertEquals("127.0.0.1", e.cachedAddress("sip.quarivia.test", false));
        assertEquals("-", run(e, AsyncTask.TASK_DNS_LOOKUP_A, "none.quarivia.test", "forced").answer);
        assertEquals(0, e.srvLookups + e.aLookups);
        assertEquals("", e.pendingLookups);

        // The alternate resolver is the system's name service, which knows localhost.
        e.dnsResolverMode = 1;
        assertEquals("127.0.0.1", run(e, AsyncTask.TASK_DNS_LOOKUP_A, "localhost", "").answer);
    }

    @Test
    public void lookupIsPendingUntilASilentServerTimesOut() throws Exception
    {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            PhoneEngine e = start("dnsserver=127.0.0.1:" + silent.getLocalPort());
            // While the silent server has not answered, pendingLookups holds one entry such as
            // "s+1234+_sips._tcp.quarivia.test;" and srvLookups counts it; after the timeout the
            // answer is "-" and both are cleared.
            AsyncTask t = new AsyncTask(e, AsyncTask.TASK_DNS_LOOKUP_SRV, "_sips._tcp.quarivia.test", "", 1500);
            Thread.sleep(500);
            assertTrue(e.pendingLookups.matches("s\\+[0-9]+\\+_sips._tcp.quarivia.test;"));
            assertEquals(1, e.srvLookups);
            t.join(10000);
            assertEquals("-", t.answer);
            assertEquals("", e.pendingLookups);
            assertEquals(0, e.srvLookups);
        }
    }

    @Test
    public void changedServerAddressIsAppliedAnnouncedAndRestartsWithBackOff() throws Exception
    {
        int port = freePort();
        Process d = dnsmasq(port, "--host-record=moving.quarivia.test,127.0.0.1");
        try
        {
            PhoneEngine e = start("dnsserver=127.0.0.1:" + port, "serveraddress=moving.quarivia.test");
            e.registrationState = 2;
            e.registered = true;
            // The A lookup fills the cache, so the first G lookup finds the same address and
            // restartCount stays 0.
            run(e, AsyncTask.TASK_DNS_LOOKUP_A, "moving.quarivia.test", "");
            assertEquals("127.0.0.1", run(e, AsyncTask.TASK_DNS_LOOKUP_G, "moving.quarivia.test", "").answer);
            assertEquals(0, e.restartCount);

            // Each pass restarts dnsmasq with a new address for the same name; the G lookup must
            // return it, announce it as SERVERADDRESS and update the cache.
            for (String address : new String[] {"127.0.0.2", "127.0.0.3"})
            {
                d.destroy();
                d.waitFor();
                d = dnsmasq(port, "--host-record=moving.quarivia.test," + address);
                assertEquals(address, run(e, AsyncTask.TASK_DNS_LOOKUP_G, "moving.quarivia.test", "").answer);
                assertTrue(notes.contains("SERVERADDRESS,moving.quarivia.test," + address));
                assertEquals(address, e.cachedAddress("moving.quarivia.test", false));
            }
            assertEquals(2, e.restartCount);
            assertEquals("moving.quarivia.test,moving.quarivia.test,moving.quarivia.test,", e.resolvedHosts);
            // The second change comes within the minute of back-off: only the first restarts the stack.
            assertEquals(1, e.logBuffer.toString().split("restart sipstack on server address change", -1).length - 1);
        }
        finally
        {
            d.destroy();
            d.waitFor();
        }
    }

    @Test
    public void serverNamedThroughSrvGivesTheCertificateAndItsTargetIsWatched() throws Exception
    {
        SipServerStub stub = new SipServerStub("127.0.0.1", 0);
        stub.expires = 2;
        int port = freePort();
        // The SRV record points the sips service of srv.quarivia.test at target.quarivia.test on
        // the SIP server's port, and target resolves to loopback.
        String srv = "--srv-host=_sips._tcp.srv.quarivia.test,target.quarivia.test," + stub.server.getLocalPort();
        Process d = dnsmasq(port, srv, "--host-record=target.quarivia.test,127.0.0.1");
        try
        {
            PhoneEngine e = start("dnsserver=127.0.0.1:" + port, "serveraddress=srv.quarivia.test", "sipuser=alice", "tlslevel=3");
            // Preinit runs before the certificate download, which must leave a trustedContext for
            // the TLS registration.
            new AsyncTask(e, AsyncTask.TASK_MAIN_LOGIC_PREINIT).waitForCompletion(10000);
            new AsyncTask(e, AsyncTask.TASK_TLS_CERT_DOWNLOAD).waitForCompletion(10000);
            assertTrue(e.trustedContext != null);
            e.sipCore.register();
            TestSupport.waitFor(() -> e.registered);
            d.destroy();
            d.waitFor();
            d = dnsmasq(port, srv, "--host-record=target.quarivia.test,127.0.0.2");
            assertTrue(noted("SERVERADDRESS,target.quarivia.test,127.0.0.2"));
        }
        finally
        {
            d.destroy();
            d.waitFor();
            stub.close();
        }
    }

    @Test
    public void httpRequestTasksAnswerWithOrWithoutNotification() throws Exception
    {
        PhoneEngine e = start();
        // A GET is answered with the server's echo of method, path, query and empty body and also
        // raises an ANSWER note; the SCURL task posts its body and, like its failure on a closed
        // port, raises no note.
        assertEquals("method=GET;path=/echo;query=a=1;body=", run(e, AsyncTask.TASK_HTTP_REQ, http.url() + "/echo?a=1", null).answer);
        assertTrue(notes.contains("ANSWER,RESULT:method=GET;path=/echo;query=a=1;body=, REQUEST:" + http.url() + "/echo?a=1,EOFANSWER"));
        notes.clear();
        assertEquals("method=POST;path=/p;query=;body=x=2", run(e, AsyncTask.TASK_HTTP_REQ_SCURL, http.url() + "/p", "x=2").answer);
        assertEquals("ERROR: no answers", run(e, AsyncTask.TASK_HTTP_REQ_SCURL, "http://127.0.0.1:" + freePort() + "/", null).answer);
        assertTrue(notes.isEmpty());
    }

    @Test
    public void contactCheckSplitsExistingAndMissing() throws Exception
    {
        PhoneEngine e = start("apiurl=" + http.url() + "/api", "contactlist=alice,carol,bob", "contactcheckenabled=true");
        // The check sends the contact list as exists=...; alice and bob come back with 1, so carol
        // lands in the missing list, and both lists are comma-wrapped.
        run(e, AsyncTask.TASK_API_REQ, "exists=" + e.contactList, null);
        assertTrue(notes.contains("SERVERCONTACTS,alice:1,bob:1"));
        assertEquals(",alice,bob,", e.existingContacts);
        assertEquals(",carol,", e.missingContacts);

        // an answer past 100 characters is read whole
        PhoneEngine many = start("apiurl=" + http.url() + "/api", "contactlist=alice,bob");
        // Sixteen alice entries make the answer long, and the duplicates still collapse to one
        // alice in existingContacts.
        run(many, AsyncTask.TASK_API_REQ, "exists=" + "alice,".repeat(16) + "bob", null);
        assertEquals(",alice,bob,", many.existingContacts);

        // Without an API address nothing exists.
        PhoneEngine none = start("contactlist=alice");
        run(none, AsyncTask.TASK_API_REQ, "exists=alice", null);
        assertTrue(notes.contains("SERVERCONTACTS,noneexists"));
        assertEquals(",alice,", none.missingContacts);
    }

    @Test
    public void localAddressIsTheRouteToTheProbe() throws Exception
    {
        PhoneEngine e = start("probeaddress=127.0.0.1");
        run(e, AsyncTask.TASK_LOCAL_IP_FROM_GOOGLE, null, null);
        assertEquals("127.0.0.1", e.localIp);
        PhoneEngine none = start();
        run(none, AsyncTask.TASK_LOCAL_IP_FROM_GOOGLE, null, null);
        assertEquals("-", none.localIp);
    }

    @Test
    public void geoAnswerIsKeptInTheSettings() throws Exception
    {
        PhoneEngine e = start("geourl=" + http.url() + "/geo");
        run(e, AsyncTask.TASK_CHECK_GEO, null, null);
        // The geo answer is kept in the settings under "geo".
        assertEquals("127.0.0.1,LO", e.config.get("geo"));
    }

    @Test
    public void licenceIsMissingRefusedOrUnverified() throws Exception
    {
        PhoneEngine e = start("licenseurl=" + http.url() + "/license");
        // An empty key gives result 1, and delayed start-up then switches to demo mode; a key the
        // server rejects gives 9, an unreachable server gives 2, and the LICENSE notes arrive
        // asynchronously, hence noted.
        run(e, AsyncTask.TASK_CHECK_LICENSE, "", null);
        assertEquals(1, e.licenseResult);
        run(e, AsyncTask.TASK_DELAYED_STARTUP_TASKS, null, null);
        assertTrue(notes.contains("STATUS,Switched to demo mode on user abort"));

        run(e, AsyncTask.TASK_CHECK_LICENSE, "ABCD-1234", null);
        assertEquals(9, e.licenseResult);
        assertTrue(noted("LICENSE,9,invalid license key"));

        PhoneEngine unreachable = start("licenseurl=http://127.0.0.1:" + freePort() + "/license");
        run(unreachable, AsyncTask.TASK_CHECK_LICENSE, "ABCD-1234", null);
        assertEquals(2, unreachable.licenseResult);
        assertTrue(noted("LICENSE,2,license key is unverified or expired"));
    }

    @Test
    public void delayedStartupKnocksTheServerAndTheServiceHosts() throws Exception
    {
        try (DatagramSocket knocks = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket service = new DatagramSocket(59998, InetAddress.getLoopbackAddress()))
        {
            // The 5-second timeouts make receive throw instead of hanging when a datagram never
            // comes.
            knocks.setSoTimeout(5000);
            service.setSoTimeout(5000);
            PhoneEngine e = start("portknocka=1", "portknockinfo=" + knocks.getLocalPort(), "serveraddress=sip.quarivia.test", "servicedomain=quarivia.test");
            new AsyncTask(e, AsyncTask.TASK_DELAYED_STARTUP_TASKS);
            DatagramPacket p = new DatagramPacket(new byte[200], 200);
            // The first datagram arrives on the knock socket named by portknockinfo; the next two
            // arrive on the service socket, and the first of those is checked.
            knocks.receive(p);
            service.receive(p);
            String payload = new String(p.getData(), 0, p.getLength());
            // The payload is a token of digits and lowercase letters, a fixed encrypted text, then
            // the same token again, matched through the back-reference \1.
            assertTrue(payload, payload.matches("([0-9a-z]+)encrypted__5__HgM/A0gFTUwFDwcsTVxLYhs=\\1"));
            service.receive(p);
            assertTrue(e.startupDone);
            assertTrue(notes.contains("STATUS,Ready"));
            // The hidden third host stays unresolved and is skipped.
            for (int i = 0; i < 50 && !e.logBuffer.toString().contains("failed to 2 / encrypted__5__FFsIF14MVhhDDg== / \n"); i++)
            {
                Thread.sleep(100);
            }
            assertTrue(e.logBuffer.toString().contains("failed to 2 / encrypted__5__FFsIF14MVhhDDg== / \n"));
        }
    }
}
