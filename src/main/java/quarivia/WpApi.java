/*
 * Serves the local command API over a TCP or TLS listener bound to loopback, an outgoing TCP
 * connection and a loopback UDP socket. Each transport passes every received line through command,
 * which calls the engine's Quarivia object or hands stop and exit to an AsyncTask, and writes the
 * returned answer back. While a connection lives it keeps a Consumer in engine.listeners so
 * notifications reach it, and removes it when it ends. TCP sockets are also kept in clients so the
 * server can close them on exit. The server and UDP loops wake every 500 ms through socket
 * timeouts to recheck engine.exiting.
 */
package quarivia;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The local command API: TCP and TLS servers on the loopback address, a TCP client and UDP. Each
 * line is one command (API_Call,line,number / API_Hangup,line / API_Stop,mode / API_Exit /
 * API_ExitEx) and gets an answer line; every notification goes to each client as one line.
 */
public class WpApi
{
    /**
     * Only apiport has a non-zero default here; the other ports stay 0 unless the settings give
     * them.
     */
    public int                 apiport             = 18520;
    public int                 apitlsport;
    public String              apikeystore         = "";
    public String              apikeystorepassword = "";
    public String              apiclienthost       = "127.0.0.1";
    public int                 apiclientport;
    public int                 apiudpport;

    final PhoneEngine          engine;
    /**
     * Handler threads add and remove sockets while the server's finally iterates; a copy-on-write
     * list iterates over a snapshot, so this cannot throw ConcurrentModificationException.
     */
    final List<Socket>         clients             = new CopyOnWriteArrayList<Socket>();
    /**
     * Written by the UDP loop and read by the notification listener, which may run on another
     * thread, hence volatile.
     */
    volatile SocketAddress     udpPeer;

    /** The ports, hosts and key store come from the settings of the same names. */
    public WpApi(PhoneEngine argEngine)
    {
        engine = argEngine;
        engine.config.apply(this);
    }

    /**
     * Mode 2 listens on apiport, mode 4 on apitlsport with TLS; each accepted socket is served by
     * its own TASK_WPAPI_SRV_TCP_CLIENT. Runs until the engine exits, then closes every client.
     */
    public void startServer(int mode)
    {
        ServerSocket server = null;
        // Chosen before the try so the error log can name the port even when the socket cannot be
        // created.
        int          port   = mode == 4 ? apitlsport : apiport;

        try
        {
            if (mode == 4)
            {
                // Binding to the loopback address means only processes on this host can connect;
                // 50 is the accept backlog.
                server = tlsContext().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
            }
            else
            {
                server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            }
            // Without this timeout accept would block until a client arrived, and the loop could
            // not notice engine.exiting.
            server.setSoTimeout(500);
            engine.log(3, "EVENT,api server mode " + mode + " listening on port " + server.getLocalPort());
            while (!engine.exiting)
            {
                try
                {
                    new AsyncTask(engine, AsyncTask.TASK_WPAPI_SRV_TCP_CLIENT, server.accept(), mode);
                }
                catch (SocketTimeoutException e)
                {
                    // checks exiting again
                }
            }
        }
        catch (Exception e)
        {
            engine.logError(2, "api server mode " + mode + " port " + port, e);
        }
        finally
        {
            // server is null here when creation failed, which close tolerates.
            close(server);
            // Clients are closed only on exit; when the server ends on an error, connected clients
            // keep being served. Closing a client socket makes its handler's readLine fail, so
            // that handler unregisters itself.
            if (engine.exiting)
            {
                for (Socket s : clients)
                {
                    close(s);
                }
            }
        }
    }

    /** Connects to apiclienthost:apiclientport and serves the commands that come from there. */
    public void startTcpClient()
    {
        try
        {
            // Runs on the caller's thread with no task, so the loop ends only when the remote side
            // closes or the connection fails.
            handleSrvTcpClient(null, 0, new Socket(apiclienthost, apiclientport));
        }
        catch (Exception e)
        {
            engine.logError(2, "api client to " + apiclienthost + ":" + apiclientport, e);
        }
    }

