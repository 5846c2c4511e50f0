/*
 * Runs the engine's video paths end to end with real ffmpeg and ffplay processes. A clip made once
 * per class acts as the camera. Evidence comes from three places: the engine's listener notes show
 * which VIDEO,START and VIDEO,STOP events it reported, players() counts matching descendant
 * processes of this JVM, and a screen capture looks for the test picture's yellow to confirm that
 * a player shows video. noPlayersLeft runs before each test so players still ending from one test
 * are not counted in the next. Players are started and stopped through AsyncTask task types, and
 * the tests wait on engine fields such as ffmpegState rather than on process handles. The last
 * tests cover binary lookup, SDP-driven encoder settings, and the profile-level-id and codec
 * tables.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static quarivia.TestSupport.waitFor;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.SipServerStub;

/** Video through the real ffmpeg and ffplay; the players need a display (Xvfb, as .ci/run gives). */
public class VideoTest
{
    @ClassRule
    public static TemporaryFolder clipDir = new TemporaryFolder();
    /**
     * The clip's path, shared by all tests and set once by makeClip.
     */
    static String                 clip;
    @Rule
    public TemporaryFolder        dir     = new TemporaryFolder();
    /**
     * A concurrent list, because waitFor polls read it while the engine adds notes.
     */
    final List<String>            notes   = new CopyOnWriteArrayList<String>();

