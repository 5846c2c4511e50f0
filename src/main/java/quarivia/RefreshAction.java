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
    }
}
