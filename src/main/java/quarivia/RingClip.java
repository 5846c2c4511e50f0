package quarivia;

import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * A sound file as a java.applet.AudioClip, played once or looped on a javax.sound.sampled playback
 * line: the ring tone. (The JDK's own AudioClip plays only on its native devices: on this JDK its
 * fallback line thread is never started.)
 */
@SuppressWarnings("deprecation")
public class RingClip implements java.applet.AudioClip
{
    final PhoneEngine engine;
    final AudioFormat format;
    final byte[]      data;
    volatile Thread   player;
    volatile SourceDataLine line;

    /** Reads the whole file; fails when it is missing or no sound file. */
    RingClip(PhoneEngine engine, URL url) throws Exception
    {
        this.engine = engine;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(url))
        {
            format = in.getFormat();
            data = in.readAllBytes();
        }
    }

    public void play()
    {
        start(false);
    }

    public void loop()
    {
        start(true);
    }

    /** Ends the playing and waits up to a second for its line to close. */
    public synchronized void stop()
    {
        Thread t = player;
        player = null;
        SourceDataLine l = line;
        if (l != null)
        {
            // A line write returns at once when the line is stopped and flushed.
            l.stop();
            l.flush();
        }
        if (t != null)
        {
            t.interrupt();
            try
            {
                t.join(1000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    synchronized void start(boolean looping)
    {
        stop();
        player = new Thread(() -> run(looping), "RingClip");
        player.start();
    }

    void run(boolean looping)
    {
        try
        {
            SourceDataLine line = AudioSystem.getSourceDataLine(format);
            this.line = line;
            line.open(format);
            line.start();
            try
            {
                do
                {
                    line.write(data, 0, data.length);
                }
                while (looping && player == Thread.currentThread());
            }
            finally
            {
                line.close();
                this.line = null;
            }
        }
        catch (Throwable t)
        {
            engine.logError(3, "ring clip", t);
        }
    }
}