    /** An 8 s test picture (colour bars) that ffmpeg sends as the camera. */
    @BeforeClass
    public static void makeClip() throws Exception
    {
        clip = new File(clipDir.getRoot(), "clip.mp4").getPath();
        // lavfi's testsrc produces the picture at 320x240 and 15 fps for 8 s, encoded as H.264 in
        // yuv420p.
        new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15", "-t", "8", "-c:v", "libx264",
                           "-pix_fmt", "yuv420p", clip).inheritIO().start().waitFor();
        // A non-empty file is the only check of the encode.
        assertTrue(new File(clip).length() > 0);
    }

    /** Players of an earlier test may still be ending: their stop tasks end every ffmpeg or ffplay of this process by name. */
    @Before
    public void noPlayersLeft() throws Exception
    {
        // Waits up to 10 s for no ffmpeg or ffplay descendants, and for no live AsyncTask whose
        // type lies between TASK_STOP_FFMPEG and TASK_STOP_FFPLAY2.
        waitFor(() -> players() == 0 && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof AsyncTask && t.isAlive()
                && ((AsyncTask) t).taskType >= AsyncTask.TASK_STOP_FFMPEG && ((AsyncTask) t).taskType <= AsyncTask.TASK_STOP_FFPLAY2), 100);
    }

    PhoneEngine start(String... args)
    {
        // The data directory is the test's temporary root, so the SDP files land where the tests
        // read them.
        PhoneEngine engine = TestSupport.start(dir.getRoot(), new String[] {TestSupport.LOG_LEVEL}, args);
        engine.listeners.add(notes::add);
        return engine;
    }

    boolean noted(String prefix)
    {
        return notes.stream().anyMatch(n -> n.startsWith(prefix));
    }

    /** ffmpeg and ffplay processes started by this test run. */
    static long players()
    {
        // Counts every descendant, not just direct children, whose command path ends in /ffmpeg or
        // /ffplay. A process whose command cannot be read does not count.
        return ProcessHandle.current().descendants().filter(h -> h.info().command().map(c -> c.endsWith("/ffmpeg") || c.endsWith("/ffplay")).orElse(false))
                            .count();
    }

    /** Pixels of the screen in the yellow of the test picture's bars. */
    static int yellowPixels() throws Exception
    {
        BufferedImage screen = new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
        int n = 0;
        // Samples every second pixel in each direction, which is a quarter of the screen.
        for (int y = 0; y < screen.getHeight(); y += 2)
        {
            for (int x = 0; x < screen.getWidth(); x += 2)
            {
                int rgb = screen.getRGB(x, y);
                // A sample is yellow when red and green are above 190 and blue is below 70. For
                // example, 0xFFFF00 counts, but white 0xFFFFFF does not because its blue is 255.
                n += (rgb >> 16 & 255) > 190 && (rgb >> 8 & 255) > 190 && (rgb & 255) < 70 ? 1 : 0;
            }
        }
        return n;
    }

    static boolean picture()
    {
        try
        {
            // More than 500 yellow samples counts as a picture. A capture that throws, for example
            // with no display, counts as no picture.
            return yellowPixels() > 500;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Test
    public void videoCallSendsTheFileWithFfmpegPlaysTheEchoAndHangupStopsBoth() throws Exception
    {
        SipServerStub stub = new SipServerStub("127.0.0.1", 0);
        stub.ringMillis = 100;
        try
        {
            PhoneEngine engine = start("serveraddress=127.0.0.1:" + stub.server.getLocalPort(), "sipuser=alice", "videohandling=2", "ip=" + clip, "gopsize=10");
            new AsyncTask(engine, AsyncTask.TASK_MAIN_LOGIC_PREINIT).waitForCompletion(10000);
            engine.quarivia.API_Call(-1, "testivr3");
            // Both ffmpegState and remoteVideoState must reach 4 within 5 s.
            waitFor(() -> engine.ffmpegState == 4 && engine.remoteVideoState == 4, 50);
            MediaStarter media = engine.sipCore.calls[0].media;
            // The type-3 START note carries the encoder parameters. With no fmtp from the remote,
            // they include 42e01f, baseline, yuv420p and level 3.1, the same values
            // parseProfileLevelId gives for 42e01f.
            assertTrue(noted("VIDEO,START,3,0,,127.0.0.1," + media.remoteVideoRtpPort + ",H264,96,7,2000,0,24,0,1280,720,42e01f,baseline,yuv420p,3.1,1,"));
            // Type 2 is the remote player, as playTypeName(2) names it.
            assertTrue(noted("VIDEO,START,2,0,,127.0.0.1," + media.remoteVideoRtpPort + ",H264,96,"));
            String command = engine.ffmpegProcess.info().commandLine().orElse("");
            // The input must be the clip, and the output must be RTP with payload 96 sent to the
            // call's remote video port.
            assertTrue(command, command.contains(" -i " + clip + " ") && command.endsWith("-payload_type 96 rtp://127.0.0.1:" + media.remoteVideoRtpPort));
            // ffplay plays what the stand-in echoes to the offered port, from the SDP that createSdp wrote
            assertTrue(engine.readFile(dir.getRoot() + "/video_remote.sdp", false).contains("m=video " + (media.localPort + 2) + " RTP/AVP 96\r\n"));
            // Allows up to 6 s for the yellow bars to appear on screen.
            waitFor(VideoTest::picture, 60);

            engine.quarivia.API_Hangup(-2);
            // Hangup must produce both STOP notes and leave no players within 8 s.
            waitFor(() -> noted("VIDEO,STOP,3,0,") && noted("VIDEO,STOP,2,0,") && players() == 0, 80);
            assertFalse(engine.videoSending);
        }
        finally
        {
            stub.close();
        }
    }

    /** API_ExitEx and the shutdown hook end the process right after API_Exit: by then it has ended the players. */
    @Test
    public void exitEndsThePlayers() throws Exception
    {
        // This ffplay is started by the test, not by the engine, yet it is still a descendant of
        // this process.
        Process player = new ProcessBuilder("ffplay", "-loglevel", "quiet", clip).start();
        PhoneEngine engine = start();
        new AsyncTask(engine, AsyncTask.TASK_MAIN_LOGIC_PREINIT).waitForCompletion(10000);
        engine.quarivia.API_Exit();
        // Passes only if that ffplay has exited within 2 s after API_Exit returns.
        assertTrue(player.waitFor(2, TimeUnit.SECONDS));
    }

    @Test
    public void localAndStreamPreviewsStartAndStopAsPublicCalls() throws Exception
    {
        int port;
        try (DatagramSocket free = new DatagramSocket())
        {
            // Clearing the low bit makes the port even; for example, 40001 becomes 40000.
            port = free.getLocalPort() & ~1;
        }
        PhoneEngine engine = start("ip=" + clip, "videotargetip=127.0.0.1", "videotargetport=" + port);
        // This task is not waited on; the wait below watches ffmpegState instead.
        new AsyncTask(engine, AsyncTask.TASK_START_FFMPEG, 0);
        waitFor(() -> engine.ffmpegState == 4, 50);
        // Play types 5 and 6 are the local preview and the stream preview.
        new AsyncTask(engine, AsyncTask.TASK_START_FFPLAY, 0, 5).waitForCompletion(5000);
        new AsyncTask(engine, AsyncTask.TASK_START_FFPLAY, 0, 6).waitForCompletion(8000);
        assertEquals(4, engine.previewState);
        assertEquals(4, engine.streamPreviewState);
        // The local preview opens a 480x360 window.
        assertTrue(engine.previewProcess.info().commandLine().orElse("").contains("-x 480 -y 360 -hide_banner -window_title quarivia -Local video preview direct"));
        // the stream preview reads ffmpeg's SDP moved to its own port, 20 below the target
        String sdp = engine.readFile(dir.getRoot() + "/video_preview.sdp", false);
        // With a target port of 40000, the preview SDP offers video on 39980.
        assertTrue(sdp, sdp.contains("m=video " + (port - 20) + " RTP/AVP 96"));
        waitFor(VideoTest::picture, 60);

        // The stop tasks are not awaited individually; the wait below checks all three states and
        // the process count.
        new AsyncTask(engine, AsyncTask.TASK_STOP_FFPLAY, 0, 5);
        new AsyncTask(engine, AsyncTask.TASK_STOP_FFPLAY, 0, 6);
        new AsyncTask(engine, AsyncTask.TASK_STOP_FFMPEG, 0);
        waitFor(() -> engine.previewState == 0 && engine.streamPreviewState == 0 && engine.ffmpegState == 0 && players() == 0, 80);
        assertTrue(noted("VIDEO,STOP,5,0,") && noted("VIDEO,STOP,6,0,") && noted("VIDEO,STOP,3,0,"));
    }

    @Test
    public void binariesAreFoundOnceAndANoCameraListingIsEmpty() throws Exception
    {
        File myPlayer = dir.newFile("myffplay");
        // The ffmpeg path names a file that does not exist. The ffplay path names an empty file
        // that does exist.
        PhoneEngine engine = start("ffmpegpath=/nonexistent/ffmpeg", "ffplaypath=" + myPlayer, "videohandling=2");
        // Before the check runs, the configured path is returned as it stands.
        assertEquals("/nonexistent/ffmpeg", engine.ffBinaryPath(true, true));
        new AsyncTask(engine, AsyncTask.TASK_CHECK_FFMPEG_BIN, 0).waitForCompletion(5000);
        // one search finds both: a setting that names a file wins, else PATH
        String ffmpeg = engine.ffBinaryPath(true, true);
        // The missing ffmpeg setting is replaced by an executable found on PATH.
        assertTrue(ffmpeg, ffmpeg.endsWith(File.separator + "ffmpeg") && new File(ffmpeg).canExecute());
        // myffplay is a file, so its setting is kept.
        assertEquals(myPlayer.getPath(), engine.ffBinaryPath(false, true));
        // The precheck flag is static and shared by all engines.
        assertTrue(PhoneEngine.ffmpegPrechecked);

        engine.precheckVideoDevices(0);
        // The device check is done once videoDeviceTask is cleared.
        waitFor(() -> engine.videoDeviceTask == null, 50);
        assertEquals("", engine.getVideoDeviceList(1, false));
    }

    @Test
    public void remoteSdpShapesTheSendingAndNoCameraEndsIt() throws Exception
    {
        // loglevel=5 comes after LOG_LEVEL and so overrides it.
        PhoneEngine engine = start("videotargetip=127.0.0.1", "videotargetport=15500", "loglevel=5");
        MediaStarter m = new MediaStarter(engine.sipCore, 1);
        // The remote offers payloads 96 and 100, with 100 mapped to VP8, and an fmtp for 96 with
        // profile 640028, max-br 500 and max-fr 10.
        m.client = new ClientInfo("m=video 15500 RTP/AVP 96 100\r\na=rtpmap:100 VP8/90000\r\n"
                                  + "a=fmtp:96 profile-level-id=640028;packetization-mode=0;max-br=500;max-fr=10\r\n", "peer");
        m.remoteHost = "127.0.0.1";
        m.remoteRtpPort = 15498;
        engine.videoEndpoint = m;
        // "vp8" matches the rtpmap's "VP8", so the lookup ignores case and uses the remote's
        // payload number.
        assertEquals(100, engine.payloadType("vp8"));
        // level 4.0 allows full HD; the remote's max-br and max-fr lower the table's 5000 kbit/s and 30 fps
        new AsyncTask(engine, AsyncTask.TASK_START_FFMPEG, 1);
        waitFor(() -> noted("VIDEO,START,"), 50);
        // In 640028, 0x64 is the High profile and 0x28 is 40, which is level 4.0.
        assertTrue(notes.toString(), noted("VIDEO,START,3,1,,127.0.0.1,15500,H264,96,11,500,500,10,10,1920,1080,640028,high,yuv420p,4.0,0,"));
        // no camera (/dev/video0) and no file: ffmpeg ends and the sending stops
        waitFor(() -> (engine.ffmpegState == 2 || engine.ffmpegState == 0) && players() == 0, 80);
        assertFalse(engine.videoSending);

        engine.createSdp(m, 2, "", "test");
        // The written SDP offers localPort + 2 for video and keeps the remote's fmtp line for 96.
        assertEquals("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=quarivia\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=video " + (m.localPort + 2) + " RTP/AVP 96\r\n"
                     + "a=rtpmap:96 H264/90000\r\na=fmtp:96 profile-level-id=640028;packetization-mode=0;max-br=500;max-fr=10\r\n",
                     new String(Files.readAllBytes(new File(dir.getRoot(), "video_remote.sdp").toPath()), "UTF-8"));
    }

    @Test
    public void profileLevelIdsAndCodecCodes()
    {
        PhoneEngine engine = start();
        assertTrue(engine.parseProfileLevelId("42e01f"));
        // In 42e01f, 0x42 is Baseline and 0x1f is 31, which is level 3.1. The extra field is
        // empty.
        assertEquals("baseline yuv420p 3.1 ", engine.parsedProfile + " " + engine.parsedPixelFormat + " " + engine.parsedLevel + " " + engine.parsedExtra);
        assertTrue(engine.parseProfileLevelId("7A1032"));
        // In 7A1032, 0x7A is 122 (High 4:2:2) and 0x32 is 50, which is level 5.0. This profile
        // also carries the extra "-g 1".
        assertEquals("high422 yuv422p 5.0  -g 1", engine.parsedProfile + " " + engine.parsedPixelFormat + " " + engine.parsedLevel + " " + engine.parsedExtra);
        assertTrue(engine.parseProfileLevelId("42f00b"));
        // Level byte 0x0b with constraint_set3 set in 0xf0 reads as level 1b.
        assertEquals("1b", engine.parsedLevel);
        assertTrue(engine.parseProfileLevelId("4d000b"));
        // 0x4d is Main, and with no constraint_set3, 0x0b reads as 1.1.
        assertEquals("main 1.1", engine.parsedProfile + " " + engine.parsedLevel);
        // Rejected inputs: empty, five digits, non-hex, profile byte 58, and level byte 08.
        for (String bad : new String[] {"", "42e01", "42e0zz", "580028", "420008"})
        {
            assertFalse(bad, engine.parseProfileLevelId(bad));
        }
        // A rejected input leaves the last successful parse, 4d000b, unchanged.
        assertEquals("main 1.1", engine.parsedProfile + " " + engine.parsedLevel);

        // Lower case and a "/90000" clock suffix still match H264. An unknown name gives 0.
        assertEquals(-1020, engine.codecType("h264/90000"));
        assertEquals(-1029, engine.codecType("H265"));
        assertEquals(0, engine.codecType("AV1"));
        assertEquals("VP9", engine.codecName(-1028));
        // -1026 and 0 both map to an empty name.
        assertEquals("", engine.codecName(-1026));
        assertEquals("", engine.codecName(0));
        // H263 gets its static payload number 34, and H264 gets the dynamic 96.
        assertEquals(34, engine.payloadType("H263"));
        assertEquals(96, engine.payloadType("H264"));
        // With no endpoint, the default profile-level-id is 42000a and the quality is 0.
        assertEquals("42000a", engine.profileLevelId(null, 96, true));
        assertEquals(0, engine.videoQuality(null, 96));
        assertEquals("remote local preview stream preview", engine.playTypeName(2) + " " + engine.playTypeName(5) + " " + engine.playTypeName(6));
    }
}
