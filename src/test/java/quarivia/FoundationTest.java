/*
 * Exercises the engine's base services on engines built by TestSupport.start in a fresh temporary
 * folder for each test: settings from file and arguments, logging filtered by level, the log
 * window, file writes queued through pendingFiles, and ending child processes. Each test starts
 * its own engine, so no state carries over except files left in its folder. File-writing tests
 * wait for the asynchronous task to empty pendingFiles before they check what is on disk.
 */
package quarivia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FoundationTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Every engine reads its settings file from the rule's folder, so a file written there before
     * this call is the one it loads.
     */
    PhoneEngine start(String... args)
    {
        return TestSupport.start(dir.getRoot(), args);
    }

    @Test
    public void settingsComeFromFileAndArgumentsWin() throws Exception
    {
        // The file sets loglevel to 2, but the argument loglevel=7 must override it, while keys
        // found only in the file (serveraddr, videohandling) still apply.
        Files.write(new File(dir.getRoot(), PhoneConfig.FILE_NAME).toPath(), "loglevel=2\nserveraddr=sip.test\nvideohandling=2\n".getBytes());
        PhoneEngine engine = start("loglevel=7");
        assertEquals(7, engine.logLevel);
        assertEquals(2, engine.videoHandling);
        assertEquals("sip.test", engine.config.serveraddr);
        // The mixed-case key "logLevel" still finds the value 7 of loglevel, and an absent key
        // returns the given default 9.
        assertEquals(7, engine.loadSetting("logLevel", 0));
        assertEquals(9, engine.loadSetting("missing", 9));
    }

    @Test
    public void logIsFilteredByLevelAndKeptForTheWindow()
    {
        PhoneEngine engine = start("loglevel=3");
        // A fresh buffer collects only lines logged from now on; with loglevel 3, the level 3 line
        // is kept and the level 4 line is dropped.
        engine.logBuffer = new StringBuffer();
        engine.log(3, "EVENT,kept");
        engine.log(4, "EVENT,dropped");
        assertTrue(engine.logBuffer.toString().contains("EVENT,kept"));
        assertFalse(engine.logBuffer.toString().contains("dropped"));
    }

    @Test
    public void logWindowShowsLogAndClosingDropsBuffer() throws Exception
    {
        PhoneEngine engine = start("logwindow=true", "loglevel=5");
        LogWindow window = engine.quarivia.logframe;
        engine.log(3, "EVENT,to the window");
        // The window takes text from the engine on its refresh timer, so the test waits before
        // reading logArea.
        Thread.sleep(400);
        assertTrue(window.logArea.getText().contains("EVENT,to the window"));
        // Text still in the buffer when the window closes is discarded with the buffer: closing
        // nulls logBuffer and the frame reference, stops the timer and disposes the window.
        engine.logBuffer.append("pending");
        window.onWindowClose(null);
        assertEquals(null, engine.logBuffer);
        assertEquals(null, engine.quarivia.logframe);
        assertFalse(window.refreshTimer.isRunning() || window.isDisplayable());
        window.dispose();
    }

    @Test
    public void savedSettingReachesTheFileThroughTheWriteTask() throws Exception
    {
        PhoneEngine engine = start();
        engine.saveSetting("ringdisabled", 1);
        // saveSetting alone does not write the file; saveSettingsIfAsked hands the write to a task
        // that lists the file in pendingFiles until it is done.
        engine.saveSettingsIfAsked();
        File file = new File(engine.config.file());
        // Polls up to 50 times at 50 ms, about 2.5 seconds, for the write task to clear its entry.
        for (int i = 0; i < 50 && !engine.pendingFiles.isEmpty(); i++)
        {
            Thread.sleep(50);
        }
        assertEquals("", engine.pendingFiles);
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("ringdisabled=1"));
        // A second engine started in the same folder reads the saved value back, so the setting
        // reached the file.
        assertEquals(1, start().loadSetting("ringdisabled", 0));
    }

    @Test
    public void binaryFileTaskWritesBytesAndClearsItsPendingEntry() throws Exception
    {
        PhoneEngine engine = start();
        String name = new File(dir.getRoot(), "b.bin").getPath();
        // pendingFiles holds comma-wrapped names; the task removes its own ",name," entry, which
        // leaves "" here.
        engine.pendingFiles = "," + name + ",";
        AsyncTask t = new AsyncTask(engine);
        t.taskType = AsyncTask.TASK_WRITE_BINARY_FILE;
        t.bytes = new byte[] {1, 2, 3, 4};
        // intArg1 is the byte count: only the first 3 of the 4 bytes reach the file.
        t.intArg1 = 3;
        t.stringArg1 = name;
        t.start();
        t.join(5000);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(name).toPath()));
        assertEquals("", engine.pendingFiles);
    }

    @Test
    public void processDestroyEndsAChildAfterGraceButNotTheKeptOne() throws Exception
    {
        PhoneEngine engine = start();
        Process child = new ProcessBuilder("sleep", "30").start();
        Process kept = new ProcessBuilder("cat").start();
        // keptProcess marks a process the destroy task must leave running; for it the task only
        // clears the field.
        engine.keptProcess = kept;
        long t0 = System.currentTimeMillis();
        AsyncTask a = new AsyncTask(engine, AsyncTask.TASK_PROCESS_DESTROY2, child, "sleep");
        AsyncTask b = new AsyncTask(engine, AsyncTask.TASK_PROCESS_DESTROY2, kept, "");
        a.join(10000);
        b.join(10000);
        // The destroy task waits a grace period before ending the child, so at least 4.5 seconds
        // pass before both joins return.
        assertTrue(System.currentTimeMillis() - t0 >= 4500);
        assertTrue(child.waitFor(2, java.util.concurrent.TimeUnit.SECONDS));
        assertTrue(kept.isAlive());
        assertEquals(null, engine.keptProcess);
        kept.destroy();
    }

    @Test
    public void killByNameEndsOnlyOwnDescendants() throws Exception
    {
        PhoneEngine engine = start();
        // The shell backgrounds sleep 31 and exits, so that sleep is no longer a descendant of
        // this JVM.
        new ProcessBuilder("sh", "-c", "sleep 31 >/dev/null 2>&1 &").start().waitFor();
        ProcessHandle foreign = ProcessHandle.allProcesses()
                                             .filter(h -> h.info().commandLine().orElse("").endsWith("sleep 31")).findFirst().get();
        Process own = new ProcessBuilder("sleep", "32").start();
        // killByName must end this JVM's own sleep 32, so its waitFor returns, but leave the
        // orphaned sleep alive.
        engine.killByName("sleep");
        own.waitFor();
        assertTrue(foreign.isAlive());
        foreign.destroy();
    }
}
