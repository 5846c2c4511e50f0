package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import javax.sound.sampled.AudioFormat;

/** The media endpoint of one call line: its RTP socket, audio lines and the remote party. */
public class MediaStarter
{
    public PhoneEngine    engine;
    public PhoneSession   session;
    /** 7: an RTP endpoint (kinds 7 to 14 take over the RTP the TLS connection delivers). */
    public int            endpointKind = 7;
    public int            line;
    public String         callId;
    public int            localPort;
    public int            remoteRtpPort;
    public String         userAgent;
    public String         platform = "";
    public DatagramSocket receiver;
    public ClientInfo     client;
    public String         remoteHost = "";
    public int            remoteVideoRtpPort;
    public PlayerHandle   player;
    public RecorderHandle recorder;
    InetSocketAddress     target;
    final Packet          tunnelPacket = new Packet(this);
    volatile boolean      running;
    boolean               stopped;
    Thread                senderThread;
    Thread                receiverThread;

    /** The call audio: 8000 Hz, 16 bit, mono; 20 ms are 160 samples, one PCMU payload. */
    static final AudioFormat FORMAT  = new AudioFormat(8000, 16, 1, true, false);
    static final int         SAMPLES = 160;

    /** The media of line: its local RTP port is mediartpport + 4 * line (the video port is 2 above), or a free one. */
    public MediaStarter(PhoneSession session, int line)
    {
        this.session = session;
        this.engine = session.engine;
        this.line = line;
        localPort = engine.mediaRtpPort + 4 * line;
        if (engine.mediaRtpPort < 1)
        {
            try (DatagramSocket free = new DatagramSocket())
            {
                localPort = free.getLocalPort();
            }
            catch (Exception e)
            {
                engine.logError(2, "rtp port", e);
            }
        }
    }

    /**
     * Opens the RTP socket on localPort and the call's audio lines, then sends the recorded audio
     * as PCMU RTP to host:remoteRtpPort and plays what comes back. 1 when the media runs, else 0.
     */
    public synchronized int start(int line, String host)
    {
        if (stopped)
        {
            // The call ended before its media task ran.
            return 0;
        }
        try
        {
            this.line = line;
            remoteHost = host;
            target = new InetSocketAddress(host, remoteRtpPort);
            receiver = new DatagramSocket(localPort);
            recorder = new RecorderHandle(FORMAT);
            player = new PlayerHandle(FORMAT);
            running = true;
            final DatagramSocket socket = receiver;
            senderThread = new Thread(() -> sendLoop(socket), "RtpSend" + line);
            receiverThread = new Thread(() -> receiveLoop(socket), "RtpReceive" + line);
            senderThread.start();
            receiverThread.start();
            engine.log(4, "EVENT,media started on line " + line + " local port " + localPort + " to " + engine.hostPort(host, remoteRtpPort));
            return 1;
        }
        catch (Throwable t)
        {
            engine.logError(2, "media start on line " + line, t);
            stopReceiving();
            close();
            return 0;
        }
    }

    /** Plays a PCMU RTP packet that came in by UDP or through the TLS connection; false when it is none. */
    public boolean deliver(String host, int port, byte[] data, int length, int code, Object arg, boolean flag)
    {
        PlayerHandle p = player;
        if (p == null || length <= 12 || (data[0] & 0xC0) != 0x80 || (data[1] & 0x7F) != 0)
        {
            return false;
        }
        int offset = 12 + 4 * (data[0] & 0x0F);
        if (length <= offset)
        {
            return false;
        }
        byte[] pcm = new byte[2 * (length - offset)];
        for (int i = offset; i < length; i++)
        {
            int sample = ulawToLinear(data[i]);
            pcm[2 * (i - offset)] = (byte) sample;
            pcm[2 * (i - offset) + 1] = (byte) (sample >> 8);
        }
        p.write(pcm, pcm.length);
        return true;
    }

