package quarivia;

/** Where a QueueItem is sent to: the media endpoint whose RTP it is; passed through to TunnelConnection.transmit. */
public class Packet
{
    public final MediaStarter endpoint;

    public Packet(MediaStarter endpoint)
    {
        this.endpoint = endpoint;
    }
}
