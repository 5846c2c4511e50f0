/*
 * Runs a SIP user agent over one TLS connection thread: it resolves the server through SRV and A
 * lookups, registers and refreshes the registration on a timer, subscribes to presence, places and
 * ends calls on a fixed set of lines, and answers incoming requests. Outgoing messages all pass
 * through send, while incoming data arrives in handleIncoming, which passes answers to
 * registerAnswered or inviteAnswered by CSeq method and Call-ID and passes requests to
 * handleRequest. Calls are shared in two places: the calls array, indexed by line and guarded by
 * locking on it, and the dialogs map, keyed by Call-ID. preInit must run before connect or
 * register, because it creates the connection thread and the timer that both depend on.
 */
package quarivia;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/** The SIP stack and session: registration and calls over its TlsConnectionThread. */
public class PhoneSession
{
    /**
     * Size of the calls array and the upper bound for line numbers in call and hangup.
     */
    public static final int    LINES         = 16;

    public PhoneEngine         engine;
    public boolean             pendingStart;
    public TlsConnectionThread conn;
    /**
     * The resolved address that send and connect use; resolve writes it last, after the port.
     */
    volatile String            host          = "";
    int                        port;
    // The server's name that the A lookup resolves (the SRV target), watched by the address check.
    String                     hostName      = "";
    String                     regCallId     = "";
    String                     regTag        = "";
    /**
     * Expires value of the last REGISTER; zero means an unregistration, and an authentication
     * retry resends the same value.
     */
    int                        regAsked;
    /**
     * CSeq of the last REGISTER; handleIncoming drops register answers whose CSeq differs.
     */
    volatile int               regCseq;
    /**
     * True when the last REGISTER carried credentials, so a second 401 or 407 is not retried.
     */
    boolean                    regAuthTried;
    /**
     * Session-wide counter shared by REGISTER, INVITE and BYE; each takes the current value and
     * increments it.
     */
    int                        cseq          = 1;
    /**
     * Comma-delimited with a leading and a trailing comma, so contains(",ann,") matches whole
     * names only: after "ann" it is ",ann," and "an" does not match.
     */
    String                     subscribed    = ",";
    Timer                      timer;
    /**
     * The waiting re-registration task; each successful answer replaces it.
     */
    TimerTask                  refresh;
    final Call[]               calls         = new Call[LINES];
    /**
     * A concurrent map, because call writes it while the connection thread reads it in
     * handleIncoming.
     */
    final Map<String, Call>    dialogs       = new ConcurrentHashMap<String, Call>();

    /** One call: its SIP dialog and its media. */
    static class Call
    {
        int          line;
        int          cseq          = 1;
        /**
         * 1 after an INVITE is sent, 2 on a 180, 3 once a 2xx arrives; hangup sends BYE only in
         * state 3 and CANCEL otherwise.
         */
        int          state;
        boolean      ringing;
        AsyncTask    ringTask;
        /**
         * Set by hangup before the answer; a later 2xx is still acknowledged and then ended with
         * BYE.
         */
        boolean      cancelled;
        boolean      authTried;
        String       uri           = "";
        String       callId        = "";
        String       tag           = "";
        /**
         * To tag from the latest non-100 answer; request adds it to every in-dialog request except
         * CANCEL.
         */
        String       toTag         = "";
        /**
         * Remote Contact URI from a final answer; ACK after a 2xx and BYE are sent to it.
         */
        String       target        = "";
        /**
         * Branch of the current INVITE; CANCEL and the ACK of a failure answer reuse it so both
         * match the INVITE transaction.
         */
        String       branch        = "";
        MediaStarter media;
    }

    /**
     * A cancelled Timer cannot schedule again, so restart calls this to replace both the timer and
     * the connection.
     */
    public void preInit()
    {
        conn = new TlsConnectionThread(this);
        timer = new Timer("sip timer", true);
        engine.startTunnel();
    }

    String domain()
    {
        // The configured SIP domain if set, otherwise the host part of the server address.
        return engine.sipDomain.length() > 0 ? engine.sipDomain : engine.hostFromUri(engine.serverAddress);
    }

    String aor()
    {
        return "sip:" + engine.sipUser + "@" + domain();
    }

