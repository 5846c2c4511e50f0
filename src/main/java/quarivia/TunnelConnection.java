package quarivia;

/** The tunnel over the session's TlsConnectionThread (transports 4 and 5). */
public class TunnelConnection
{
    public int     state;
    public int     quality;
    public int     burstLevel;
    public int     channels;
    public boolean skipWarn;

    public boolean isReady()
    {
        return false;
    }

    public int maxPayload()
    {
        return 0;
    }

    public int prepare(byte[] data, int length, int offset)
    {
        return 0;
    }

    public boolean transmit(Packet packet, int kind, byte[] data, int length)
    {
        return false;
    }
}
