package quarivia;

/** Sends UDP knocks to the service hosts before the connection is made. */
public class PortKnocker
{
    PhoneEngine engine;
    public int  mode;

    public PortKnocker(PhoneEngine engine)
    {
        this.engine = engine;
    }

    public int start(int port)
    {
        return 0;
    }

    public void send(String ip, int port, String payload)
    {
    }

    public void close()
    {
    }
}