    String rand()
    {
        // Clears the top bit before formatting; the result serves as tags, Call-ID prefixes and
        // Via branches.
        return Integer.toHexString(engine.random.nextInt() & 0x7fffffff);
    }

    /** Starts the connection to the resolved server, once the certificate that TLS levels 3 and 4 trust is there. */
    synchronized void connect()
    {
        // A running thread is left alone; a stopped one is replaced only by preInit.
        if (conn.isAlive() || conn.stopped)
        {
            return;
        }
        String name = resolve();
        // The certificate is fetched before initAndStart so the TLS handshake can use it.
        if (engine.tlsLevel >= 3 && engine.trustedContext == null)
        {
            engine.downloadTlsCert(false);
        }
        if (engine.useProxy)
        {
            engine.lookupProxy("", engine.hostPort(host, port));
        }
        engine.log(3, "EVENT,sip server " + engine.hostPort(host, port) + " for " + engine.serverAddress);
        conn.initAndStart(host, port, null, 0, null, true, 0, name);
    }

    /** Resolves the server (SRV, then A, through their tasks; an address literal as it is) into host and port; returns its name. */
    String resolve()
    {
        String name = engine.hostFromUri(engine.serverAddress);
        String h = hostName = name;
        // The port in the server address wins; without one, config.serverport is used when
        // positive, else 5061.
        int p = engine.portFromUri(engine.serverAddress, engine.config.serverport > 0 ? engine.config.serverport : 5061);
        // A name of only digits and dots, or one with a colon, is taken as an address literal and
        // skips both lookups.
        if (!name.matches("[0-9.]*") && name.indexOf(':') < 0)
        {
            // Each lookup waits up to 10 s; an answer of more than one character counts, and its
            // first comma-separated entry supplies host and port.
            AsyncTask srv = new AsyncTask(engine, AsyncTask.TASK_DNS_LOOKUP_SRV, "_sips._tcp." + name, "");
            srv.waitForCompletion(10000);
            if (srv.answer.length() > 1)
            {
                String first = engine.firstToken(srv.answer, ",", true);
                h = engine.hostFromUri(first);
                p = engine.portFromUri(first, p);
            }
            // The SRV target, or the original name when SRV gave nothing, is what the A lookup and
            // the refresh task use.
            hostName = h;
            AsyncTask a = new AsyncTask(engine, AsyncTask.TASK_DNS_LOOKUP_A, h, "");
            a.waitForCompletion(10000);
            // Without an A answer the name itself stays in host and goes to the connection.
            if (a.answer.length() > 1)
            {
                h = engine.firstToken(a.answer, ",", true);
            }
        }
        // Set together, so a reader never sees a name in place of the address.
        port = p;
        host = h;
        return name;
    }

    void waitReady()
    {
        // Polls up to 150 times at 100 ms, about 15 s, ending early when ready or stopped; callers
        // get no indication which happened.
        for (int i = 0; i < 150 && !conn.isReady() && !conn.stopped; i++)
        {
            PhoneEngine.sleepMillis(100);
        }
    }

    /** Sends one SIP message, in HTTP framing for transport 3 (and 0 where HTTP is the way out). */
    boolean send(String msg)
    {
        engine.log(5, "EVENT,sip send\r\n" + msg);
        // && binds before ||, so this means transport 3, or transport 0 when HTTP is available;
        // Content-Length counts characters of the SIP text.
        if (engine.transportMode == 3 || engine.transportMode == 0 && engine.isHttpCapable())
        {
            msg = "POST / HTTP/1.1\r\nHost: " + engine.hostPort(host, port) + "\r\nContent-Type: application/sip\r\nContent-Length: " + msg.length() + "\r\n\r\n" + msg;
        }
        return conn.sendText(host, port, msg, null, engine.transportMode < 4);
    }

    /** The local address of the connection, read once: the connection thread drops its socket on a reconnect. */
    String localAddress(boolean withPort)
    {
        // Read once into a local, so the null check and the address calls use the same socket.
        java.net.Socket socket = conn.sslSocket;
        if (socket == null)
        {
            return engine.localIp;
        }
        String ip = socket.getLocalAddress().getHostAddress();
        return withPort ? engine.hostPort(ip, conn.localPort) : ip;
    }

