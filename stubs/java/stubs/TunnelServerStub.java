// Stand-in for the tunnel server (transports 4 and 5): see the class comment below.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the tunnel server of transports 4 and 5: on a TLS port (transport 4) and on a plain
 * port that an HTTP CONNECT proxy reaches (transport 5). A client's first packet (a key byte and three
 * 6-byte markers) gives its xor key; without one the client sends plain. The server answers with its
 * own first packet and xors all it sends with its own key, which it starts to use once the client has
 * answered that packet. Packets end with "Da6A" or a marker: SIP goes to a SipServerStub, which
 * answers; a frame starting 'g' holds RTP packets ('g' and the packet, separated by 2, 30), each
 * echoed back as 'g', the packet, a marker; a frame starting 2, 31 is a probe and is dropped.
 * Usage: TunnelServerStub tlsPort plainPort [bindAddress]
 */
public class TunnelServerStub
{
    public final SipServerStub   sip;
    public final ServerSocket    tls;
    public final ServerSocket    plain;
    public volatile int          markerStart = -45;
    public volatile int[]        markerXor   = {90, -91, 60, -61};
    /** The client's tlsseed, or 7 when that is 1 or less. */
    public volatile int          seed        = 7;
    public final List<Integer>   clientKeys  = new CopyOnWriteArrayList<Integer>();
    public final AtomicInteger   frames      = new AtomicInteger();
    public final AtomicInteger   rtp         = new AtomicInteger();
    public final AtomicInteger   probes      = new AtomicInteger();
    final Random                 random      = new Random();

