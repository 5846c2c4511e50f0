package quarivia;

import java.net.Socket;

/** The local command API: TCP and TLS servers, a TCP client and UDP. */
public class WpApi
{
    public void startServer(int mode)
    {
    }

    public void startTcpClient()
    {
    }

    public void startTcpUdp()
    {
    }

    public void handleSrvTcpClient(AsyncTask task, int mode, Socket socket)
    {
    }
}
