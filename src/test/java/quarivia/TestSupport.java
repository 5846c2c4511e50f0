/*
 * Shared helpers for the tests: building an engine from settings, polling a condition with a
 * deadline, picking a free port, starting a tinyproxy process that accepts connections, and
 * answering password dialogs from a background thread. start builds one argument list, and because
 * a later setting wins, anything a test passes overrides the defaults placed before it. waitFor is
 * the common wait. It polls every 100 ms and fails the test through an assertion if the condition
 * never holds. tinyproxy uses waitFor to know the proxy is listening, and answerProxyDialogs uses
 * find to reach the password field inside a dialog.
 */
package quarivia;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.junit.rules.TemporaryFolder;

/** Helpers the tests share. */
final class TestSupport
{
    /** The log level of the tests' engines where a test sets none: -Dloglevel, else 2. */
    static final String LOG_LEVEL = "loglevel=" + System.getProperty("loglevel", "2");

    /**
     * No instances are made; every member is static.
     */
    private TestSupport()
    {
    }

    /** An engine on dataDir with the settings, then more, as program arguments (a later setting wins). */
    static PhoneEngine start(File dataDir, String[] settings, String... more)
    {
        List<String> all = new ArrayList<String>();
        all.add("datadir=" + dataDir);
        // Name lookups stay on this machine (port 1, where nothing answers) unless a test names its DNS server.
        all.add("dnsserver=127.0.0.1:1");
        // The caller's settings follow the two defaults, so they can override datadir or
        // dnsserver. The extra arguments come last and override both.
        all.addAll(Arrays.asList(settings));
        all.addAll(Arrays.asList(more));
        PhoneEngine engine = new PhoneEngine();
        engine.init(new PhoneConfig(all.toArray(new String[0])));
        return engine;
    }

    static void waitFor(BooleanSupplier condition) throws Exception
    {
        // The default limit is 150 tenths, which is 15 seconds.
        waitFor(condition, 150);
    }

    static void waitFor(BooleanSupplier condition, int tenths) throws Exception
    {
        // Polls at most tenths times, 100 ms apart, and stops early once the condition holds. With
        // tenths at 0 the loop does not run at all.
        for (int i = 0; i < tenths && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
        // The condition is checked once more after the loop, so it still passes if it turned true
        // during the last sleep. A false result fails the test with an AssertionError.
        assertTrue(condition.getAsBoolean());
    }

    static int freePort() throws Exception
    {
        // Port 0 lets the system choose a free port. The socket is closed on return, so the port
        // is free at that moment but not held.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    /** tinyproxy with stubs/tinyproxy.conf on port, once it takes connections. */
    static Process tinyproxy(TemporaryFolder dir, int port) throws Exception
    {
        File conf = dir.newFile("tinyproxy.conf");
        // Copies the shared config and replaces the exact text "Port 8888" with the chosen port.
        // Everything else in the file is kept.
        Files.write(conf.toPath(), new String(Files.readAllBytes(new File("stubs/tinyproxy.conf").toPath())).replace("Port 8888", "Port " + port).getBytes());
        // -d keeps tinyproxy in the foreground, so this Process handle controls it. Its output and
        // errors both go to tp.log in the temporary folder.
        Process tinyproxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath()).redirectErrorStream(true).redirectOutput(dir.newFile("tp.log")).start();
        try
        {
            // The proxy counts as ready once a plain TCP connect to the port succeeds. Each probe
            // socket is closed at once.
            waitFor(() ->
            {
                try (Socket s = new Socket("127.0.0.1", port))
                {
                    return true;
                }
                catch (Exception e)
                {
                    return false;
                }
            });
        }
        catch (Throwable e)
        {
            // If the proxy never listens within the default wait, it is ended before the failure
            // propagates, so it does not outlive the test.
            tinyproxy.destroy();
            throw e;
        }
        return tinyproxy;
    }

    /** The user types the right password into each proxy dialog after waitMillis and presses OK, until stop; counts the dialogs. */
    static AtomicInteger answerProxyDialogs(AtomicBoolean stop, long waitMillis)
    {
        AtomicInteger dialogs = new AtomicInteger();
        new Thread(() ->
        {
            // The first sleep keeps a dialog unanswered for waitMillis.
            PhoneEngine.sleepMillis(waitMillis);
            while (!stop.get())
            {
                PhoneEngine.sleepMillis(100);
                for (Window w : Window.getWindows())
                {
                    // Only a visible JDialog whose content holds a JOptionPane is considered.
                    JOptionPane pane = w.isVisible() && w instanceof JDialog ? find(((JDialog) w).getContentPane(), JOptionPane.class) : null;
                    // A pane still waiting for input has UNINITIALIZED_VALUE. Once setValue is
                    // called the pane no longer matches, so each dialog is counted and answered
                    // once.
                    if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE)
                    {
                        dialogs.incrementAndGet();
                        find(pane, JPasswordField.class).setText("proxypass");
                        pane.setValue(JOptionPane.OK_OPTION);
                    }
                }
            }
        }).start();
        return dialogs;
    }

    static <T> T find(Container c, Class<T> type)
    {
        for (Component child : c.getComponents())
        {
            // Depth-first search in component order. A matching child is returned directly;
            // otherwise a container child is searched before its next sibling. Returns null when
            // nothing matches.
            T t = type.isInstance(child) ? type.cast(child) : child instanceof Container ? find((Container) child, type) : null;
            if (t != null)
            {
                return t;
            }
        }
        return null;
    }
}