    String via()
    {
        // Each call makes a fresh branch; request swaps it for a chosen one.
        return "Via: SIP/2.0/TLS " + localAddress(true) + ";branch=z9hG4bK" + rand() + ";rport\r\n";
    }

    String contact()
    {
        return "<sip:" + engine.sipUser + "@" + localAddress(true) + ";transport=tls>";
    }

    String commonHeaders()
    {
        return "Max-Forwards: 70\r\nUser-Agent: " + engine.productName + "/" + engine.productVersion + "\r\n";
    }

    public void register()
    {
        if (engine.serverAddress.length() < 1)
        {
            engine.log(2, "WARNING,sip no serveraddress to register with");
            return;
        }
        // Lets restart with a code register again after a reconnect; stop clears it.
        pendingStart = true;
        // Each register starts a new Call-ID and tag; refreshes and authentication retries reuse
        // them with rising CSeq.
        regCallId = rand() + "@" + domain();
        regTag = rand();
        connect();
        sendRegister(engine.registerExpires, "");
    }

    void sendRegister(int expires, String auth)
    {
        // After the wait the REGISTER is sent even if the connection is still not ready.
        waitReady();
        // A connection that is not ready yet registers again once it is (restart 5).
        conn.reconnectPending |= !conn.isReady();
        regAsked = expires;
        regAuthTried = auth.length() > 0;
        engine.registering = true;
        // A refresh keeps state 2 (registered); otherwise the state becomes 1 while the answer is
        // pending.
        if (engine.registrationState != 2)
        {
            engine.registrationState = 1;
        }
        // regCseq is assigned while the message is built, before send, so an answer is matched
        // against this REGISTER.
        send("REGISTER sip:" + domain() + " SIP/2.0\r\n" + via() + commonHeaders() + "From: <" + aor() + ">;tag=" + regTag + "\r\nTo: <" + aor()
             + ">\r\nCall-ID: " + regCallId + "\r\nCSeq: " + (regCseq = cseq++) + " REGISTER\r\nContact: " + contact() + "\r\nExpires: " + expires + "\r\n"
             + auth + "Content-Length: 0\r\n\r\n");
    }

    /** After a reconnect of the connection (code 5): registers again on it. */
    public void restart(int code, Object arg, int line, String param, String text)
    {
        engine.log(3, "EVENT,sip restart " + code + " " + text);
        // The code and other arguments are only logged; only pendingStart decides whether to
        // register again.
        if (pendingStart)
        {
            sendRegister(engine.registerExpires, "");
        }
    }

    /** A new connection and a new registration (after a server address change). */
    public void restart(boolean flag, int code)
    {
        engine.log(3, "EVENT,sip stack restart " + code);
        engine.lastStackRestart = PhoneEngine.now();
        // The old timer and loop are stopped before preInit replaces them, then register resolves
        // the server again.
        timer.cancel();
        conn.stopLoop();
        preInit();
        register();
    }

    /** Event 27: subscribes to the presence of each existing contact once. */
    public void postEvent(int event, Object arg, int line, String param1, String param2)
    {
        if (event != 27)
        {
            return;
        }
        for (String contact : engine.existingContacts.split(","))
        {
            // Empty entries are skipped, and a contact is marked as subscribed before sending, so
            // a failed send is not repeated.
            if (contact.length() > 0 && !subscribed.contains("," + contact + ","))
            {
                subscribed += contact + ",";
                String uri = "sip:" + contact + "@" + domain();
                send("SUBSCRIBE " + uri + " SIP/2.0\r\n" + via() + commonHeaders() + "From: <" + aor() + ">;tag=" + rand() + "\r\nTo: <" + uri + ">\r\nCall-ID: " + rand() + "@" + domain()
                     + "\r\nCSeq: 1 SUBSCRIBE\r\nContact: " + contact() + "\r\nEvent: presence\r\nAccept: application/pidf+xml\r\nExpires: 3600\r\nContent-Length: 0\r\n\r\n");
            }
        }
    }