    public static void main(String[] args) throws Exception
    {
        TunnelServerStub t = new TunnelServerStub(new SipServerStub(args.length > 2 ? args[2] : "127.0.0.1", 0), Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("TunnelServerStub on " + t.sip.address + ":" + t.tls.getLocalPort() + " (tls) and " + t.plain.getLocalPort() + " (plain)");
        Thread.sleep(Long.MAX_VALUE);
    }

    public TunnelServerStub(SipServerStub sip, int tlsPort, int plainPort) throws Exception
    {
        this.sip = sip;
        tls = SipServerStub.context().getServerSocketFactory().createServerSocket(tlsPort, 50, InetAddress.getByName(sip.address));
        plain = new ServerSocket(plainPort, 50, InetAddress.getByName(sip.address));
        for (ServerSocket ss : new ServerSocket[] {tls, plain})
        {
            SipServerStub.daemon(() ->
            {
                while (!ss.isClosed())
                {
                    Socket s = ss.accept();
                    SipServerStub.daemon(() -> serve(s));
                }
            });
        }
    }

    public void close() throws Exception
    {
        tls.close();
        plain.close();
        sip.close();
    }

    boolean marker(byte[] b, int i)
    {
        return (b[i] == 46 || b[i] == markerStart) && b[i + 2] == (b[i + 1] ^ markerXor[0]) && b[i + 3] == (b[i + 1] ^ markerXor[1])
               && b[i + 4] == (b[i + 1] ^ markerXor[2]) && b[i + 5] == (b[i + 1] ^ markerXor[3]);
    }

    void putMarker(byte[] b, int i)
    {
        int x = random.nextInt(256);
        b[i] = (byte) markerStart;
        b[i + 1] = (byte) x;
        for (int k = 0; k < 4; k++)
        {
            b[i + 2 + k] = (byte) (x ^ markerXor[k]);
        }
    }

    /** A first packet at b[i]: a key byte, then three markers. */
    boolean firstPacket(byte[] b, int i)
    {
        return marker(b, i + 1) && marker(b, i + 7) && marker(b, i + 13);
    }

    /** One client connection: its first bytes, then packets; a first packet between them answers ours. */
    void serve(Socket s) throws Exception
    {
        InputStream in = s.getInputStream();
        Link link = new Link(s.getOutputStream());
        byte[] raw = new byte[65536];
        byte[] dec = new byte[65536];
        int len = 0;
        int key = -1;
        int firsts = 0;
        while (true)
        {
            int n = in.read(raw, len, raw.length - len);
            if (n < 0)
            {
                s.close();
                return;
            }
            if (key < 0 && len + n < 19)
            {
                len += n;
                continue;
            }
            if (key < 0)
            {
                firsts = firstPacket(raw, 0) ? 0 : 1;
                key = firsts == 0 ? (raw[0] + seed) & 0xFF : 0;
                clientKeys.add(key);
                link.hello();
            }
            for (int i = len; i < len + n; i++)
            {
                dec[i] = (byte) (raw[i] ^ key);
            }
            len += n;
            int at = 0;
            while (at < len)
            {
                if (len - at >= 19 && firstPacket(raw, at))
                {
                    if (++firsts == 2)
                    {
                        link.ready();
                    }
                    at += 19;
                    continue;
                }
                if (len - at < 19 && len - at > 1 && (raw[at + 1] == 46 || raw[at + 1] == markerStart))
                {
                    break;   // perhaps a first packet not yet whole
                }
                int end = -1;
                int sep = 0;
                for (int i = at; i < len && end < 0; i++)
                {
                    if (i + 4 <= len && dec[i] == 'D' && dec[i + 1] == 'a' && dec[i + 2] == '6' && dec[i + 3] == 'A')
                    {
                        end = i;
                        sep = 4;
                    }
                    else if (i + 6 <= len && marker(dec, i))
                    {
                        end = i;
                        sep = 6;
                    }
                }
                if (end < 0)
                {
                    break;
                }
                packet(dec, at, end - at, link);
                at = end + sep;
            }
            System.arraycopy(raw, at, raw, 0, len - at);
            System.arraycopy(dec, at, dec, 0, len - at);
            len -= at;
        }
    }

    void packet(byte[] d, int off, int n, Link link) throws Exception
    {
        String text = new String(d, off, n, StandardCharsets.ISO_8859_1);
        if (n > 1 && d[off] == 'g')
        {
            frames.incrementAndGet();
            int start = off + 1;
            for (int i = start; i <= off + n; i++)
            {
                if (i == off + n || i + 2 < off + n && d[i] == 2 && d[i + 1] == 30 && d[i + 2] == 'g')
                {
                    rtp.incrementAndGet();
                    byte[] p = new byte[i - start + 7];
                    p[0] = 'g';
                    System.arraycopy(d, start, p, 1, i - start);
                    putMarker(p, p.length - 6);
                    link.packet(p);
                    start = i + 3;
                    i += 2;
                }
            }
        }
        else if (n > 1 && d[off] == 2 && d[off + 1] == 31)
        {
            probes.incrementAndGet();
        }
        else if (text.contains(" SIP/2.0\r\n") || text.startsWith("SIP/2.0"))
        {
            sip.handle(text, link, false);
        }
    }

    /** The server's side of one connection: its key, its first packet, and what waits for the client's answer to it. */
    class Link extends OutputStream
    {
        final OutputStream out;
        final byte         key  = (byte) (1 + random.nextInt(127));
        final List<byte[]> held = new ArrayList<byte[]>();
        boolean            ready;

        Link(OutputStream out)
        {
            this.out = out;
        }

        synchronized void hello() throws IOException
        {
            byte[] b = new byte[19];
            b[0] = (byte) (key - seed);
            for (int i = 1; i < 19; i += 6)
            {
                putMarker(b, i);
            }
            out.write(b);
            out.flush();
        }

        synchronized void ready() throws IOException
        {
            ready = true;
            for (byte[] b : held)
            {
                out.write(b);
            }
            held.clear();
            out.flush();
        }

        synchronized void packet(byte[] b) throws IOException
        {
            for (int i = 0; i < b.length; i++)
            {
                b[i] ^= key;
            }
            if (ready)
            {
                out.write(b);
                out.flush();
            }
            else
            {
                held.add(b);
            }
        }

        /** A whole SIP message from SipServerStub.send: it goes out ending with "Da6A". */
        public void write(byte[] b, int off, int len) throws IOException
        {
            byte[] p = Arrays.copyOfRange(b, off, off + len + 4);
            System.arraycopy("Da6A".getBytes(StandardCharsets.ISO_8859_1), 0, p, len, 4);
            packet(p);
        }

        public void write(int b) throws IOException
        {
            write(new byte[] {(byte) b}, 0, 1);
        }
    }
}
