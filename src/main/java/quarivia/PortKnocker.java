package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sends UDP knocks to the service hosts before the connection is made: start knocks mode ports of
 * the server host, from port portKnockInfo on, and send carries a payload to one host.
 */
public class PortKnocker
{
    PhoneEngine    engine;
    public int     mode;
    DatagramSocket socket;

    public PortKnocker(PhoneEngine engine)
    {
        this.engine = engine;
    }

    /** Opens the knock socket on localPort (0: any) and knocks; returns the number of ports knocked. */
    public int start(int localPort)
    {
        int knocked = 0;
        try
        {
            open(localPort);
            String server = engine.hostFromUri(engine.serverAddress.length() > 0 ? engine.serverAddress : engine.config.serveraddr);
            String ip = engine.resolveHost(server, 0);
            if (!engine.isValidAddress(ip) || PhoneEngine.portKnockInfo < 1)
            {
                engine.log(5, "WARNING,(portknock) no knock target: " + server + " / " + ip + " / " + PhoneEngine.portKnockInfo);
                return 0;
            }
            byte[] knock = PhoneEngine.encodeTime(PhoneEngine.now()).getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < mode; i++)
            {
                socket.send(new DatagramPacket(knock, knock.length, InetAddress.getByName(engine.unbracket(ip, "[", "]")), PhoneEngine.portKnockInfo + i));
                knocked++;
            }
        }
        catch (Exception e)
        {
            engine.logWarning(4, "(portknock) knock", e);
        }
        engine.log(5, "EVENT,(portknock) knocked " + knocked + " ports");
        return knocked;
    }

    public void send(String ip, int port, String payload)
    {
        try
        {
            open(0);
            byte[] data = payload.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(engine.unbracket(ip, "[", "]")), port));
        }
        catch (Exception e)
        {
            engine.logWarning(4, "(portknock) send to " + ip, e);
        }
    }

    public void close()
    {
        if (socket != null)
        {
            socket.close();
        }
    }

    void open(int localPort) throws java.net.SocketException
    {
        if (socket == null)
        {
            // Knockers A and B may both use 5454.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(localPort));
        }
    }
}