    /** Ends the sending and receiving threads and closes the RTP socket. */
    public synchronized void stopReceiving()
    {
        stopped = true;
        running = false;
        if (receiver != null)
        {
            receiver.close();
        }
        for (Thread t : new Thread[] { senderThread, receiverThread })
        {
            if (t != null && t != Thread.currentThread())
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
    }

    /** The address and port the video goes to: the remote party's video port. */
    public String remoteSenderUri()
    {
        return engine.hostPort(remoteHost, remoteVideoRtpPort);
    }

    /** The address and port of the remote party's video, where its stream is taken from. */
    public String remoteReceiverUri()
    {
        return engine.hostPort(remoteHost, remoteVideoRtpPort);
    }

    /** The lines of a start that failed half way. */
    void close()
    {
        if (recorder != null)
        {
            recorder.close(false);
        }
        if (player != null)
        {
            player.close(false);
        }
    }

    /** Every 20 ms of recorded audio becomes one RTP packet: 12-byte header, 160 bytes of PCMU. */
    void sendLoop(DatagramSocket socket)
    {
        byte[] pcm = new byte[2 * SAMPLES];
        byte[] packet = new byte[12 + SAMPLES];
        int ssrc = engine.random.nextInt();
        int sequence = engine.random.nextInt(65536);
        int timestamp = engine.random.nextInt();
        packet[0] = (byte) 0x80;
        packet[1] = 0;
        for (int i = 0; i < 4; i++)
        {
            packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
        try
        {
            while (running && recorder.read(pcm, pcm.length) == pcm.length)
            {
                packet[2] = (byte) (sequence >> 8);
                packet[3] = (byte) sequence;
                for (int i = 0; i < 4; i++)
                {
                    packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
                }
                for (int i = 0; i < SAMPLES; i++)
                {
                    packet[12 + i] = linearToUlaw((short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8)));
                }
                send(socket, packet, packet.length);
                sequence = (sequence + 1) & 0xFFFF;
                timestamp += SAMPLES;
            }
        }
        catch (Throwable t)
        {
            if (running)
            {
                engine.logError(3, "rtp send on line " + line, t);
            }
        }
    }

    /**
     * Sends one RTP packet to the remote party from the RTP socket. In transports 4 and 5 it goes
     * through the TunnelSender instead: a QueueItem of kind 5 holding 'g' and the packet.
     */
    void send(DatagramSocket socket, byte[] packet, int length) throws java.io.IOException
    {
        if (engine.tunnelSender == null)
        {
            socket.send(new DatagramPacket(packet, length, target));
            return;
        }
        QueueItem item = new QueueItem();
        item.packet = tunnelPacket;
        item.kind = 5;
        item.data = new byte[length + 1];
        item.data[0] = 'g';
        System.arraycopy(packet, 0, item.data, 1, length);
        item.length = length + 1;
        item.timestamp = PhoneEngine.nowMillis();
        engine.tunnelSender.enqueue(item);
    }

    void receiveLoop(DatagramSocket socket)
    {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try
        {
            while (running)
            {
                packet.setLength(buffer.length);
                socket.receive(packet);
                deliver(packet.getAddress().getHostAddress(), packet.getPort(), buffer, packet.getLength(), -1, null, false);
            }
        }
        catch (Throwable t)
        {
            if (running)
            {
                engine.logError(3, "rtp receive on line " + line, t);
            }
        }
    }

    /** G.711 mu-law of a 16-bit sample. */
    static byte linearToUlaw(short sample)
    {
        int sign = sample < 0 ? 0x80 : 0;
        int magnitude = Math.min(Math.abs(sample), 32635) + 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1)
        {
            exponent--;
        }
        int mantissa = (magnitude >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    /** The 16-bit sample of a G.711 mu-law byte. */
    static int ulawToLinear(byte ulaw)
    {
        int u = ~ulaw & 0xFF;
        int magnitude = ((((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4)) - 0x84;
        return (u & 0x80) != 0 ? -magnitude : magnitude;
    }
}
