package quarivia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Hands the log window's closing on to LogWindow.onWindowClose. */
class WindowCloseAdapter extends WindowAdapter
{
    LogWindow window;

    WindowCloseAdapter(LogWindow window)
    {
        this.window = window;
    }

    public void windowClosing(WindowEvent e)
    {
        window.onWindowClose(e);
    }
}
