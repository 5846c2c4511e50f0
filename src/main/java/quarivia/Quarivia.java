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

    /**
     * Stops the ring tone that plays (through TASK_STOP_AUDIO_CLIP), and with start loops the ring
     * file: the setting ringfile, else the bundled silent placeholder. outgoing: the ring-back of a
     * call placed.
     */
    public void PlayRingToneInner(boolean start, int line, boolean outgoing)
    {
        PhoneEngine engine = PhoneEngine.getInstance();
        java.applet.AudioClip clip = engine.ringClip;
        engine.ringClip = null;
        if (clip != null)
        {
            new AsyncTask(engine, AsyncTask.TASK_STOP_AUDIO_CLIP, clip);
        }
        if (!start)
        {
            return;
        }
        try
        {
            java.net.URL url = engine.ringFile.length() > 0 ? new java.io.File(engine.ringFile).toURI().toURL() : Quarivia.class.getResource("ring.wav");
            clip = new RingClip(engine, url);
            clip.loop();
            engine.ringClip = clip;
            engine.log(5, "EVENT,ring tone on line " + line + (outgoing ? " (outgoing call): " : ": ") + url);
        }
        catch (Throwable t)
        {
            engine.logError(3, "ring tone " + engine.ringFile, t);
        }
    }
}
