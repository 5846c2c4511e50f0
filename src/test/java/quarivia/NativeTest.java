/*
 * Loads the native media library from target/native and drives it through Mediaench: from
 * java.library.path, from the app folder or by download into the engine's temp folder, the rules
 * that refuse loading, and the recording and playback calls with the engine's error scores. Before
 * each test onSystemPath copies the library into the library-path folder or removes it, which
 * decides where it can be found. Outcomes are read from initNative's return code, Mediaench.state
 * and the static peakState, and the log text collected in logBuffer.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.HttpServerStub;

public class NativeTest
{
    /**
     * Every copy placed by these tests is made from this file.
     */
    static final File LIB         = new File("target/native/libmediaench2x64.so");
    /**
     * java.library.path is treated here as a single folder.
     */
    static final File SYSTEM_LIB  = new File(System.getProperty("java.library.path"), LIB.getName());

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    PhoneEngine start(String... args) throws Exception
    {
        // Each engine gets its own temp folder, which holds downloaded copies, plus full logging
        // and native loading enabled; the test's own arguments follow these defaults.
        PhoneEngine engine = TestSupport.start(dir.getRoot(), new String[] {"tempdir=" + dir.newFolder(), "loglevel=5", "debuglevel=5", "nativeenabled=1"}, args);
        engine.logBuffer = new StringBuffer();
        // peakState is static, so it is reset for every engine.
        Mediaench.peakState = 0;
        return engine;
    }

    /** Puts the stand-in library on java.library.path (the surefire argLine names the folder), or takes it off. */
    static void onSystemPath(boolean on) throws Exception
    {
        // Deleting first lets Files.copy succeed, since without REPLACE_EXISTING it refuses an
        // existing target.
        SYSTEM_LIB.delete();
        if (on)
        {
            SYSTEM_LIB.getParentFile().mkdirs();
            Files.copy(LIB.toPath(), SYSTEM_LIB.toPath());
        }
    }

    /**
     * Returns the log so far and empties the buffer, so each step's checks see only the lines that
     * step produced.
     */
    static String takeLog(PhoneEngine engine)
    {
        String s = engine.logBuffer.toString();
        engine.logBuffer.setLength(0);
        return s;
    }

    @Test
    public void libraryOnLibraryPathStartsAndLogsItsVersion() throws Exception
    {
        onSystemPath(true);
        PhoneEngine engine = start();
        // With true the library loads on its own; the loop polls up to 100 times at 50 ms until
        // state reaches 5.
        Mediaench m = new Mediaench(engine, 0, true);
        for (int i = 0; i < 100 && m.state < 5; i++)
        {
            Thread.sleep(50);
        }
        m.shutdown();
        // The library reports version 30, and the same number appears in the logged event.
        assertEquals(30, m.version);
        assertEquals(5, Mediaench.peakState);
        assertTrue(engine.logBuffer.toString().contains("EVENT,mediaench vx found 30"));
    }

    @Test
    public void loadsFromLocalPathThenWebAndReusesTheWebCache() throws Exception
    {
        onSystemPath(false);
        File app = dir.newFolder("app");
        File files = dir.newFolder("files");
        PhoneEngine engine = start("appdir=" + app);
        Files.copy(LIB.toPath(), new File(app, "mediaench2x64.so").toPath());
        // initNative returns 2 on a load; the log must show the system-path attempt failing and
        // then the copy in appdir being loaded.
        assertEquals(2, new Mediaench(engine, 0, false).initNative());
        String log = takeLog(engine);
        assertTrue(log.contains("load from system failed") && log.contains("loaded from file b7b"));

        // a short cache file is a broken download, and one of another hash than libhash is not trusted: neither is loaded, the
        // library is downloaded again
        Files.move(new File(app, "mediaench2x64.so").toPath(), new File(files, "mediaench2x64.so").toPath());
        Files.write(new File(engine.tempDir, "mediaench2x6400.so").toPath(), new byte[10]);
        Files.copy(LIB.toPath(), new File(engine.tempDir, "mediaench2x64.so").toPath());
        Files.write(new File(engine.tempDir, "mediaench2x64.so").toPath(), new byte[1], StandardOpenOption.APPEND);
        // libHash is the lowercase hex SHA-256 of the real library, zero-padded to 64 digits, so
        // only an exact copy of it matches.
        engine.libHash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(LIB.toPath()))));
        HttpServerStub http = new HttpServerStub(0, files, files, files);
        // serverUrl points at the server's /files path, which serves the library just moved into
        // files.
        engine.serverUrl = http.url() + "/files";
        try
        {
            assertEquals(2, new Mediaench(engine, 0, false).initNative());
        }
        finally
        {
            http.stop();
        }
        log = takeLog(engine);
        // The log must name the downloaded 00 cache file as the one loaded and contain none of the
        // loadlib0, loaded2 or loaded3 lines.
        assertTrue(log.contains("loaded5 from " + engine.addSeparator(engine.tempDir) + "mediaench2x6400.so"));
        assertFalse(log.contains("loadlib0") || log.contains("loaded2") || log.contains("loaded3"));

        // web first (webloadsetting): the cache serves it though the system path has it and the server is gone
        onSystemPath(true);
        // With webLoadSetting "1" the web source is tried first; the copy cached by the previous
        // step is loaded although the server has been stopped and the system path has the library
        // again.
        engine.webLoadSetting = "1";
        Mediaench m = new Mediaench(engine, 0, false);
        assertEquals(2, m.initNative());
        assertEquals(5, m.state);
        log = takeLog(engine);
        assertTrue(log.contains("loaded1 from " + engine.addSeparator(engine.tempDir) + "mediaench2x6400.so"));
        assertFalse(log.contains("load from system"));
    }

    @Test
    public void refusedWhenDisabledOrTurnedOffAndNeverOnLinuxHosts() throws Exception
    {
        onSystemPath(true);
        PhoneEngine engine = start("nativeenabled=0");
        Mediaench m = new Mediaench(engine, 0, false);
        // With native loading disabled, initNative returns -11 and state stays at 2.
        assertEquals(-11, m.initNative());
        assertEquals(2, m.state);

        engine = start("usenativeaudio=3");
        // With usenativeaudio=3, canLoadForHost is false on this host.
        assertFalse(Mediaench.canLoadForHost(engine));

        // found nowhere: turned off, and the saved reason keeps it off unless forced
        onSystemPath(false);
        // Found nowhere, initNative returns -3, sets useNativeAudio to 0 and saves "6" as
        // usenativeaudioturnedoffat.
        assertEquals(-3, new Mediaench(engine, 0, false).initNative());
        assertEquals(0, engine.useNativeAudio);
        assertEquals("6", engine.config.get("usenativeaudioturnedoffat"));
        // With useNativeAudio 1 that saved value still blocks loading (-2) even though the library
        // is back; with 3 it loads and returns 2.
        engine.useNativeAudio = 1;
        onSystemPath(true);
        assertEquals(-2, new Mediaench(engine, 0, false).initNative());
        engine.useNativeAudio = 3;
        assertEquals(2, new Mediaench(engine, 0, false).initNative());
    }

    @Test
    public void recordAndPlayGoThroughTheLibraryWithTheErrorScores() throws Exception
    {
        onSystemPath(true);
        PhoneEngine engine = start();
        Mediaench m = new Mediaench(engine, 0, false);
        // Before initNative, the record init fails with -7 and leaves recErrorScore untouched.
        assertEquals(-7, m.audioRecInit(0, "", 8000, 1));
        assertEquals(0, engine.recErrorScore);
        m.initNative();
        byte[] buf = new byte[320];

        // A sample rate of 0 fails and sets the score to 100; a read before open adds 1, making
        // 101; two 320-byte reads after open bring it to -9; closing clears recEngine, which is
        // this instance, and a read after close gives -3.
        assertEquals(-1, m.audioRecInit(0, "", 0, 1));
        assertEquals(100, engine.recErrorScore);
        assertEquals(1, m.audioRecInit(0, "", 8000, 1));
        assertEquals(-1, m.audioRecRead(0, buf, 0, 320));
        assertEquals(101, engine.recErrorScore);
        assertEquals(1, m.audioRecOpen(0));
        assertEquals(320, m.audioRecRead(0, buf, 0, 320));
        assertEquals(320, m.audioRecRead(0, buf, 0, 320));
        assertEquals(-9, engine.recErrorScore);
        engine.recEngine = m;
        assertEquals(1, m.audioRecClose(0));
        assertNull(engine.recEngine);
        assertEquals(-1, m.audioRecRead(0, buf, 0, 320));
        assertEquals(-3, engine.recErrorScore);

        // On the playback side a last argument of 0 fails and sets the score to 100; a 320-byte
        // write returns 320 with score -3, a 4000-byte write returns 0 and leaves it, and a write
        // after close fails with score -2.
        assertEquals(-1, m.audioPlayInit(0, "", 8000, 0));
        assertEquals(100, engine.playErrorScore);
        assertEquals(1, m.audioPlayInit(0, "", 8000, 1));
        assertEquals(1, m.audioPlayOpen(0));
        assertEquals(320, m.audioPlayWrite(0, buf, 320));
        assertEquals(-3, engine.playErrorScore);
        assertEquals(0, m.audioPlayWrite(0, new byte[4000], 4000));
        assertEquals(-3, engine.playErrorScore);
        engine.playEngine = m;
        assertEquals(1, m.audioPlayClose(0));
        assertNull(engine.playEngine);
        assertEquals(-1, m.audioPlayWrite(0, buf, 320));
        assertEquals(-2, engine.playErrorScore);
        m.shutdown();
    }
}