    public boolean handleIncoming(String host, int port, byte[] data, int length, int localPort, int transport, Object arg1, Object arg2, TlsConnectionThread conn)
    {
        String msg = PhoneEngine.bytesToString(data, 0, length);
        if (msg.startsWith("HTTP/"))
        {
            msg = msg.substring(msg.indexOf("\r\n\r\n") + 4);
        }
        engine.log(5, "EVENT,sip received\r\n" + msg);
        if (!msg.startsWith("SIP/2.0 "))
        {
            handleRequest(msg);
            return true;
        }
        // The status code is the three characters after "SIP/2.0 "; anything unparsable becomes 0
        // and matches no branch below.
        int code = PhoneEngine.parseIntDef(msg.substring(8, 11), 0);
        // Drops the number from the CSeq value, for example "12 REGISTER" becomes "REGISTER".
        String method = engine.removeFirstToken(header(msg, "CSeq", ""), " ", true);
        // Null for answers to REGISTER, SUBSCRIBE or any Call-ID not in dialogs.
        Call c = dialogs.get(header(msg, "Call-ID", "i"));
        // Only the answer to the REGISTER last sent counts: an older one's is stale.
        if (method.equals("REGISTER") && PhoneEngine.parseIntDef(engine.firstToken(header(msg, "CSeq", ""), " ", true), 0) == regCseq)
        {
            registerAnswered(code, msg);
        }
        else if (method.equals("INVITE") && c != null)
        {
            inviteAnswered(c, code, msg);
        }
        return true;
    }

    void registerAnswered(int code, String msg)
    {
        // Provisional answers change nothing.
        if (code < 200)
        {
            return;
        }
        // One retry with credentials, resent with the same Expires; regAuthTried stops a loop on a
        // second challenge.
        if ((code == 401 || code == 407) && !regAuthTried && engine.sipPassword.length() > 0)
        {
            sendRegister(regAsked, authorization(code, msg, "sip:" + domain(), "REGISTER"));
            return;
        }
        engine.registering = false;
        // A failure (state 3) or the answer to an unregistration (state 0) ends the registration
        // without a refresh.
        if (code >= 300 || regAsked == 0)
        {
            engine.registered = false;
            engine.registrationState = code >= 300 ? 3 : 0;
            engine.showStatus(code >= 300 ? "Registration failed " + code : "Unregistered");
            return;
        }
        // The granted time comes from expires= in Contact, else the Expires header, else the asked
        // value; "<sip:u@h>;expires=600" gives 600.
        int expires = PhoneEngine.parseIntDef(engine.firstToken(engine.cutAtSeparator(header(msg, "Contact", "m"), "expires=", false), ";", true), -1);
        expires = expires > 0 ? expires : PhoneEngine.parseIntDef(header(msg, "Expires", ""), regAsked);
        boolean first = !engine.registered;
        engine.registered = true;
        engine.registrationState = 2;
        if (refresh != null)
        {
            // One refresh waits at a time, whatever answer scheduled it.
            refresh.cancel();
        }
        refresh = new TimerTask()
        {
            public void run()
            {
                try
                {
                    new AsyncTask(engine, AsyncTask.TASK_DNS_LOOKUP_G, hostName, "");
                    sendRegister(engine.registerExpires, "");
                }
                catch (Exception e)
                {
                    engine.logError(2, "sip register refresh", e);
                }
            }
        };
        // More than 60 s refreshes 30 s before expiry, otherwise at half, at least 1 s: 3600 gives
        // 3570 s, 40 gives 20 s, 0 gives 1 s.
        timer.schedule(refresh, 1000L * (expires > 60 ? expires - 30 : Math.max(1, expires / 2)));
        // Only the step from unregistered to registered shows the status and starts the contact
        // check.
        if (first)
        {
            engine.showStatus("Registered");
            if (engine.contactCheckEnabled && engine.contactList.length() > 0)
            {
                new AsyncTask(engine, AsyncTask.TASK_API_REQ, "exists=" + engine.contactList);
            }
        }
    }

    String authorization(int code, String msg, String uri, String method)
    {
        // 401 pairs with WWW-Authenticate and 407 with Proxy-Authenticate; the challenge is read
        // from the header of that name.
        String name = code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate";
        return engine.digestAuth(name + ": " + header(msg, name, ""), uri, method, engine.sipPassword, engine.sipUser) + "\r\n";
    }

