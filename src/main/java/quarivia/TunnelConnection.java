package quarivia;

/**
 * The tunnel over the session's TlsConnectionThread (transports 4 and 5): the TunnelSender's frames
 * end with a marker and go out on the session's connection, which xors them; its measures steer the
 * sender's repeats and probes.
 */
public class TunnelConnection
{
    /** 0 up, 3 being made, 6 down: set from the sender's state calls. */
    public int          state;
    /** 100 at the start; a fast send raises it (up to 110), a slow or failed one lowers it by 10. */
    public int          quality    = 100;
    /** 2 from quality 110, 1 from 100, else 0: how freely the sender repeats audio frames. */
    public int          burstLevel = 1;
    /** The connections the tunnel runs on: the session's one. */
    public int          channels   = 1;
    /** Set when a send found the connection down, so the delays this causes are not warned about. */
    public boolean      skipWarn;
    final PhoneEngine   engine;
    byte[]              frame      = new byte[5248];

    public TunnelConnection(PhoneEngine engine)
    {
        this.engine = engine;
    }

    public boolean isReady()
    {
        TlsConnectionThread conn = engine.session.conn;
        return conn != null && conn.isReady();
    }

    /** The most a frame carries: maxFrame less the 8 bytes the sender keeps spare for the framing. */
    public int maxPayload()
    {
        return engine.maxFrame - 8;
    }

    /** Ends the frame data[offset, offset + length) with a marker; the length to send, 0 when it does not fit. */
    public int prepare(byte[] data, int length, int offset)
    {
        if (length < 1 || offset + length + 6 > data.length)
        {
            return 0;
        }
        return engine.putMarker(data, offset + length, false);
    }

    /**
     * Sends a prepared frame on the session's connection to its server, naming the packet's media
     * endpoint there, so the RTP that comes back marked 'g' reaches it. The frame is copied first:
     * the connection xors what it sends in place, and the sender may send the same buffer again.
     */
    public synchronized boolean transmit(Packet packet, int kind, byte[] data, int length)
    {
        TlsConnectionThread conn = engine.session.conn;
        skipWarn = !isReady();
        if (skipWarn)
        {
            return false;
        }
        if (frame.length < length)
        {
            frame = new byte[length];
        }
        System.arraycopy(data, 0, frame, 0, length);
        long start = PhoneEngine.nowMillis();
        boolean sent = conn.sendBytes(conn.connectHost, conn.connectPort, frame, length, packet.endpoint, false);
        quality = sent && PhoneEngine.nowMillis() - start < 100 ? Math.min(110, quality + 1) : Math.max(0, quality - 10);
        burstLevel = quality >= 110 ? 2 : quality >= 100 ? 1 : 0;
        return sent;
    }
}
