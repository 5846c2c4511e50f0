package quarivia;

/** One item in the TunnelSender's queue. */
public class QueueItem
{
    public Packet packet;
    public int    kind;
    public byte[] data;
    public int    length;
    public long   timestamp;
}