    void inviteAnswered(Call c, int code, String msg)
    {
        if (code == 100)
        {
            return;
        }
        String to = header(msg, "To", "t");
        // Empty when the answer's To header has no tag.
        c.toTag = to.contains(";tag=") ? engine.firstToken(engine.cutAtSeparator(to, ";tag=", false), ";", true) : "";
        if (code < 200)
        {
            // Only the first 180 starts the ringtone, and never on a cancelled call; other
            // provisional codes are ignored.
            if (!c.ringing && code == 180 && !c.cancelled)
            {
                c.ringing = true;
                c.state = 2;
                engine.showStatus("Ringing " + c.line);
                c.ringTask = ringTone(true, c.line);
            }
            return;
        }
        String contact = header(msg, "Contact", "m");
        // The URI between the angle brackets of Contact, else the call's own URI.
        c.target = contact.indexOf('<') >= 0 ? contact.substring(contact.indexOf('<') + 1, contact.indexOf('>')) : c.uri;
        stopRing(c);
        if (code < 300)
        {
            // The ACK of a 2xx goes to the target with a new branch and the INVITE's CSeq.
            send(request("ACK", c.target, c, c.cseq, "z9hG4bK" + rand(), "Content-Length: 0\r\n\r\n"));
            if (c.cancelled)
            {
                c.state = 3;
                hangup(c);
                return;
            }
            if (c.state == 3)
            {
                // A repeated answer is only acknowledged again: the call's media runs already.
                return;
            }
            c.state = 3;
            startMedia(c, msg);
            return;
        }
        // A failure's ACK reuses the INVITE's branch and request URI so it belongs to that
        // transaction.
        send(request("ACK", c.uri, c, c.cseq, c.branch, "Content-Length: 0\r\n\r\n"));
        if ((code == 401 || code == 407) && !c.authTried && engine.sipPassword.length() > 0)
        {
            c.authTried = true;
            // The tag is cleared so the new INVITE, with a new CSeq from sendInvite, starts
            // without one.
            c.toTag = "";
            sendInvite(c, authorization(code, msg, c.uri, "INVITE"));
            return;
        }
        engine.showStatus("Call failed " + c.line + " " + code);
        end(c);
    }

    /** Fills the call's MediaStarter from the answer's SDP and headers and starts its media (and video on a video call). */
    void startMedia(Call c, String msg)
    {
        MediaStarter m = c.media;
        // The body after the first blank line is taken as the SDP.
        String sdp = msg.substring(msg.indexOf("\r\n\r\n") + 4);
        for (String line : sdp.split("\r?\n"))
        {
            if (line.startsWith("c=IN IP"))
            {
                // Nine characters cover "c=IN IP4 " or "c=IN IP6 ", leaving the address.
                m.remoteHost = line.substring(9).trim();
            }
            else if (line.startsWith("m=audio "))
            {
                // The port is the second field: "m=audio 40000 RTP/AVP 0" gives 40000.
                m.remoteRtpPort = PhoneEngine.parseIntDef(line.split(" ")[1], 0);
            }
            else if (line.startsWith("m=video "))
            {
                m.remoteVideoRtpPort = PhoneEngine.parseIntDef(line.split(" ")[1], 0);
            }
        }
        m.callId = c.callId;
        // User-Agent, falling back to Server when the answer has none.
        m.userAgent = header(msg, "User-Agent", "").length() > 0 ? header(msg, "User-Agent", "") : header(msg, "Server", "");
        m.client = new ClientInfo(sdp, m.userAgent);
        engine.showStatus("Speaking " + c.line);
        AsyncTask t = new AsyncTask(engine);
        t.taskType = AsyncTask.TASK_START_MEDIA;
        t.payload = m;
        t.intArg1 = c.line;
        t.stringArg1 = m.remoteHost;
        t.start();
        // Video starts only when video handling is 2 and the answer offered a video port.
        if (engine.videoHandling == 2 && m.remoteVideoRtpPort > 0)
        {
            engine.remotePeer = c.uri;
            engine.startVideo(m, c.line);
        }
    }

