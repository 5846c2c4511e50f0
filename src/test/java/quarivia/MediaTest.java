/*
 * Runs call media, ring tones, mixer queries and recording uploads against AudioDeviceStub, a
 * loopback UDP echo, HttpServerStub and small socket servers. Open audio lines are counted on the
 * AudioDeviceStub mixer relative to the count taken when the test instance was built, so each test
 * can check that the lines it opened are closed again. Media starts through a TASK_START_MEDIA
 * AsyncTask carrying a MediaStarter as payload, while ring tones and line closing go through
 * further task types. Uploads run HttpFileUploader threads and are judged by the engine's listener
 * notes, the server's recorded requests and pendingUploads.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.Mixer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.AudioDeviceStub;
import stubs.HttpServerStub;

public class MediaTest
{
    /**
     * Set in a static initializer so both properties are in place before any engine in these tests
     * asks javax.sound.sampled for a line.
     */
    static
    {
        // The call lines come from the audio stand-in even where a sound card is present.
        System.setProperty("javax.sound.sampled.SourceDataLine", AudioDeviceStub.class.getName());
        System.setProperty("javax.sound.sampled.TargetDataLine", AudioDeviceStub.class.getName());
    }

    @Rule
    public TemporaryFolder dir     = new TemporaryFolder();
    /**
     * Its open source and target line lists are what lines() counts.
     */
    final Mixer            device  = new AudioDeviceStub().getMixer(null);
    final List<String>     notes   = new CopyOnWriteArrayList<String>();
    /**
     * JUnit builds a new instance for each test, so this baseline is taken afresh at the start of
     * every test.
     */
    final int              before  = device.getSourceLines().length + device.getTargetLines().length;
    HttpServerStub         http;
    DatagramSocket         echo;

    /** Lines open on the stand-in now, counted from those open when the test began (others' tests may leave some). */
    int lines()
    {
        return device.getSourceLines().length + device.getTargetLines().length - before;
    }

    @After
    public void stop()
    {
        // Releasing the server and the echo socket after each test keeps their ports from staying
        // bound into the next one.
        if (http != null) http.stop();
        if (echo != null) echo.close();
    }

    PhoneEngine start(String... args)
    {
        PhoneEngine engine = TestSupport.start(dir.getRoot(), args);
        // Every engine notification lands in notes, a CopyOnWriteArrayList because listeners fire
        // on task threads while the test reads the list.
        engine.listeners.add(notes::add);
        return engine;
    }

    AsyncTask run(AsyncTask t)
    {
        // Tasks built with a type argument are already running, so start is called only on tasks
        // still NEW; a second start would throw IllegalThreadStateException.
        if (t.getState() == Thread.State.NEW)
        {
            t.start();
        }
        t.waitForCompletion(5000);
        return t;
    }

    AsyncTask startMedia(MediaStarter starter)
    {
        AsyncTask t = new AsyncTask(starter.engine);
        t.taskType = AsyncTask.TASK_START_MEDIA;
        t.payload = starter;
        // The remote media host is loopback; the remote port comes from the starter's
        // remoteRtpPort.
        t.stringArg1 = "127.0.0.1";
        return run(t);
    }

    MediaStarter starter(PhoneEngine engine, int remotePort)
    {
        MediaStarter starter = new MediaStarter(engine.session, 0);
        starter.remoteRtpPort = remotePort;
        return starter;
    }

    @Test
    public void callSendsPcmuRtpPlaysTheEchoAndTheCloseTasksCloseTheLines() throws Exception
    {
        PhoneEngine engine = start();
        echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        List<byte[]> got = new CopyOnWriteArrayList<byte[]>();
        // The echo thread records each datagram and sends it straight back to its sender, so the
        // engine receives its own RTP; the thread ends when stop() closes the socket and receive
        // throws.
        new Thread(() ->
        {
            byte[] b = new byte[2048];
            DatagramPacket p = new DatagramPacket(b, b.length);
            try
            {
                while (true)
                {
                    // receive shrinks the packet length to the last datagram, so the full capacity
                    // is restored before each receive.
                    p.setLength(b.length);
                    echo.receive(p);
                    got.add(java.util.Arrays.copyOf(b, p.getLength()));
                    echo.send(p);
                }
            }
            catch (Exception e)
            {
                // closed
            }
        }).start();
        MediaStarter starter = starter(engine, echo.getLocalPort());
        assertEquals(1, startMedia(starter).result);
        // Starting media opens exactly one playback line and one capture line.
        assertEquals(2, lines());
        Thread.sleep(1000);

        byte[] first = got.get(0);
        byte[] second = got.get(1);
        // 172 bytes are a 12-byte RTP header plus 160 mu-law samples, 20 ms at 8000 Hz; 0x80 is
        // version 2 with no padding, extension or CSRC, and a second byte of 0 is marker off with
        // payload type 0 (PCMU).
        assertEquals(172, first.length);
        assertEquals((byte) 0x80, first[0]);
        assertEquals(0, first[1]);
        // Bytes 2 and 3 are the sequence number, which rises by 1 per packet; bytes 6 and 7 are
        // the low half of the timestamp, which rises by 160, masked to 16 bits so a wrap from
        // 0xFFF0 to 0x0090 still yields 160.
        assertEquals(((first[2] & 0xFF) << 8 | first[3] & 0xFF) + 1, (second[2] & 0xFF) << 8 | second[3] & 0xFF);
        assertEquals(160, ((second[6] & 0xFF) << 8 | second[7] & 0xFF) - ((first[6] & 0xFF) << 8 | first[7] & 0xFF) & 0xFFFF);
        assertEquals((byte) 0xFF, first[12]);   // silence in mu-law
        // At one packet per 20 ms a second gives about 50 packets, so 20 leaves room for a slow
        // start.
        assertTrue(got.size() >= 20);
        // 1600 frames are 0.2 seconds of played audio at 8000 Hz.
        assertTrue(starter.player.line.getLongFramePosition() >= 1600);   // the echo was played

        // stopReceiving closes the receiver socket and ends both threads, but the audio lines stay
        // open until the two close tasks run.
        starter.stopReceiving();
        assertTrue(starter.receiver.isClosed());
        assertFalse(starter.senderThread.isAlive() || starter.receiverThread.isAlive());
        run(new AsyncTask(engine, AsyncTask.TASK_AUDIO_CLOSE_PLAYER, starter.player));
        run(new AsyncTask(engine, AsyncTask.TASK_AUDIO_CLOSE_RECORDER, starter.recorder));
        assertEquals(0, lines());
    }

    @Test
    public void mediaOnABusyPortFailsAndLeavesNoLineOpen() throws Exception
    {
        // The bound socket holds the port the engine is told to use for RTP, so the start must
        // report 0 and leave no audio line open.
        try (DatagramSocket busy = new DatagramSocket(0))
        {
            MediaStarter starter = starter(start("mediartpport=" + busy.getLocalPort()), 9);
            assertEquals(0, startMedia(starter).result);
            assertEquals(0, lines());
        }
    }

    @Test
    public void deliverPlaysOnlyPcmuRtp() throws Exception
    {
        PhoneEngine engine = start();
        MediaStarter starter = starter(engine, 9);
        // A 12-byte header, one 4-byte CSRC and 160 payload bytes; 0x81 is version 2 with a CSRC
        // count of 1, so the payload starts at byte 16.
        byte[] rtp = new byte[12 + 4 + 160];
        rtp[0] = (byte) 0x81;   // one CSRC
        assertFalse(starter.deliver("127.0.0.1", 9, rtp, rtp.length, -1, null, false));   // no player before the start
        assertEquals(1, startMedia(starter).result);
        assertTrue(starter.deliver("127.0.0.1", 9, rtp, rtp.length, -1, null, false));
        // A length of 16 ends right after the CSRC, leaving no payload, so deliver refuses it.
        assertFalse(starter.deliver("127.0.0.1", 9, rtp, 16, -1, null, false));   // header only
        // Payload type 8 is PCMA, which deliver refuses although the rest of the packet is
        // unchanged.
        rtp[1] = 8;
        assertFalse(starter.deliver("127.0.0.1", 9, rtp, rtp.length, -1, null, false));   // PCMA
        // A text datagram that is not RTP is refused as well.
        byte[] text = "CC:1".getBytes();
        assertFalse(starter.deliver("127.0.0.1", 9, text, text.length, -1, null, false));
        starter.stopReceiving();
        starter.player.close(false);
        starter.recorder.close(true);
    }

    @Test
    public void mixerTasksFindTheStandInDevice()
    {
        PhoneEngine engine = start();
        // Each mixer query must see the AudioDeviceStub device, and the text returned by
        // refreshMixers must name its mixer.
        assertTrue(run(new AsyncTask(engine, AsyncTask.TASK_GET_MIXER_INFO)).result >= 1);
        assertEquals(3, run(new AsyncTask(engine, AsyncTask.TASK_GET_AUDIO_CFG)).result);
        assertEquals(1, run(new AsyncTask(engine, AsyncTask.TASK_REFRESH_MIXERS)).result);
        assertTrue(engine.refreshMixers().contains(device.getMixerInfo().getName()));
    }

    AsyncTask ring(PhoneEngine engine, boolean start)
    {
        AsyncTask t = new AsyncTask(engine);
        t.taskType = AsyncTask.TASK_PLAY_RINGTONE;
        t.boolArg = start;
        // "outgoingcall" selects the ring-back sound; boolArg true starts it and false stops it.
        t.stringArg2 = "outgoingcall";
        return run(t);
    }

    @Test
    public void ringBackLoopsUntilTheClipTaskStopsIt() throws Exception
    {
        PhoneEngine engine = start();
        run(new AsyncTask(engine, AsyncTask.TASK_MAIN_LOGIC_PREINIT));
        // The ring-backs of calls placed at once leave one clip playing.
        Thread[] calls = new Thread[8];
        // Eight threads request ring-back at once; more than one open line afterwards would mean
        // more than one clip was started.
        for (int i = 0; i < calls.length; i++)
        {
            calls[i] = new Thread(() -> ring(engine, true));
            calls[i].start();
        }
        for (Thread call : calls)
        {
            call.join();
        }
        Thread.sleep(700);   // longer than the placeholder: it loops
        assertTrue(engine.ringClip instanceof RingClip);
        assertEquals(1, lines());
        // After the stop and a 300 ms wait, ringClip, stoppingClip and the clip's line must all be
        // gone.
        ring(engine, false);
        Thread.sleep(300);
        assertNull(engine.ringClip);
        assertNull(engine.stoppingClip);
        assertEquals(0, lines());
    }

    @Test
    public void disabledRingOrMissingRingFilePlaysNothing() throws Exception
    {
        PhoneEngine engine = start("ringdisabled=true");
        run(new AsyncTask(engine, AsyncTask.TASK_MAIN_LOGIC_PREINIT));
        ring(engine, true);
        assertNull(engine.ringClip);
        // With ringing enabled again, a path to a file that does not exist must still leave
        // ringClip null and open no line.
        engine.ringDisabled = false;
        engine.ringFile = new File(dir.getRoot(), "missing.wav").getPath();
        ring(engine, true);
        assertNull(engine.ringClip);
        assertEquals(0, lines());
    }

    File recording(String name) throws Exception
    {
        File f = new File(dir.getRoot(), name);
        // The content only has to exist; its length of 18 bytes is the number reported as
        // "uploaded 18 bytes" below.
        Files.write(f.toPath(), "RIFF recorded call".getBytes());
        return f;
    }

    @Test
    public void uploadFillsTheAddressReachesTheStandInAndKeepMode2DeletesTheFile() throws Exception
    {
        File uploads = dir.newFolder("uploads");
        http = new HttpServerStub(0, uploads, uploads, uploads);
        // FILENAME and DATE in the upload address are replaced by the file name and
        // PhoneEngine.dateString(), as the address in the finished-upload note shows.
        PhoneEngine engine = start("uploadurl=" + http.url() + "/upload/FILENAME-DATE", "uploadretry=1");
        File f = recording("call1.wav");
        // With keep mode 2 the local file is deleted after a successful upload, and "id7" reaches
        // the server as the x-callid header.
        HttpFileUploader up = new HttpFileUploader(f.getPath(), "", engine, 2, "id7", "alice", "100", "200");
        up.start();
        up.join(20000);

        assertEquals("id7", http.uploads.get(0).get("x-callid"));
        assertEquals("call1.wav", http.uploads.get(0).get("x-filename"));
        assertEquals("RIFF recorded call", new String(Files.readAllBytes(new File(uploads, "call1.wav").toPath())));
        // A note starting VREC,-1,3,3 reports a finished upload; the later tests expect
        // VREC,-1,4,3 for a failed one.
        String done = notes.stream().filter(n -> n.startsWith("VREC,-1,3,3,")).findFirst().get();
        assertTrue(done, done.contains("/upload/call1.wav-" + PhoneEngine.dateString() + ",uploaded 18 bytes"));
        assertFalse(f.exists());
        assertEquals("", engine.pendingUploads);
    }

    /** A loopback server that reads each request and answers reply, or closes without an answer when reply is empty. */
    ServerSocket answering(String reply) throws Exception
    {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() ->
        {
            while (!server.isClosed())
            {
                try (Socket s = server.accept())
                {
                    // One read of up to 64 KiB takes the request before replying; an empty reply
                    // closes the connection without any response.
                    s.getInputStream().read(new byte[65536]);
                    s.getOutputStream().write(reply.getBytes());
                }
                catch (IOException e)
                {
                }
            }
        }).start();
        return server;
    }

    @Test
    public void failedUploadsAreNeitherCountedDoneNorSentInPlainHttp() throws Exception
    {
        // no answer to the upload: it failed, the file stays pending once under the name it was given
        ServerSocket mute = answering("");
        PhoneEngine engine = start("uploadurl=http://127.0.0.1:" + mute.getLocalPort() + "/upload", "uploadretry=1");
        File f = recording("call3.wav");
        // The given name with COUNTER is stored as is in pendingUploads, paired with the local
        // path.
        HttpFileUploader up = new HttpFileUploader(f.getPath(), "call3-COUNTER.wav", engine, 2, false);
        up.start();
        up.join(20000);
        mute.close();
        // Each pending upload is kept as "name,path,", so a later start can retry it.
        assertEquals("call3-COUNTER.wav," + f.getPath() + ",", engine.pendingUploads);
        assertTrue(f.exists());

        notes.clear();
        // an https address whose TLS fails is not retried over plain http, where this server would answer 200
        ServerSocket plain = answering("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n");
        up = new HttpFileUploader("https://127.0.0.1:" + plain.getLocalPort() + "/upload", f.getPath(), "call3.wav", engine);
        up.start();
        up.join(20000);
        plain.close();
        // The https attempt may leave the https.protocols property and HttpFileUploader.tlsVersion
        // set, so both are reset before the next test.
        System.clearProperty("https.protocols");
        HttpFileUploader.tlsVersion = "";
        // The TLS handshake with a plain-HTTP server fails, giving the failure note; the absence
        // of a success note shows the upload was not repeated over http, where the server would
        // have answered 200.
        assertTrue(notes.stream().anyMatch(n -> n.startsWith("VREC,-1,4,3,")));
        assertFalse(notes.stream().anyMatch(n -> n.startsWith("VREC,-1,3,3,")));
    }

    @Test
    public void failedUploadIsKeptInPendingUploadsAndUploadedAtTheNextStart() throws Exception
    {
        // No socket listens on this port, so the upload's connection is refused.
        int closed = TestSupport.freePort();
        PhoneEngine engine = start("uploadurl=http://127.0.0.1:" + closed + "/upload", "uploadretry=1");
        File f = recording("call2.wav");
        HttpFileUploader up = new HttpFileUploader(f.getPath(), "call2.wav", engine, 2, false);
        up.start();
        up.join(20000);
        assertTrue(f.exists());
        assertEquals("call2.wav," + f.getPath() + ",", engine.pendingUploads);
        assertTrue(notes.stream().anyMatch(n -> n.startsWith("VREC,-1,4,3,")));
        // Saving writes pendingUploads to the settings file, so the next engine started in the
        // same folder begins with the entry.
        engine.saveSettingsIfAsked();
        Thread.sleep(500);

        File uploads = dir.newFolder("uploads");
        http = new HttpServerStub(0, uploads, uploads, uploads);
        engine = start("uploadurl=" + http.url() + "/upload", "keepfilessetting=2");
        assertEquals("call2.wav," + f.getPath() + ",", engine.pendingUploads);
        // The init task retries the pending upload; the loop polls up to 10 seconds for the file
        // to disappear, which keepfilessetting=2 causes after success.
        run(new AsyncTask(engine, AsyncTask.TASK_COMMON_INIT2, 0));
        for (int i = 0; i < 100 && f.exists(); i++)
        {
            Thread.sleep(100);
        }
        // The server records the upload with call2.wav under the key "file".
        assertEquals("call2.wav", http.uploads.get(0).get("file"));
        assertFalse(f.exists());
        engine.saveSettingsIfAsked();
        Thread.sleep(500);
        // A third engine confirms the emptied list was saved too.
        assertEquals("", start().pendingUploads);
    }
}
