package quarivia;

/** The remote party of a call as its SDP and headers describe it. */
public class ClientInfo
{
    public String manufacturer;

    public String codecConfig(int payloadType)
    {
        return null;
    }
}