    void handleRequest(String msg)
    {
        String method = engine.firstToken(msg, " ", true);
        if (method.equals("ACK") || method.length() < 1 || msg.indexOf("\r\n\r\n") < 0)
        {
            // An ACK gets no answer, and a keep-alive or what is no request none either.
            return;
        }
        // BYE, NOTIFY and OPTIONS get 200; every other method, INVITE included, gets 501.
        StringBuilder b = new StringBuilder("SIP/2.0 " + (method.equals("BYE") || method.equals("NOTIFY") || method.equals("OPTIONS") ? "200 OK" : "501 Not Implemented") + "\r\n");
        // Header names are compared in lower case, so only the full names of these five headers
        // are copied back, in the order received.
        for (String line : msg.substring(0, msg.indexOf("\r\n\r\n")).split("\r\n"))
        {
            String name = engine.firstToken(line, ":", true).toLowerCase(PhoneEngine.locale);
            if (name.equals("via") || name.equals("from") || name.equals("to") || name.equals("call-id") || name.equals("cseq"))
            {
                b.append(line).append("\r\n");
            }
        }
        send(b.append("Content-Length: 0\r\n\r\n").toString());
        // The answer goes out first; only a BYE for a known Call-ID then stops media and frees the
        // line.
        Call c = dialogs.get(header(msg, "Call-ID", "i"));
        if (method.equals("BYE") && c != null)
        {
            engine.showStatus("Call ended by peer " + c.line);
            stopMedia(c);
            end(c);
        }
    }

    String request(String method, String uri, Call c, int seq, String branch, String extra)
    {
        // The Via's random branch is replaced by the given one, and CANCEL carries no To tag so it
        // matches the INVITE.
        return method + " " + uri + " SIP/2.0\r\n" + via().replaceFirst("z9hG4bK\\w+", branch) + commonHeaders() + "From: <" + aor() + ">;tag=" + c.tag + "\r\nTo: <" + c.uri + ">"
               + (c.toTag.length() > 0 && !method.equals("CANCEL") ? ";tag=" + c.toTag : "") + "\r\nCall-ID: " + c.callId + "\r\nCSeq: " + seq + " " + method + "\r\n" + extra;
    }

    /** Places a call on line (-1: the next free line); the line, or -1 when none is free. */
    public int call(int line, String number)
    {
        Call c = new Call();
        // Finding and claiming a line under one lock keeps two callers from taking the same line.
        synchronized (calls)
        {
            for (int i = 0; i < LINES && line < 0; i++)
            {
                line = calls[i] == null ? i : line;
            }
            // An explicit line out of range or in use also yields -1.
            if (line < 0 || line >= LINES || calls[line] != null)
            {
                engine.log(2, "WARNING,sip no free line for " + number);
                return -1;
            }
            calls[line] = c;
            engine.activeCallCount++;
        }
        c.line = line;
        c.uri = "sip:" + number + "@" + domain();
        c.callId = rand() + "@" + domain();
        c.tag = rand();
        // Created before the INVITE, since the SDP offer uses its local port.
        c.media = new MediaStarter(this, line);
        // Added to dialogs before sending, so the first answer finds the call.
        dialogs.put(c.callId, c);
        connect();
        waitReady();
        sendInvite(c, "");
        return line;
    }

    void sendInvite(Call c, String auth)
    {
        String ip = localAddress(false);
        // Offers audio as PCMU only, payload type 0.
        String sdp = "v=0\r\no=- " + c.cseq + " 1 IN IP4 " + ip + "\r\ns=" + engine.productName + "\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\nm=audio "
                     + c.media.localPort + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
        if (engine.videoHandling == 2)
        {
            // The video port is the configured one, else the audio port plus 2.
            sdp += "m=video " + (engine.localVideoPort > 0 ? engine.localVideoPort : c.media.localPort + 2)
                   + " RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 profile-level-id=42e01f;packetization-mode=1\r\n";
        }
        c.state = 1;
        c.branch = "z9hG4bK" + rand();
        // Each INVITE, authentication retries included, takes a new session CSeq, kept in the call
        // for its ACK and CANCEL.
        if (!send(request("INVITE", c.uri, c, c.cseq = cseq++, c.branch, "Contact: " + contact() + "\r\n" + auth + "Content-Type: application/sdp\r\nContent-Length: "
                          + sdp.length() + "\r\n\r\n" + sdp)))
        {
            engine.showStatus("Call failed " + c.line);
            end(c);
        }
    }

