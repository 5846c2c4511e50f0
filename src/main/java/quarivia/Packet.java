package quarivia;

/** Where a QueueItem is sent to; passed through to TunnelConnection.transmit. */
public class Packet
{
}
