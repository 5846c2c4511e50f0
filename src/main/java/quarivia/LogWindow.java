package quarivia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.SystemColor;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * Swing window that shows log text; a 100 ms timer drives RefreshAction.
 */
public class LogWindow extends JFrame {
    public Timer refreshTimer = null;
    PhoneEngine host = null;
    BorderLayout layout = new BorderLayout();
    JScrollPane logScroll = new JScrollPane();
    JTextArea logArea = new JTextArea();

    public LogWindow(PhoneEngine host) {
        try {
            this.initLayout();
            this.host = host;
            // The timer starts in the constructor. If setup throws, the trace is printed and the
            // window may be left without a timer.
            this.refreshTimer = new Timer(100, new RefreshAction(this));
            this.refreshTimer.start();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    private void initLayout() throws Throwable {
        this.getContentPane().setLayout(this.layout);
        this.setTitle("Logs");
        this.addWindowListener(new WindowCloseAdapter(this));
        this.logScroll.getViewport().setBackground(Color.pink);
        this.logScroll.setForeground(Color.orange);
        this.logScroll.setAutoscrolls(true);
        this.logScroll.setDoubleBuffered(true);
        this.logArea.setBackground(Color.black);
        this.logArea.setForeground(Color.white);
        this.logArea.setDoubleBuffered(true);
        this.logArea.setToolTipText("");
        this.logArea.setCaretColor(Color.white);
        this.logArea.setEditable(false);
        this.logArea.setSelectedTextColor(Color.red);
        this.logArea.setSelectionColor(SystemColor.inactiveCaptionText);
        this.getContentPane().add(this.logScroll, "Center");
        this.logScroll.getViewport().add(this.logArea);
        this.logArea.setText("Logs: ");
    }

    /**
     * Closing resets logLines, empties logBuffer under its own monitor and drops it, so no text is
     * kept for a window that is gone. It also clears logUi.logframe so the host no longer refers
     * to this frame, and disposes the frame (which stops its timer), so the program can end.
     */
    public void onWindowClose(WindowEvent event) {
        try {
            if (this.host != null) {
                PhoneEngine.logLines = 0;
                if (this.host.logBuffer != null) {
                    synchronized (this.host.logBuffer) {
                        this.host.logBuffer.setLength(0);
                    }
                    this.host.logBuffer = null;
                }

                if (this.host.logUi != null && this.host.logUi.logframe != null) {
                    this.host.logUi.logframe = null;
                }
            }
            this.dispose();
        } catch (Throwable e) {
        }

    }

    /** Stops the refresh timer with the frame: a running timer keeps the AWT threads, and so the program, alive. */
    public void dispose() {
        if (this.refreshTimer != null) {
            this.refreshTimer.stop();
        }
        super.dispose();
    }
}