    /** Ends the call on line (a negative line: every call): BYE when answered, CANCEL while it rings. */
    public void hangup(int line)
    {
        // Any negative line selects every call.
        for (int i = 0; i < LINES; i++)
        {
            Call c = calls[i];
            if (c != null && (line < 0 || line == i))
            {
                hangup(c);
            }
        }
    }

    void hangup(Call c)
    {
        stopRing(c);
        if (c.state == 3)
        {
            // BYE takes a new session CSeq and branch and is sent to the answer's Contact.
            send(request("BYE", c.target, c, cseq++, "z9hG4bK" + rand(), "Content-Length: 0\r\n\r\n"));
            stopMedia(c);
            end(c);
        }
        else if (!c.cancelled)
        {
            c.cancelled = true;
            send(request("CANCEL", c.uri, c, c.cseq, c.branch, "Content-Length: 0\r\n\r\n"));
            synchronized (calls)
            {
                if (calls[c.line] == c)
                {
                    calls[c.line] = null;
                    engine.activeCallCount--;
                }
            }
        }
    }

    void end(Call c)
    {
        // The identity check leaves a line alone when another call already reuses it.
        dialogs.remove(c.callId);
        synchronized (calls)
        {
            if (calls[c.line] == c)
            {
                calls[c.line] = null;
                engine.activeCallCount--;
            }
        }
    }

    void stopRing(Call c)
    {
        if (c.ringing)
        {
            c.ringing = false;
            // The stop follows the start: a 200 right after the 180 must not overtake it.
            c.ringTask.waitForCompletion(5000);
            ringTone(false, c.line);
        }
    }

    /**
     * Returns the task so stopRing can wait for the start to finish.
     */
    AsyncTask ringTone(boolean start, int line)
    {
        AsyncTask t = new AsyncTask(engine);
        t.taskType = AsyncTask.TASK_PLAY_RINGTONE;
        t.boolArg = start;
        t.intArg1 = line;
        t.stringArg2 = "outgoingcall";
        t.start();
        return t;
    }

    void stopMedia(Call c)
    {
        MediaStarter m = c.media;
        m.stopReceiving();
        // Closing the player and the recorder is handed to separate tasks.
        new AsyncTask(engine, AsyncTask.TASK_AUDIO_CLOSE_PLAYER, m.player);
        new AsyncTask(engine, AsyncTask.TASK_AUDIO_CLOSE_RECORDER, m.recorder);
        if (engine.videoEndpoint == m)
        {
            engine.stopVideo(c.line);
        }
    }

    /** Ends every call, unregisters (waiting up to 3 s for the answer) and closes the connection. */
    public void stop()
    {
        pendingStart = false;
        // -2 selects every call.
        hangup(-2);
        if (engine.registered || engine.registering)
        {
            // An Expires of 0 unregisters; the loop waits up to 3 s for registerAnswered to clear
            // registering, and the state is reset below either way.
            sendRegister(0, "");
            for (int i = 0; i < 30 && engine.registering; i++)
            {
                PhoneEngine.sleepMillis(100);
            }
        }
        engine.stopTunnel();
        timer.cancel();
        conn.stopLoop();
        engine.registered = false;
        engine.registering = false;
        engine.registrationState = 0;
    }

    /** The value of the first header with that name (or its compact form). */
    static String header(String msg, String name, String compact)
    {
        // Scans only up to the first empty line, so the body is never searched; the first match
        // wins, returning the trimmed text after the first colon, or "" when absent.
        for (String line : msg.split("\r\n"))
        {
            int i = line.indexOf(':');
            if (line.isEmpty())
            {
                break;
            }
            String n = i > 0 ? line.substring(0, i).trim() : "";
            // The full name matches in any case, the compact form only exactly.
            if (i > 0 && (n.equalsIgnoreCase(name) || n.equals(compact)))
            {
                return line.substring(i + 1).trim();
            }
        }
        return "";
    }
}
