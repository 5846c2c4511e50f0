package quarivia;

/** The API object: the commands of the local API and the holder of the log window. */
public class Quarivia
{
    public int       auto_register;
    public WpApi     wpapi;
    public LogWindow logframe;

    public void API_Call(int line, String number)
    {
    }

    public void API_Hangup(int line)
    {
    }

    public void API_Stop(int mode)
    {
    }

    public void API_Exit()
    {
    }

    public void API_ExitEx()
    {
    }

    public void PlayRingToneInner(boolean start, int line, boolean outgoing)
    {
    }
}
