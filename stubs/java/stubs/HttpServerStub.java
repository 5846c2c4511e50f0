/*
 * Stands in for the web services that quarivia calls over HTTP, on loopback:
 *   /api      the contact API: "exists=a,b,c" (query or body) answers "a:1,c:1" for the names that
 *             are in the user list file (one name a line, e.g. stubs/users.txt)
 *   /geo      the geo service: answers "<caller address>,<class>" with LO (loopback), LAN
 *             (private) or ZZ (unknown) as the class of the caller's address
 *   /license  the licence service: refuses every key ("9,Invalid")
 *   /upload   the upload server: takes a multipart POST, saves its file into the upload directory,
 *             keeps the X- headers it got (in uploads, and in <file>.headers), answers 200
 *   /files/   serves the files of the file directory (the native library for the web load)
 *   /         any other path: echoes the request as "method=..;path=..;query=..;body=.."
 * Run: java -cp target/classes:target/test-classes stubs.HttpServerStub <port> <user list> <upload dir> <file dir>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpServerStub
{
    public final HttpServer                      server;
    public final List<Map<String, String>>       uploads = new CopyOnWriteArrayList<>();
    final File                                   userList;
    final File                                   uploadDir;
    final File                                   fileDir;

    public HttpServerStub(int port, File userList, File uploadDir, File fileDir) throws IOException
    {
        this.userList  = userList;
        this.uploadDir = uploadDir;
        this.fileDir   = fileDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api", this::contacts);
        server.createContext("/geo", this::geo);
        server.createContext("/license", x -> answer(x, 200, "9,Invalid".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/upload", this::upload);
        server.createContext("/files/", this::file);
        server.createContext("/", this::echo);
        server.start();
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public String url()
    {
        return "http://127.0.0.1:" + port();
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        HttpServerStub s = new HttpServerStub(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), new File(args[3]));
        System.out.println("http stand-in on " + s.url());
    }

    static byte[] body(HttpExchange x) throws IOException
    {
        InputStream in = x.getRequestBody();
        return in.readAllBytes();
    }

    static void answer(HttpExchange x, int code, byte[] data) throws IOException
    {
        x.sendResponseHeaders(code, data.length > 0 ? data.length : -1);
        OutputStream out = x.getResponseBody();
        out.write(data);
        out.close();
    }

    static String query(HttpExchange x)
    {
        String q = x.getRequestURI().getRawQuery();
        return q == null ? "" : q;
    }

    void echo(HttpExchange x) throws IOException
    {
        String s = "method=" + x.getRequestMethod() + ";path=" + x.getRequestURI().getPath() + ";query=" + query(x) +
                   ";body=" + new String(body(x), StandardCharsets.UTF_8);
        answer(x, 200, s.getBytes(StandardCharsets.UTF_8));
    }

    void contacts(HttpExchange x) throws IOException
    {
        String req = query(x) + "&" + new String(body(x), StandardCharsets.UTF_8);
        List<String> users = Files.readAllLines(userList.toPath());
        StringBuilder sb = new StringBuilder();
        for (String p : req.split("&"))
        {
            if (p.startsWith("exists="))
            {
                for (String name : URLDecoder.decode(p.substring(7), StandardCharsets.UTF_8).split(","))
                {
                    if (name.trim().length() > 0 && users.contains(name.trim()))
                    {
                        sb.append(sb.length() > 0 ? "," : "").append(name.trim()).append(":1");
                    }
                }
            }
        }
        answer(x, 200, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    void geo(HttpExchange x) throws IOException
    {
        InetAddress a = x.getRemoteAddress().getAddress();
        String cls = a.isLoopbackAddress() ? "LO" : a.isSiteLocalAddress() || a.isLinkLocalAddress() ? "LAN" : "ZZ";
        answer(x, 200, (a.getHostAddress() + "," + cls).getBytes(StandardCharsets.UTF_8));
    }

    void upload(HttpExchange x) throws IOException
    {
        Map<String, String> headers = new TreeMap<>();
        for (Map.Entry<String, List<String>> h : x.getRequestHeaders().entrySet())
        {
            if (h.getKey().toLowerCase().startsWith("x-"))
            {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
        }
        String type = x.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        // ISO-8859-1 keeps every byte as one char, so the file's bytes come back unchanged.
        String data = new String(body(x), StandardCharsets.ISO_8859_1);
        for (String part : data.split(java.util.regex.Pattern.quote(boundary)))
        {
            int head = part.indexOf("\r\n\r\n");
            int fn = part.indexOf("filename=\"");
            if (head < 0 || fn < 0 || fn > head)
            {
                continue;
            }
            String name = new File(part.substring(fn + 10, part.indexOf('"', fn + 10))).getName();
            String content = part.substring(head + 4, part.lastIndexOf("\r\n"));
            uploadDir.mkdirs();
            Files.write(new File(uploadDir, name).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> h : headers.entrySet())
            {
                sb.append(h.getKey()).append(": ").append(h.getValue()).append("\n");
            }
            Files.write(new File(uploadDir, name + ".headers").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            headers.put("file", name);
        }
        uploads.add(headers);
        answer(x, 200, "OK".getBytes(StandardCharsets.UTF_8));
    }

    void file(HttpExchange x) throws IOException
    {
        body(x);
        File f = new File(fileDir, new File(x.getRequestURI().getPath()).getName());
        if (f.isFile())
        {
            answer(x, 200, Files.readAllBytes(f.toPath()));
        }
        else
        {
            answer(x, 404, new byte[0]);
        }
    }
}
