package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Driven by the log window's timer: moves new text from the engine's logBuffer into the window. */
class RefreshAction implements ActionListener
{
    LogWindow window;

    RefreshAction(LogWindow window)
    {
        this.window = window;
    }

    public void actionPerformed(ActionEvent e)
    {
        StringBuffer buffer = window.host == null ? null : window.host.logBuffer;
        if (buffer == null || buffer.length() < 1)
        {
            return;
        }
        String text;
        synchronized (buffer)
        {
            text = buffer.toString();
            buffer.setLength(0);
        }
        window.logArea.append(text);
        window.logArea.setCaretPosition(window.logArea.getDocument().getLength());
    }
}
