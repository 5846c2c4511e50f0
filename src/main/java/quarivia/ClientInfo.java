package quarivia;

/** The remote party of a call as its SDP and headers describe it. */
public class ClientInfo
{
    public String manufacturer;
    String        sdp;

    public ClientInfo(String sdp, String agent)
    {
        this.sdp = sdp;
        manufacturer = agent;
    }

    /** The a=fmtp parameters of that payload type, or "". */
    public String codecConfig(int payloadType)
    {
        for (String line : sdp.split("\r?\n"))
        {
            if (line.startsWith("a=fmtp:" + payloadType + " "))
            {
                return line.substring(line.indexOf(' ') + 1).trim();
            }
        }
        return "";
    }
}
