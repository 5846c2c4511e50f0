/*
 * Tests the engine's tunnel transport, modes 4 and 5, against a TunnelServerStub built around a
 * SipServerStub. Each test gets a new stub from startStub and a new data folder. stopStub closes
 * the stub and resets the static xorEnabled and tlsSeed to 1 and 0, so a value left by one test
 * does not reach the next. start points an engine at the stub's TLS port and waits for the preinit
 * task. registered then also registers and waits for the registered flag. callEchoesRtp is the
 * shared call check for both the direct tunnel and the tunnel through tinyproxy.
 */
package quarivia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static quarivia.TestSupport.freePort;
import static quarivia.TestSupport.waitFor;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.SipServerStub;
import stubs.TunnelServerStub;

public class TunnelTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    TunnelServerStub       stub;

    @Before
    public void startStub() throws Exception
    {
        stub = new TunnelServerStub(new SipServerStub("127.0.0.1", 0), 0, 0);
        stub.sip.ringMillis = 100;
    }

    @After
    public void stopStub() throws Exception
    {
        stub.close();
        PhoneEngine.xorEnabled = 1;
        PhoneEngine.tlsSeed = 0;
    }

    PhoneEngine start(String... args) throws Exception
    {
        // Every engine here runs as alice in transport mode 4 against the stub's TLS port. The
        // args come last, so a test can override any of these, as
        // transportFiveRunsThroughTinyproxy does with transportmode=5.
        PhoneEngine engine = TestSupport.start(dir.newFolder(), new String[] {"sipuser=alice", "transportmode=4", "serveraddress=127.0.0.1:" + stub.tls.getLocalPort(),
                                                                   TestSupport.LOG_LEVEL}, args);
        // Waits up to 10 s for the preinit task before the engine is used.
        new AsyncTask(engine, AsyncTask.TASK_MAIN_LOGIC_PREINIT).waitForCompletion(10000);
        return engine;
    }

    PhoneEngine registered(String... args) throws Exception
    {
        PhoneEngine engine = start(args);
        engine.sipCore.register();
        // Polls the registered flag for up to the default 15 s.
        waitFor(() -> engine.registered);
        return engine;
    }

    /** A call's RTP goes out through the engine's TunnelSender and its echo, marked 'g', is played. */
    void callEchoesRtp(PhoneEngine engine) throws Exception
    {
        engine.quarivia.API_Call(-1, "testivr3");
        // At least 25 RTP packets must reach the stub before playback is checked.
        waitFor(() -> stub.rtp.get() >= 25);
        MediaStarter media = engine.sipCore.calls[0].media;
        // The player must have advanced 3200 frames (20 × 160), which shows that the echoed audio
        // was actually played.
        waitFor(() -> media.player.line.getLongFramePosition() >= 20 * 160);
        // Received packets are handed to the connection's lastRtpEndpoint, so it must be this
        // call's media.
        assertEquals(media, engine.sipCore.conn.lastRtpEndpoint);
        // Some packets arrived framed, but never more framed packets than RTP packets.
        assertTrue(stub.frames.get() > 0 && stub.frames.get() <= stub.rtp.get());
        engine.quarivia.API_Hangup(-2);
    }

    @Test
    public void transportFourRegistersThroughTheFirstPacketAndXorKeys() throws Exception
    {
        PhoneEngine engine = registered();
        // The stub records the keys the client sent. With xor on, that is exactly the engine's
        // frameKey, as a single-element list.
        assertEquals(Arrays.asList(engine.frameKey), stub.clientKeys);
        assertTrue(engine.sipCore.conn.rxXorKey > 0);
        // The tunnel must be up and the status must be 2.
        assertTrue(engine.isTunnelUp() && engine.getStatus() == 2);
    }

    @Test
    public void withoutXorTheClientSendsPlainAndStillReadsTheServersKey() throws Exception
    {
        PhoneEngine engine = registered("xorenabled=0");
        // With xor off, the client's recorded key is 0, yet the receive key learned from the
        // server is still set.
        assertEquals(Arrays.asList(0), stub.clientKeys);
        assertTrue(engine.sipCore.conn.rxXorKey > 0);
    }

    @Test
    public void callRtpLeavesInSenderFramesAndComesBackToTheMedia() throws Exception
    {
        PhoneEngine engine = registered();
        // totalSent is static and shared by every engine, so the test compares it against its
        // value before the call.
        long before = PhoneEngine.totalSent;
        callEchoesRtp(engine);
        assertTrue(PhoneEngine.totalSent > before);
        // The engine's own sender thread keeps running after the call.
        assertTrue(engine.tunnelSender.isAlive());
    }

    @Test
    public void transportFiveRunsThroughTinyproxy() throws Exception
    {
        int proxyPort = freePort();
        Process tinyproxy = TestSupport.tinyproxy(dir, proxyPort);
        // The engine gets front's port as its manual proxy, not tinyproxy's port directly.
        ServerSocket front = SipServerStub.front(0, proxyPort);
        try
        {
            // The user leaves the credentials dialog open past the REGISTER's 15 s wait: the connection registers once it is up.
            AtomicBoolean up = new AtomicBoolean();
            TestSupport.answerProxyDialogs(up, 16000);
            PhoneEngine engine = start("transportmode=5", "manualproxy=127.0.0.1:" + front.getLocalPort(), "proxyuser=quarivia", "forcedport=" + stub.plain.getLocalPort(),
                                       "dialogs=true");
            // Register runs on its own thread, so this thread can keep polling while the
            // credentials dialog is unanswered.
            new Thread(engine.sipCore::register).start();
            // 300 tenths gives 30 s, which covers the 16 s answer delay plus registration.
            waitFor(() -> engine.registered, 300);
            // Ends the dialog-answering thread.
            up.set(true);
            assertEquals(5, engine.transportMode);
            assertEquals(Arrays.asList(engine.frameKey), stub.clientKeys);
            callEchoesRtp(engine);
        }
        finally
        {
            front.close();
            tinyproxy.destroy();
        }
    }

    @Test
    public void stoppingTheSenderSendsWhatIsQueuedAndEndsItsThread() throws Exception
    {
        PhoneEngine engine = registered();
        // A separate sender, not the engine's own tunnelSender.
        TunnelSender sender = new TunnelSender(engine);
        for (int i = 0; i < 40; i++)
        {
            QueueItem item = new QueueItem();
            item.packet = new Packet(null);
            // Forty kind-5 items, each 173 bytes long and starting with 'g', the mark of RTP in
            // the tunnel.
            item.kind = 5;
            item.data = new byte[173];
            item.data[0] = 'g';
            item.length = 173;
            item.timestamp = PhoneEngine.nowMillis();
            sender.enqueue(item);
        }
        // Stop is signalled before the thread starts. The thread must still send all 40 queued
        // items before it ends.
        sender.signalStop();
        sender.start();
        sender.join(5000);
        assertFalse(sender.isAlive() || sender.running);
        assertTrue(sender.pending.isEmpty());
        // All 40 items must reach the stub as RTP.
        waitFor(() -> stub.rtp.get() >= 40);
        // Stopping the SIP core also ends the engine's own sender thread.
        engine.sipCore.stop();
        assertFalse(engine.tunnelSender.isAlive());
    }

    @Test
    public void markersKeysAndPacketSplitting() throws Exception
    {
        PhoneEngine engine = start();
        byte[] first = new byte[19];
        // The same framing checks run with seed 0 and with seed 20.
        for (int seed : new int[] {0, 20})
        {
            PhoneEngine.tlsSeed = seed;
            assertEquals(19, engine.framePacket(first, 99, false, false, true));
            assertEquals(3, engine.countMarkers(first, 19));
            // The first byte is 99 minus an offset: 7 for a seed of 0 or 1, otherwise the seed
            // itself, compared as a byte. With seed 0, first[0] is 92; with seed 20, it is 79.
            assertEquals(99, (byte) (first[0] + (seed <= 1 ? 7 : seed)));
        }
        byte[] text = PhoneEngine.encodeRaw("REGISTER sip:127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/TLS 10.0.0.1:5061\r\n\r\n");
        // Plain SIP text contains no markers.
        assertEquals(0, engine.countMarkers(text, text.length));

        List<byte[]> got = new CopyOnWriteArrayList<byte[]>();
        TlsConnectionThread conn = new TlsConnectionThread(engine.sipCore);
        // This endpoint records each delivered packet instead of playing it.
        conn.lastRtpEndpoint = new MediaStarter(engine.sipCore, 0)
        {
            public boolean deliver(String host, int port, byte[] data, int length, int code, Object arg, boolean flag)
            {
                // Copies only the first length bytes of data.
                return got.add(Arrays.copyOf(data, length));
            }
        };
        byte[] stream = new byte[58];   // three packets: 'g' and 13 bytes, ended by "Da6A", a marker, a '.' marker
        stream[0] = stream[18] = stream[38] = 'g';
        Arrays.fill(stream, 1, 14, (byte) 1);
        System.arraycopy("Da6A".getBytes(), 0, stream, 14, 4);
        Arrays.fill(stream, 19, 32, (byte) 2);
        // The layout leaves six bytes for each putMarker call, up to the next 'g' or the end of
        // the stream.
        engine.putMarker(stream, 32, false);
        Arrays.fill(stream, 39, 52, (byte) 3);
        engine.putMarker(stream, 52, true);
        conn.splitPackets(stream, 10);   // no end in the first read: kept for the next
        // This read completes packet one. Packet two's marker is cut at byte 35, so it stays
        // buffered for the third read, which ends packets two and three.
        conn.splitPackets(Arrays.copyOfRange(stream, 10, 35), 25);
        conn.splitPackets(Arrays.copyOfRange(stream, 35, 58), 23);
        assertEquals(3, got.size());
        for (int i = 0; i < 3; i++)
        {
            byte[] want = new byte[13];
            Arrays.fill(want, (byte) (i + 1));
            // Each delivered payload is just its 13 fill bytes, without the leading 'g' or the
            // ending.
            assertArrayEquals(want, got.get(i));
        }
        assertEquals(0, engine.tunnel.prepare(new byte[20], 15, 0));
    }
}
