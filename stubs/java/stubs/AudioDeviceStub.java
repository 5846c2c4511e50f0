/*
 * Stands in for the sound card that javax.sound.sampled looks for (these machines have none): a
 * MixerProvider, registered in META-INF/services, with one mixer holding a playback line, which
 * discards what is played at the line's rate, and a capture line, which gives silence at the
 * line's rate. Both lines take any PCM format; as with a sound server, each getLine gives a line
 * of its own (a ring tone and a call play at once).
 */
package stubs;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class AudioDeviceStub extends MixerProvider
{
    static final int           ANY    = AudioSystem.NOT_SPECIFIED;
    static final AudioFormat[] PCM    = {
        pcm(AudioFormat.Encoding.PCM_SIGNED, false), pcm(AudioFormat.Encoding.PCM_SIGNED, true),
        pcm(AudioFormat.Encoding.PCM_UNSIGNED, false), pcm(AudioFormat.Encoding.PCM_UNSIGNED, true),
        pcm(AudioFormat.Encoding.PCM_FLOAT, false), pcm(AudioFormat.Encoding.PCM_FLOAT, true) };
    static final StubMixer     MIXER  = new StubMixer();

    static AudioFormat pcm(AudioFormat.Encoding encoding, boolean bigEndian)
    {
        return new AudioFormat(encoding, ANY, ANY, ANY, ANY, ANY, bigEndian);
    }

    public Mixer.Info[] getMixerInfo()
    {
        return new Mixer.Info[] { MIXER.info };
    }

    public Mixer getMixer(Mixer.Info info)
    {
        if (info != null && info != MIXER.info)
        {
            throw new IllegalArgumentException("no such mixer: " + info);
        }
        return MIXER;
    }

    /** What mixer and lines share: the open flag, listeners and no controls. */
    abstract static class Base implements Line
    {
        final List<LineListener> listeners = new CopyOnWriteArrayList<>();
        volatile boolean         open;

        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        public void addLineListener(LineListener listener) { listeners.add(listener); }
        public void removeLineListener(LineListener listener) { listeners.remove(listener); }

        public Control getControl(Control.Type type)
        {
            throw new IllegalArgumentException("no controls: " + type);
        }

        void fire(LineEvent.Type type, long position)
        {
            LineEvent event = new LineEvent(this, type, position);
            for (LineListener listener : listeners)
            {
                listener.update(event);
            }
        }
    }

    static class StubMixer extends Base implements Mixer
    {
        final Mixer.Info    info     = new Mixer.Info("Stand-in audio device", "quarivia stubs",
                                                      "Discards playback, captures silence", "1.0") { };
        final Line.Info     own      = new Line.Info(Mixer.class);
        final PlaybackLine  playback = new PlaybackLine(new DataLine.Info(SourceDataLine.class, PCM, ANY, ANY));
        final CaptureLine   capture  = new CaptureLine(new DataLine.Info(TargetDataLine.class, PCM, ANY, ANY));
        final List<StubLine> opened  = new CopyOnWriteArrayList<>();

        StubLine pick(Line.Info wanted)
        {
            if (wanted == null)
            {
                return null;
            }
            return wanted.matches(playback.info) ? playback : wanted.matches(capture.info) ? capture : null;
        }

        public Mixer.Info getMixerInfo() { return info; }
        public Line.Info getLineInfo() { return own; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] { playback.info }; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[] { capture.info }; }
        public boolean isLineSupported(Line.Info wanted) { return pick(wanted) != null; }
        public int getMaxLines(Line.Info wanted) { return pick(wanted) != null ? ANY : 0; }
        public Line[] getSourceLines() { return opened.stream().filter(l -> l instanceof PlaybackLine).toArray(Line[]::new); }
        public Line[] getTargetLines() { return opened.stream().filter(l -> l instanceof CaptureLine).toArray(Line[]::new); }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

        public Line.Info[] getSourceLineInfo(Line.Info wanted)
        {
            return pick(wanted) == playback ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info wanted)
        {
            return pick(wanted) == capture ? getTargetLineInfo() : new Line.Info[0];
        }

        /** A new line of the kind asked for; a fully given format asked for becomes its format until it is opened. */
        public Line getLine(Line.Info wanted) throws LineUnavailableException
        {
            StubLine kind = pick(wanted);
            if (kind == null)
            {
                throw new IllegalArgumentException("not supported: " + wanted);
            }
            StubLine line = kind == playback ? new PlaybackLine(playback.info) : new CaptureLine(capture.info);
            if (wanted instanceof DataLine.Info)
            {
                for (AudioFormat format : ((DataLine.Info) wanted).getFormats())
                {
                    synchronized (line)
                    {
                        if (!line.open && format.getFrameRate() > 0 && format.getFrameSize() > 0)
                        {
                            line.format = format;
                        }
                    }
                }
            }
            return line;
        }

        public void synchronize(Line[] lines, boolean maintainSync)
        {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines)
        {
            throw new IllegalArgumentException("no synchronization");
        }

        public synchronized void open()
        {
            if (!open)
            {
                open = true;
                fire(LineEvent.Type.OPEN, 0);
            }
        }

        public synchronized void close()
        {
            for (StubLine line : opened)
            {
                line.close();
            }
            if (open)
            {
                open = false;
                fire(LineEvent.Type.CLOSE, 0);
            }
        }
    }

    /**
     * A line with a clock: once started it moves frames at the format's frame rate. moved counts the
     * frames the caller has written (playback) or read (capture).
     */
    abstract static class StubLine extends Base implements DataLine
    {
        final DataLine.Info info;
        AudioFormat         format     = new AudioFormat(44100, 16, 2, true, false);
        int                 bufferSize;
        volatile boolean    running;
        long                startNanos;
        long                clockBase;
        long                moved;

        StubLine(DataLine.Info info)
        {
            this.info = info;
        }

        public Line.Info getLineInfo() { return info; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        public boolean isRunning() { return running; }
        /**
         * isActive here is true from start() to stop(), and start() fires START itself, even when
         * nothing has been written. The DataLine contract has isActive mean that I/O is under way,
         * with START and STOP sent as the line becomes active or inactive, so a real playback line
         * whose buffer runs dry goes inactive.
         */
        public boolean isActive() { return running; }
        public int getFramePosition() { return (int) getLongFramePosition(); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

        public long getMicrosecondPosition()
        {
            return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
        }

        public void open() throws LineUnavailableException
        {
            open(format, ANY);
        }

        public void open(AudioFormat format) throws LineUnavailableException
        {
            open(format, ANY);
        }

        /** A buffer size not given is half a second. */
        public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException
        {
            if (!info.isFormatSupported(format) || format.getFrameRate() <= 0 || format.getFrameSize() <= 0)
            {
                throw new IllegalArgumentException("unsupported format: " + format);
            }
            // Opening a line that is already open returns quietly for a matching format and throws
            // LineUnavailableException otherwise. The DataLine contract calls opening an open line
            // illegal and lets it throw IllegalStateException.
            if (open)
            {
                if (!format.matches(this.format))
                {
                    throw new LineUnavailableException("line already open with format " + this.format);
                }
                return;
            }
            // A buffer size that is not a whole number of frames is rounded down here to whole
            // frames, at least one. The SourceDataLine and TargetDataLine open methods instead
            // throw IllegalArgumentException for such a size.
            int frames = bufferSize > 0 ? bufferSize / format.getFrameSize() : (int) (format.getFrameRate() / 2);
            this.format = format;
            this.bufferSize = Math.max(1, frames) * format.getFrameSize();
            clockBase = 0;
            moved = 0;
            open = true;
            MIXER.opened.add(this);
            fire(LineEvent.Type.OPEN, 0);
        }

        public synchronized void close()
        {
            if (open)
            {
                stop();
                open = false;
                MIXER.opened.remove(this);
                fire(LineEvent.Type.CLOSE, getLongFramePosition());
            }
        }

        public synchronized void start()
        {
            if (open && !running)
            {
                startNanos = System.nanoTime();
                running = true;
                fire(LineEvent.Type.START, getLongFramePosition());
            }
        }

        public synchronized void stop()
        {
            if (running)
            {
                clockBase = getLongFramePosition();
                running = false;
                fire(LineEvent.Type.STOP, clockBase);
            }
        }

        /** Frames the line's clock has moved since it was opened. */
        synchronized long clock()
        {
            if (!running)
            {
                return clockBase;
            }
            return clockBase + (long) ((System.nanoTime() - startNanos) * (double) format.getFrameRate() / 1e9);
        }

        /** Sleeps for the time the frames take; false when interrupted. */
        boolean pause(long frames)
        {
            try
            {
                Thread.sleep(Math.max(1, (long) (frames * 1000 / format.getFrameRate())));
                return true;
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        int frames(int len)
        {
            if (len % format.getFrameSize() != 0)
            {
                throw new IllegalArgumentException("not a whole number of frames: " + len);
            }
            return len / format.getFrameSize();
        }
    }

    /** Takes what is written into its buffer and plays it out (discards it) at the frame rate. */
    static class PlaybackLine extends StubLine implements SourceDataLine
    {
        PlaybackLine(DataLine.Info info)
        {
            super(info);
        }

        /** Frames played; the clock waits at the end of what was written. */
        public synchronized long getLongFramePosition()
        {
            long played = clock();
            if (played < moved)
            {
                return played;
            }
            clockBase = moved;
            startNanos = System.nanoTime();
            return moved;
        }

        public synchronized int available()
        {
            return open ? bufferSize - (int) (moved - getLongFramePosition()) * format.getFrameSize() : 0;
        }

        public synchronized void flush()
        {
            moved = getLongFramePosition();
        }

        public void drain()
        {
            long left;
            while (running && (left = moved - getLongFramePosition()) > 0 && pause(left))
            {
            }
        }

        /** Blocks while the buffer is full and the line runs; a stopped line takes what fits. */
        public int write(byte[] b, int off, int len)
        {
            int size = format.getFrameSize();
            int rest = frames(len);
            while (open && rest > 0)
            {
                synchronized (this)
                {
                    int n = Math.min(available() / size, rest);
                    moved += n;
                    rest -= n;
                }
                if (rest > 0 && (!running || !pause(Math.min(rest, bufferSize / size / 2))))
                {
                    break;
                }
            }
            return len - rest * size;
        }
    }

    /** Captures silence at the frame rate into its buffer; what is not read in time is lost. */
    static class CaptureLine extends StubLine implements TargetDataLine
    {
        CaptureLine(DataLine.Info info)
        {
            super(info);
        }

        public long getLongFramePosition()
        {
            return clock();
        }

        /** Frames captured and not yet read. */
        synchronized long ready()
        {
            long captured = clock();
            moved = Math.max(moved, captured - bufferSize / format.getFrameSize());
            return captured - moved;
        }

        public int available()
        {
            return open ? (int) ready() * format.getFrameSize() : 0;
        }

        public synchronized void flush()
        {
            moved = clock();
        }

        public void drain()
        {
        }

        /** Blocks until the frames asked for are captured while the line runs. */
        public int read(byte[] b, int off, int len)
        {
            int size = format.getFrameSize();
            int rest = frames(len);
            while (open && rest > 0)
            {
                int n;
                synchronized (this)
                {
                    n = (int) Math.min(ready(), rest);
                    moved += n;
                }
                silence(b, off + len - rest * size, n * size);
                rest -= n;
                if (rest > 0 && (!running || !pause(rest)))
                {
                    break;
                }
            }
            return len - rest * size;
        }

        /** Zero bytes, but unsigned PCM's silence is the middle value (0x80 in the top byte). */
        void silence(byte[] b, int off, int len)
        {
            Arrays.fill(b, off, off + len, (byte) 0);
            if (AudioFormat.Encoding.PCM_UNSIGNED.equals(format.getEncoding()))
            {
                int step = (format.getSampleSizeInBits() + 7) / 8;
                for (int i = format.isBigEndian() ? 0 : step - 1; i < len; i += step)
                {
                    b[off + i] = (byte) 0x80;
                }
            }
        }
    }
}
