package quarivia;

import java.net.DatagramSocket;

/** The media endpoint of one call line: its RTP socket, audio lines and the remote party. */
public class MediaStarter
{
    public PhoneEngine    engine;
    public PhoneSession   session;
    public int            endpointKind;
    public int            line;
    public String         callId;
    public int            localPort;
    public int            remoteRtpPort;
    public String         userAgent;
    public String         platform;
    public DatagramSocket receiver;
    public ClientInfo     client;
    public String         remoteHost = "";
    public int            remoteVideoRtpPort;
    public PlayerHandle   player;
    public RecorderHandle recorder;

    /** The media of line: its local RTP port is mediartpport + 2 * line, or a free one. */
    public MediaStarter(PhoneSession session, int line)
    {
        this.session = session;
        this.engine = session.engine;
        this.line = line;
        localPort = engine.mediaRtpPort + 2 * line;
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

    public int start(int line, String param)
    {
        return 0;
    }

    public boolean deliver(String host, int port, byte[] data, int length, int code, Object arg, boolean flag)
    {
        return false;
    }

    public void stopReceiving()
    {
    }

    public String remoteSenderUri()
    {
        return null;
    }

    public String remoteReceiverUri()
    {
        return null;
    }
}
