package quarivia;

/** The SIP stack and session: registration and calls over its TlsConnectionThread. */
public class PhoneSession
{
    public PhoneEngine engine;
    public boolean     pendingStart;

    public void preInit()
    {
    }

    public void register()
    {
    }

    public void restart(boolean flag, int code)
    {
    }

    public void restart(int code, Object arg, int line, String param, String text)
    {
    }

    public void postEvent(int event, Object arg, int line, String param1, String param2)
    {
    }

    public boolean handleIncoming(String host, int port, byte[] data, int length, int localPort, int transport, Object arg1, Object arg2, TlsConnectionThread conn)
    {
        return false;
    }
}
