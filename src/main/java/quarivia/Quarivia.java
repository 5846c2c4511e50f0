package quarivia;

/** The API object: the commands of the local API and the holder of the log window. */
public class Quarivia
{
    public int         auto_register;
    public WpApi       wpapi;
    public LogWindow   logframe;
    public PhoneEngine engine;

    /** Calls number on line; line -1 takes the next free line. Gives the line, or -1 when no call is placed. */
    public int API_Call(int line, String number)
    {
        engine.log(3, "EVENT,API_Call " + line + " " + number);
        return engine.sipCore.call(line, number);
    }

    /** Hangs up line; a negative line hangs up every line. */
    public void API_Hangup(int line)
    {
        engine.log(3, "EVENT,API_Hangup " + line);
        engine.sipCore.hangup(line);
    }

    /** Stops the SIP stack: ends the calls, unregisters and closes the connection. */
    public void API_Stop(int mode)
    {
        engine.log(3, "EVENT,API_Stop " + mode + (PhoneEngine.fullStopRequested ? " full" : ""));
        engine.stopping = true;
        engine.sipCore.stop();
    }

    /**
     * Stops the SIP stack, ends the video players (the hang-up's stop tasks may not get to it before
     * the process ends), closes the log window and lets the engine's threads end.
     */
    public void API_Exit()
    {
        engine.log(3, "EVENT,API_Exit");
        engine.softExiting = true;
        engine.sipCore.stop();
        engine.killByName("ffmpeg");
        engine.killByName("ffplay");
        if (logframe != null)
        {
            logframe.dispose();
            logframe = null;
        }
        engine.exiting = true;
        PhoneEngine.appExiting = true;
    }

    /** API_Exit, then the end of the process. */
    public void API_ExitEx()
    {
        API_Exit();
        System.exit(0);
    }

    /**
     * Stops the ring tone that plays (through TASK_STOP_AUDIO_CLIP), and with start loops the ring
     * file: the setting ringfile, else the bundled silent placeholder. outgoing: the ring-back of a
     * call placed.
     */
    public synchronized void PlayRingToneInner(boolean start, int line, boolean outgoing)
    {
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