    /** Commands in datagrams on apiudpport; answers and notifications go to the last sender. */
    public void startTcpUdp()
    {
        DatagramSocket   udp      = null;
        Consumer<String> listener = null;

        try
        {
            // A separate variable the lambda can capture: udp is assigned twice, so it is not
            // effectively final.
            DatagramSocket socket = new DatagramSocket(apiudpport, InetAddress.getLoopbackAddress());
            udp = socket;
            udp.setSoTimeout(500);
            // Sends to whoever is udpPeer at notification time; before the first datagram arrives
            // it is null and sendTo drops the notification.
            listener = text -> sendTo(socket, udpPeer, text);
            engine.listeners.add(listener);
            engine.log(3, "EVENT,api udp on port " + udp.getLocalPort());
            // A datagram longer than 4096 bytes is cut to the buffer's length, so its last
            // commands are lost or truncated.
            byte[] buffer = new byte[4096];
            while (!engine.exiting)
            {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try
                {
                    udp.receive(packet);
                }
                catch (SocketTimeoutException e)
                {
                    continue;
                }
                // Set before the commands run, so notifications they cause already go to this
                // sender.
                udpPeer = packet.getSocketAddress();
                // One datagram may hold several commands. split drops trailing empty strings, so a
                // final newline adds no command; a blank line in between makes command return
                // null, and no answer is sent.
                for (String line : new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).split("\r?\n"))
                {
                    sendTo(udp, packet.getSocketAddress(), command(line));
                }
            }
        }
        catch (Exception e)
        {
            engine.logError(2, "api udp port " + apiudpport, e);
        }
        finally
        {
            engine.listeners.remove(listener);
            if (udp != null)
            {
                udp.close();
            }
        }
    }

    /** Serves one connection: a command per line, an answer per command, notifications as lines. */
    public void handleSrvTcpClient(AsyncTask task, int mode, Socket socket)
    {
        Consumer<String> listener = null;

        // Added before the try so the finally removes it even when opening the streams fails.
        clients.add(socket);
        try
        {
            BufferedReader in  = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer         out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            // send locks on out, so notification lines from other threads never interleave with an
            // answer.
            listener = text -> send(out, text);
            engine.listeners.add(listener);
            engine.log(3, "EVENT,api client " + socket.getRemoteSocketAddress() + " mode " + mode);
            String line;
            // task.stopped is checked only between lines; a readLine that is blocked is not
            // interrupted by it.
            while ((task == null || !task.stopped) && (line = in.readLine()) != null)
            {
                send(out, command(line));
            }
        }
        catch (Exception e)
        {
            engine.log(4, "EVENT,api client " + socket.getRemoteSocketAddress() + " ends: " + e);
        }
        finally
        {
            engine.listeners.remove(listener);
            clients.remove(socket);
            close(socket);
        }
    }

    /**
     * Carries out one command line and gives its answer: "OK,<line>", or "ERROR,<reason>,<line>".
     * API_Stop sets the stop mode; mode 1 is a full stop. Stop and exit run in their own tasks.
     */
    String command(String line)
    {
        // The limit 3 keeps commas inside the third field: "API_Call,1,a,b" calls number "a,b". A
        // missing field throws ArrayIndexOutOfBoundsException on a[1] or a[2], which becomes a
        // bad-arguments answer.
        String[] a = line.trim().split(",", 3);

        // A blank or whitespace-only line splits to one empty field; null means no answer is sent.
        if (a[0].length() < 1)
        {
            return null;
        }
        try
        {
            switch (a[0])
            {
            case "API_Call":
                if (engine.quarivia.API_Call(Integer.parseInt(a[1].trim()), a[2].trim()) < 0)
                {
                    return "ERROR,no free line," + line.trim();
                }
                break;
            case "API_Hangup":
                engine.quarivia.API_Hangup(Integer.parseInt(a[1].trim()));
                break;
            case "API_Stop":
                // Stored in the static field before the task starts; only mode 1 picks the
                // full-stop task.
                PhoneEngine.stopMode = Integer.parseInt(a[1].trim());
                runStackTask(PhoneEngine.stopMode == 1 ? AsyncTask.TASK_API_FULL_STOP : AsyncTask.TASK_API_STOP);
                break;
            case "API_Exit":
                runStackTask(AsyncTask.TASK_API_EXIT);
                break;
            case "API_ExitEx":
                runStackTask(AsyncTask.TASK_API_EXIT_EX);
                break;
            default:
                return "ERROR,unknown command," + line.trim();
            }
        }
        catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
        {
            return "ERROR,bad arguments," + line.trim();
        }
        catch (RuntimeException e)
        {
            // The reason is the exception's toString, which may itself contain commas.
            return "ERROR," + e + "," + line.trim();
        }
        return "OK," + line.trim();
    }

    /**
     * The command answers OK as soon as the task is created, without waiting, so OK means
     * accepted, not done.
     */
    void runStackTask(int taskType)
    {
        SipStackHolder holder = new SipStackHolder();
        holder.phone = engine.quarivia;
        holder.core = engine.sipCore;
        new AsyncTask(engine, taskType, holder);
    }

    SSLContext tlsContext() throws Exception
    {
        // The store must be PKCS12, and its password also unlocks the key.
        KeyStore          keys = KeyStore.getInstance("PKCS12");
        KeyManagerFactory kmf  = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        SSLContext        ctx  = SSLContext.getInstance("TLS");

        try (FileInputStream in = new FileInputStream(apikeystore))
        {
            keys.load(in, apikeystorepassword.toCharArray());
        }
        kmf.init(keys, apikeystorepassword.toCharArray());
        // Only key managers are given: the server presents the store's key, with default trust
        // managers and randomness and no client authentication set up.
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /**
     * A null line, such as the answer to a blank command, is not written at all.
     */
    void send(Writer out, String line)
    {
        if (line == null)
        {
            return;
        }
        try
        {
            synchronized (out)
            {
                out.write(line + "\n");
                out.flush();
            }
        }
        catch (Exception e)
        {
            // the connection is gone; its reader ends it
        }
    }

    void sendTo(DatagramSocket udp, SocketAddress to, String line)
    {
        if (line == null || to == null)
        {
            return;
        }
        try
        {
            // Each answer or notification goes out as its own datagram ending in a newline.
            byte[] b = (line + "\n").getBytes(StandardCharsets.UTF_8);
            udp.send(new DatagramPacket(b, b.length, to));
        }
        catch (Exception e)
        {
            // the answer is lost like any datagram
        }
    }

    /**
     * Shared by server and client sockets; null is allowed.
     */
    static void close(java.io.Closeable c)
    {
        try
        {
            if (c != null)
            {
                c.close();
            }
        }
        catch (Exception e)
        {
            // already closed
        }
    }
}
