package quarivia;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/** The capture line of a call. */
public class RecorderHandle
{
    final TargetDataLine line;

    RecorderHandle(AudioFormat format) throws LineUnavailableException
    {
        line = AudioSystem.getTargetDataLine(format);
        line.open(format);
        line.start();
    }

    /** Blocks until length bytes are recorded; fewer when the line is closed. */
    int read(byte[] data, int length)
    {
        return line.read(data, 0, length);
    }

    /** Closes the line; discard true first drops what was recorded and not read. */
    public void close(boolean discard)
    {
        if (discard)
        {
            line.flush();
        }
        line.close();
    }
}
