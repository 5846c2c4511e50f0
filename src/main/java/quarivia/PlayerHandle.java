package quarivia;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/** The playback line of a call. */
public class PlayerHandle
{
    final SourceDataLine line;

    PlayerHandle(AudioFormat format) throws LineUnavailableException
    {
        line = AudioSystem.getSourceDataLine(format);
        line.open(format);
        line.start();
    }

    int write(byte[] data, int length)
    {
        return line.write(data, 0, length);
    }

    /** Closes the line; drain true first plays out what is still queued. */
    public void close(boolean drain)
    {
        if (drain)
        {
            line.drain();
        }
        line.close();
    }
}
