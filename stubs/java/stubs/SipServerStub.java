// Stand-in for the SIP server over TLS (transports 2 and 3): see the class comment below.
package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stands in for the SIP server over TLS: a registrar (200 to REGISTER with Expires) and a peer that
 * answers every INVITE with 100, 180, then 200 with SDP for PCMU audio and H264 video (payload 96)
 * on its own RTP ports, which echo each datagram back to its sender (video: to the c= address and
 * m=video port of the INVITE, where the caller's player listens, as its sender is another socket);
 * ACK, BYE, CANCEL (200 + 487), SUBSCRIBE. Transport 2 is SIP over TLS; transport 3 is each SIP message as the body of an
 * HTTP-framed packet (a header with Content-Length, a blank line, the body), found per connection
 * from its first bytes; towards the client each packet ends with the separator "Da6A" that the
 * client splits its transport 3 stream on. Digest authentication (401 for REGISTER, 407 for INVITE) when a password is
 * set. Certificate: the key store sipstub.p12 (self-signed for localhost and 127.0.0.1).
 * Also a TLS front that relays to a plain TCP port (to put TLS before tinyproxy for transport 5).
 * Usage: SipServerStub port [bindAddress [expires [password]]] | SipServerStub front port targetPort
 */
public class SipServerStub
{
    public final ServerSocket          server;
    public final String                address;
    public final List<String>          seen       = new CopyOnWriteArrayList<String>();
    public final List<String>          clientCerts = new CopyOnWriteArrayList<String>();
    public volatile int                expires    = 3600;
    public volatile int                ringMillis = 300;
    public volatile String             password   = "";
    final Map<String, DatagramSocket[]> media     = new ConcurrentHashMap<String, DatagramSocket[]>();
    final Map<String, Boolean>         cancelled  = new ConcurrentHashMap<String, Boolean>();

    public static void main(String[] args) throws Exception
    {
        if (args[0].equals("front"))
        {
            front(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        }
        else
        {
            SipServerStub s = new SipServerStub(args.length > 1 ? args[1] : "127.0.0.1", Integer.parseInt(args[0]));
            s.expires = args.length > 2 ? Integer.parseInt(args[2]) : 3600;
            s.password = args.length > 3 ? args[3] : "";
            System.out.println("SipServerStub on " + s.address + ":" + s.server.getLocalPort());
        }
        Thread.sleep(Long.MAX_VALUE);
    }

    public static SSLContext context() throws Exception
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = SipServerStub.class.getResourceAsStream("/sipstub.p12"))
        {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        TrustManager anyClient = new X509TrustManager()
        {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), new TrustManager[] {anyClient}, null);
        return ctx;
    }

    public SipServerStub(String bindAddress, int port) throws Exception
    {
        address = bindAddress;
        SSLServerSocket ss = (SSLServerSocket) context().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(bindAddress));
        ss.setWantClientAuth(true);
        server = ss;
        daemon(() ->
        {
            while (!server.isClosed())
            {
                Socket s = server.accept();
                daemon(() -> serve(s));
            }
        });
    }

    public void close() throws Exception
    {
        server.close();
    }

    interface Body
    {
        void run() throws Exception;
    }

    static void daemon(Body b)
    {
        Thread t = new Thread(() ->
        {
            try
            {
                b.run();
            }
            catch (Exception e)
            {
                // connection or socket closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** One client connection: reads SIP messages, raw or in HTTP framing, and answers them. */
    void serve(Socket s) throws Exception
    {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        try
        {
            clientCerts.add(((SSLSocket) s).getSession().getPeerCertificates()[0].toString());
        }
        catch (Exception e)
        {
            // no client certificate
        }
        byte[] buf = new byte[65536];
        int len = 0;
        Boolean http = null;
        while (true)
        {
            int n = in.read(buf, len, buf.length - len);
            if (n < 0)
            {
                s.close();
                return;
            }
            len += n;
            if (http == null && len >= 5)
            {
                String first = new String(buf, 0, 5, StandardCharsets.ISO_8859_1);
                http = first.startsWith("POST ") || first.startsWith("GET ") || first.startsWith("HTTP/");
            }
            while (true)
            {
                String text = new String(buf, 0, len, StandardCharsets.ISO_8859_1);
                int end = text.indexOf("\r\n\r\n");
                while (end == 0)
                {
                    text = text.substring(4);
                    System.arraycopy(buf, 4, buf, 0, len -= 4);
                    end = text.indexOf("\r\n\r\n");
                }
                if (end < 0)
                {
                    break;
                }
                int total = end + 4 + Math.max(0, parseInt(header(text.substring(0, end), "Content-Length", "l")));
                if (len < total)
                {
                    break;
                }
                String msg = text.substring(http ? end + 4 : 0, total);
                System.arraycopy(buf, total, buf, 0, len -= total);
                handle(msg, out, http);
            }
        }
    }

    void send(OutputStream out, boolean http, String msg) throws Exception
    {
        if (http)
        {
            msg = "HTTP/1.1 200 OK\r\nContent-Type: application/sip\r\nContent-Length: " + msg.length() + "\r\n\r\n" + msg + "Da6A";
        }
        synchronized (out)
        {
            out.write(msg.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }

    void handle(String msg, OutputStream out, boolean http) throws Exception
    {
        if (msg.startsWith("SIP/2.0"))
        {
            return;
        }
        String method = msg.substring(0, msg.indexOf(' '));
        seen.add(method);
        String callId = header(msg, "Call-ID", "i");
        if (method.equals("REGISTER") || method.equals("INVITE"))
        {
            String refusal = authRefusal(msg, method);
            if (refusal != null)
            {
                send(out, http, response(msg, refusal, ""));
                return;
            }
        }
        if (method.equals("REGISTER"))
        {
            // Nothing is stored here: a SIP registrar keeps each contact as a binding until it
            // expires or is removed. This 200 only echoes the Contact with the granted expiry, and
            // every INVITE is answered by this server itself rather than routed to a registered
            // contact.
            int asked = parseInt(cut(header(msg, "Contact", "m"), "expires="));
            asked = asked >= 0 ? asked : parseInt(header(msg, "Expires", ""));
            int granted = asked >= 0 ? Math.min(asked, expires) : expires;
            send(out, http, response(msg, "200 OK\r\nContact: " + header(msg, "Contact", "m") + ";expires=" + granted + "\r\nExpires: " + granted, ""));
        }
        else if (method.equals("INVITE"))
        {
            daemon(() -> answer(msg, out, http, callId));
        }
        else if (method.equals("CANCEL"))
        {
            cancelled.put(callId, true);
            send(out, http, response(msg, "200 OK", ""));
            String invite = msg.replaceFirst("CSeq: (\\d+) CANCEL", "CSeq: $1 INVITE");
            send(out, http, response(invite, "487 Request Terminated", ""));
            closeMedia(callId);
        }
        else if (!method.equals("ACK"))
        {
            if (method.equals("BYE"))
            {
                closeMedia(callId);
            }
            // Any method not handled above gets 200 here, SUBSCRIBE with no NOTIFY ever sent and
            // BYE even for an unknown Call-ID. A SIP user agent answers an unknown method with 405
            // or 501, follows an accepted SUBSCRIBE with a NOTIFY, and gives 481 to a BYE that
            // matches no dialog.
            send(out, http, response(msg, "200 OK" + (method.equals("SUBSCRIBE") ? "\r\nExpires: " + expires : ""), ""));
        }
    }

    /** 100, 180, then after ringMillis 200 with SDP, unless the call was cancelled meanwhile. */
    void answer(String invite, OutputStream out, boolean http, String callId) throws Exception
    {
        send(out, http, response(invite, "100 Trying", ""));
        send(out, http, response(invite, "180 Ringing", ""));
        Thread.sleep(ringMillis);
        if (cancelled.remove(callId) != null)
        {
            return;
        }
        DatagramSocket audio = echo(null);
        DatagramSocket video = echo(offeredVideo(invite));
        media.put(callId, new DatagramSocket[] {audio, video});
        String sdp = "v=0\r\no=- 1 1 IN IP4 " + address + "\r\ns=stub\r\nc=IN IP4 " + address + "\r\nt=0 0\r\n"
                     + "m=audio " + audio.getLocalPort() + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
        if (invite.contains("m=video"))
        {
            sdp += "m=video " + video.getLocalPort() + " RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 profile-level-id=42e01f;packetization-mode=1\r\n";
        }
        // The 200 is sent once and ACK is ignored, whereas a SIP user agent server resends its 2xx
        // to an INVITE until the ACK arrives, over TLS as well.
        send(out, http, response(invite, "200 OK\r\nContent-Type: application/sdp", sdp));
    }

    /** A socket that sends each datagram it receives back to its sender, or to target when there is one. */
    DatagramSocket echo(InetSocketAddress target) throws Exception
    {
        DatagramSocket d = new DatagramSocket(new InetSocketAddress(address, 0));
        daemon(() ->
        {
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            while (true)
            {
                p.setLength(2048);
                d.receive(p);
                if (target != null)
                {
                    p.setSocketAddress(target);
                }
                d.send(p);
            }
        });
        return d;
    }

    /** The c= address and m=video port of an INVITE's SDP, or null when it offers no video. */
    static InetSocketAddress offeredVideo(String invite)
    {
        String host = null;
        for (String line : invite.split("\r\n"))
        {
            if (line.startsWith("c=IN IP4 "))
            {
                host = line.substring(9).trim();
            }
            else if (line.startsWith("m=video ") && host != null)
            {
                return new InetSocketAddress(host, Integer.parseInt(line.split(" ")[1]));
            }
        }
        return null;
    }

    void closeMedia(String callId)
    {
        DatagramSocket[] m = media.remove(callId);
        if (m != null)
        {
            m[0].close();
            m[1].close();
        }
    }

    /** Null when the request may pass, else the status line and challenge to answer with. */
    String authRefusal(String msg, String method) throws Exception
    {
        if (password.isEmpty())
        {
            return null;
        }
        String auth = header(msg, method.equals("REGISTER") ? "Authorization" : "Proxy-Authorization", "");
        if (auth.isEmpty())
        {
            String challenge = "Digest realm=\"stub\", nonce=\"" + Long.toHexString(System.nanoTime()) + "\", qop=\"auth\", algorithm=MD5";
            return method.equals("REGISTER") ? "401 Unauthorized\r\nWWW-Authenticate: " + challenge : "407 Proxy Authentication Required\r\nProxy-Authenticate: " + challenge;
        }
        Map<String, String> p = new ConcurrentHashMap<String, String>();
        Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(auth);
        while (m.find())
        {
            p.put(m.group(1), m.group(2));
        }
        // The nonce and realm are taken from the client's own header and are not checked against
        // the challenge that was sent. A digest server accepts only a nonce it issued.
        String ha1 = md5(p.get("username") + ":" + p.get("realm") + ":" + password);
        String ha2 = md5(method + ":" + p.get("uri"));
        String qop = p.containsKey("qop") ? p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" : "";
        return md5(ha1 + ":" + p.get("nonce") + ":" + qop + ha2).equals(p.get("response")) ? null : "403 Forbidden";
    }

    static String md5(String s) throws Exception
    {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)))
        {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    String response(String request, String status, String body)
    {
        StringBuilder b = new StringBuilder("SIP/2.0 " + status + "\r\n");
        for (String line : request.substring(0, request.indexOf("\r\n\r\n")).split("\r\n"))
        {
            String name = line.substring(0, Math.max(0, line.indexOf(':'))).trim();
            if (name.equalsIgnoreCase("Via") || name.equalsIgnoreCase("From") || name.equalsIgnoreCase("Call-ID") || name.equalsIgnoreCase("CSeq"))
            {
                b.append(line).append("\r\n");
            }
            else if (name.equalsIgnoreCase("To"))
            {
                b.append(line.contains(";tag=") || status.startsWith("100") ? line : line + ";tag=stub" + Math.abs(header(request, "Call-ID", "i").hashCode())).append("\r\n");
            }
        }
        if (status.startsWith("200") && request.startsWith("INVITE"))
        {
            b.append("Contact: <sip:peer@").append(address).append(':').append(server.getLocalPort()).append(";transport=tls>\r\n");
        }
        return b.append("Server: SipServerStub\r\nContent-Length: ").append(body.length()).append("\r\n\r\n").append(body).toString();
    }

    static String header(String msg, String name, String compact)
    {
        for (String line : msg.split("\r\n"))
        {
            int i = line.indexOf(':');
            if (line.isEmpty())
            {
                break;
            }
            if (i > 0 && (line.substring(0, i).trim().equalsIgnoreCase(name) || line.substring(0, i).trim().equals(compact)))
            {
                return line.substring(i + 1).trim();
            }
        }
        return "";
    }

    static String cut(String s, String after)
    {
        int i = s.indexOf(after);
        return i < 0 ? "" : s.substring(i + after.length()).split("[;>,]")[0];
    }

    static int parseInt(String s)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /** A TLS front on port that relays each connection to the plain TCP port targetPort on loopback. */
    public static ServerSocket front(int port, int targetPort) throws Exception
    {
        ServerSocket ss = context().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() ->
        {
            while (!ss.isClosed())
            {
                Socket a = ss.accept();
                Socket b = new Socket("127.0.0.1", targetPort);
                daemon(() -> a.getInputStream().transferTo(b.getOutputStream()));
                daemon(() -> b.getInputStream().transferTo(a.getOutputStream()));
            }
        });
        return ss;
    }
}
