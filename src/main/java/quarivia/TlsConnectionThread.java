/*
 * Keeps one client TLS connection open for a phone session or a media endpoint, and runs it on its
 * own thread. initAndStart stores a pending target and payload and starts the thread. run then
 * connects through threadedInit, connectWithDomain, connectLoop and initSocket, and loops on
 * reads, reconnecting whenever connected is false, reconnectReason is set or targetHost/targetPort
 * differ from connectHost/connectPort. Other threads write through sendText and sendBytes; when
 * they cannot send, they only record a target that the run loop picks up. Received bytes go to
 * splitPackets when hub.transportMode is 3 or more, and to parseStream otherwise; both deliver to
 * session.handleIncoming or to lastRtpEndpoint.deliver.
 */
package quarivia;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TlsConnectionThread extends Thread {
 /**
  * Local port of the live socket: 0 while closed, -1 after a fatal TLS failure in connectLoop, and
  * 8888 when the socket reports no port; isReady requires it to be positive.
  */
 public int localPort = 0;
 URL serverUrl = null;
 SSLSocket sslSocket = null;
 SSLSocketFactory socketFactory = null;
 InetAddress inetAddress = null;
 /**
  * Route id cached from hub.routeId; resolveRoute returns it directly when it is 1 or 2.
  */
 int routeState = 0;
 /**
  * Set by setLastEndpoint; lastRtpEndpoint is the endpoint that receives every media packet split
  * out of the stream.
  */
 MediaStarter lastEndpoint = null;
 MediaStarter lastRtpEndpoint = null;
 PhoneSession session = null;
 PhoneConfig config = null;
 boolean connected = false;
 /**
  * Volatile because stopLoop writes it from another thread while run, connectLoop and sendRequest
  * poll it between blocking calls.
  */
 volatile boolean stopped = false;
 boolean fromEndpoint = false;
 PhoneEngine hub = null;
 InputStream input = null;
 OutputStream output = null;
 /**
  * Per-connection XOR keys used only in transportMode 4 or 5; a value below 1 means no key yet,
  * and connectLoop resets both to 0 on every attempt.
  */
 byte xorKey = 0;
 byte rxXorKey = 0;
 /**
  * Makes sendBytes emit one framed handshake packet from hub.framePacket before the first payload
  * of each connection.
  */
 boolean firstPacket = true;
 /**
  * Set by any successful write or read; while it is false, connection failures mark the host
  * failed and connectLoop re-resolves the dial address.
  */
 boolean wroteData = false;
 String connectHost = "";
 int connectPort = 1;
 /**
  * Fallback host and port, captured by connectLoop only while lastPort is below 9, so the first
  * real destination is kept for later calls.
  */
 String lastHost = "";
 int lastPort = 1;
 /**
  * Holds startOffset from connectLoop; run passes it back as the mode argument of connectWithMode.
  */
 int flags = 0;
 /**
  * Largest payload accepted; the receive buffers add 350 bytes so splitPackets can look up to five
  * bytes past recvLength and parseStream can write a terminator at recvBuffer[recvLength].
  */
 int bufferLimit = 10000;
 static int instanceCount = 0;
 long lastReadTime = 0;
 long lastWriteTime = 0;
 /**
  * Reconnect request: when targetPort is positive and differs from the connected address, run
  * reconnects to it. errorState keeps the localPort or hub.reconnectState value seen at that
  * moment.
  */
 String targetHost = "";
 int targetPort = 0;
 int errorState = 0;
 String serverDomainAndPort = "";
 /**
  * Attempt modes: 0 means connectVia(NO_PROXY), 1 connectDefault, 2 connectTo(dialHost); -1 means
  * none. After a success the working connectMode is copied to preferredMode, which then overrides
  * the retry schedule.
  */
 int connectMode = -1;
 int preferredMode = -1;
 /**
  * Set when a connect attempt throws; a later successful attempt may restart the pending session
  * once.
  */
 boolean reconnectPending = false;
 String tlsProtocol = "";
 /**
  * Once a connection succeeds, the protocol that worked is copied here, which stops connectLoop
  * from alternating protocols on later attempts.
  */
 String tlsProtocolOverride = "";
 /**
  * Host name used in logs and, on the domain-validation path of initSocket, as the TLS target when
  * the given host is empty.
  */
 String domainName = "";
 /**
  * Throttles the reconnect warnings in sendBytes to one every 5000 ms.
  */
 long lastLogTime = 0;
 /**
  * Counts reroute requests made by sendBytes; after 5 of them, and unless hub.strictRoute is set,
  * a different destination no longer forces a reconnect.
  */
 int initRetries = 0;
 /**
  * Pending connect target and first payload, written by initAndStart on the caller's thread and
  * consumed once by threadedInit on this thread.
  */
 String pendingHost = "";
 String pendingParam = "";
 int pendingPort = 0;
 byte[] pendingData = null;
 int pendingLength = 0;
 MediaStarter pendingEndpoint = null;
 boolean pendingFlag = false;
 int pendingMode = 0;
 boolean initialized = false;
 boolean dataReceived = false;
 int reconnectReason = -1;
 int timeoutCount = 0;
 /**
  * Accumulates partial packets across reads; recvLength counts its valid bytes and lastRecvTime
  * lets stale data be dropped after 8000 ms.
  */
 byte[] recvBuffer = new byte[bufferLimit + 350];
 int recvLength = 0;
 byte[] decryptBuffer = new byte[bufferLimit + 350];
 int packetLength = 0;
 byte[] packetBuffer = new byte[3200];
 int parseState = 0;
 long lastRecvTime = 0;
 byte[] tmpBuffer = new byte[bufferLimit + 350];
 /**
  * Endpoint variant: takes the session and engine from the endpoint and registers the endpoint as
  * both last and media endpoint.
  */
 public TlsConnectionThread(MediaStarter endpoint) {
  setName("TTLSep");
  localPort = 0;
  setLastEndpoint(endpoint);
  session = endpoint.session;
  connected = false;
  stopped = false;
  fromEndpoint = true;
  hub = endpoint.engine;
  config = hub.config;
  loadServerDomain();
 }
 /**
  * Session variant: no endpoint is registered, so media packets are dropped with a log until
  * setLastEndpoint is called through sendBytes.
  */
 public TlsConnectionThread(PhoneSession session) {
  setName("TTLSmain");
  localPort = 0;
  this.session = session;
  connected = false;
  stopped = false;
  fromEndpoint = false;
  hub = session.engine;
  config = hub.config;
  loadServerDomain();
 }
 /**
  * Copies config.serverdomainandport only when server and proxy addresses are both set and differ,
  * compared without case, in address or port. Example: serveraddr "a" and proxyaddr "A" with equal
  * ports leaves serverDomainAndPort empty.
  */
 public void loadServerDomain() {
  try {
   if (config.serverdomainandport.length() > 0) {
    if (config.serveraddr.length() > 0 && config.proxyaddr.length() > 0) {
     if (!config.serveraddr.equalsIgnoreCase(config.proxyaddr)||config.serverport != config.proxyport) {
      serverDomainAndPort = config.serverdomainandport;
     }
    }
   }
  }
  catch (Throwable t) {
   hub.logWithError(3, "tls Init0", t);
  }
 }
 /**
  * Sets the flag before closing, so that the read loop, woken by the closed socket, sees the stop
  * and exits instead of reconnecting.
  */
 public void stopLoop() {
  stopped = true;
  closeConnection();
 }
 /**
  * Unlike closeStreams, this also zeroes localPort and clears connected and serverUrl, so isReady
  * turns false and run starts a full reconnect.
  */
 public void closeConnection() {
  try {
   localPort = 0;
   if (input != null) {
    try {
     input.close();
    }
    catch (Throwable t) {
    }
   }
   if (output != null) {
    try {
     output.close();
    }
    catch (Throwable t) {
    }
   }
   if (sslSocket != null) {
    try {
     sslSocket.close();
    }
    catch (Throwable t) {
    }
   }
   connected = false;
   serverUrl = null;
   sslSocket = null;
   socketFactory = null;
   input = null;
   output = null;
   connected = false;
  }
  catch (Throwable t) {
   hub.logWithError(3, "tls destroy", t);
  }
 }
 /**
  * Closes the socket and streams but leaves connected and localPort alone; sendRequest and
  * connectLoop use it to force a fresh socket on their next step.
  */
 void closeStreams() {
  try {
   if (input != null) {
    try {
     input.close();
    }
    catch (Throwable t) {
    }
   }
   if (output != null) {
    try {
     output.close();
    }
    catch (Throwable t) {
    }
   }
   if (sslSocket != null) {
    try {
     sslSocket.close();
    }
    catch (Throwable t) {
    }
   }
   input = null;
   output = null;
   sslSocket = null;
   socketFactory = null;
  }
  catch (Throwable t) {
  }
 }
 /**
  * Blocking request and response over this object's socket, used for the proxy CONNECT exchange.
  * It opens a socket when none is open, writes the whole request, then gathers reads into a string
  * until the peer goes quiet, the timeout passes, or one read after a "Connection: close" header.
  * It returns "" when nothing arrives.
  */
 String sendRequest(String host, int port, String requestText,int aTimeout) {
  String result = "";
  try {
   byte[] requestBytes = PhoneEngine.toBytes(requestText);
   int ci = 0;
   byte connectionClose = 0;
   try {
    if (hub.logLevel > 3) {
     hub.log(4, "EVENT, tls tls req "+PhoneEngine.str(requestText.length())+" bytes");
    }
    byte[] readBuffer = new byte[9000];
    // Reuses an open socket, which is how proxyConnect sends its CONNECT over the socket
    // connectLoop has just opened.
    if (!isSocketOpen()) {
     // A port below 7 counts as unset and falls back to 5061.
     if (port < 7) {
      port = 5061;
     }
     connectVia(Proxy.NO_PROXY);
     try {
      sslSocket.setSoTimeout(aTimeout);
     }
     catch (Throwable t) {
     }
     if (hub.logLevel >= 5) {
      hub.log(5, "EVENT,tls connecting to "+hub.hostPort(host , port)+" "+domainName+" (allowmultiple: "+PhoneEngine.str(hub.allowMultiple)+")");
     }
     // initSocket may already have connected a layered socket on its domain-validation or proxy
     // path, so only an unconnected socket is connected here.
     if (!sslSocket.isConnected()) {
      sslSocket.connect(new InetSocketAddress(host, port),aTimeout);
     }
     input = sslSocket.getInputStream();
     output = sslSocket.getOutputStream();
     if (hub.logLevel >= 5) {
      hub.log(5, "EVENT,tls connected");
     }
     // Traffic class: transportMode 3 or above uses 16 unless hub.lowDelayOk is set and the random
     // draw is 15 or less; otherwise trafficClass 1 maps to 4 and larger values are used as given.
     if (hub.transportMode >= 3) {
      if(!hub.lowDelayOk || hub.randomInt(0,100) > 15) {
        sslSocket.setTrafficClass(16);
      }
     } else if (hub.trafficClass == 1) {
      sslSocket.setTrafficClass(0x4);
     } else if (hub.trafficClass > 1) {
      sslSocket.setTrafficClass(hub.trafficClass);
     }
     // Java ranks (connection time, latency, bandwidth); 1, 5, 1 puts latency first.
     sslSocket.setPerformancePreferences(1, 5, 1);
     if (hub.tcpNoDelay != 0) {
      sslSocket.setTcpNoDelay(true);
     }
     // After connecting, the read timeout returns to 60000 ms, the value the run loop's timeout
     // counting assumes.
     sslSocket.setSoTimeout(60000);
     if (hub.bufferSize(false,1,1) > 0) {
       sslSocket.setReceiveBufferSize(hub.bufferSize(false,1,1));
       sslSocket.setSendBufferSize(hub.bufferSize(true,1,1));
     }
    }
    if (input == null || output == null) {
     hub.log(4, "WARNING, tls tls no input/output");
     hub.clearState();
     closeStreams();
     return "";
    }
    output.write(requestBytes, 0, requestBytes.length);
	wroteData = true;
	if (routeState == 0) {
     routeState = hub.routeId(host, routeState);
    }
    lastWriteTime = PhoneEngine.nowMillis();
    if (!hub.isKnownHost(host)) {
     hub.lastHostCheck = PhoneEngine.nowMillis();
    }
    long startMillis = PhoneEngine.nowMillis();
    // At most 100 reads of up to 8997 bytes each, leaving room for the terminator byte written
    // after the data.
    for (int i2 = 0 ; i2 < 100 && !stopped ; i2++){
     ci = input.read(readBuffer, 0, readBuffer.length - 3);
     if (ci == -1) {
      hub.log(4, "EVENT, tls tcp read eof j");
      break;
     }
     if (ci <= 0) {
      if (result.length() < 1) {
		   hub.log(4, "EVENT, tls tls read eof");
	   }
      break;
     }
     readBuffer[ci] = '\0';
     lastReadTime = PhoneEngine.nowMillis();
     hub.lastActivity = lastReadTime;
     hub.networkState = 0;
     result = result + PhoneEngine.fromBytes(readBuffer, 0, ci);
     // The close flag is checked before it is set, so after the header appears one more read runs
     // to collect any remaining body.
     if (connectionClose != 0) {
      hub.log(4, "EVENT, tls tls close request2");
      break;
     }
     if (result.indexOf("Connection: close") > 0) {
      connectionClose  = 1;
     }
     // Waits 100 ms, then ends the response if no further bytes are buffered, treating a quiet
     // peer as end of reply.
     PhoneEngine.sleepMillis(100);
     if (input.available() < 1) {
      hub.log(4, "EVENT, tls tls close request1");
      break;
     }
     if(PhoneEngine.nowMillis() - startMillis > aTimeout){
	  if (result.length() < 1) {
		   hub.log(4, "EVENT, tls tls read timeout");
	  }
      break;
     }
    }
   }
   catch (Throwable ne) {
    hub.logException(4, "TTLSTLSRequest1", ne);
   }
   // An empty reply clears hub state so the next attempt starts fresh.
   if (result.length() < 1) {
    hub.clearState();
   }
   // Closes when the peer announced closing, so the next sendRequest opens a new socket.
   if (connectionClose != 0) {
    closeStreams();
   }
   if (hub.logLevel > 3) {
    if (result.length() < 1) {
     hub.log(4, "EVENT, tls tls nothing received");
    }
    else {
     hub.log(4, "EVENT, tls tls rec "+PhoneEngine.str(result.length())+" bytes\r\n" + result);
    }
   }
  }
  catch (Throwable t) {
   hub.logException(3, "TLSTLSRequest2", t);
  }
  return result;
 }
 /**
  * Tunnels through an HTTP proxy with CONNECT to connectHost and hub.forcedPort. It accepts 200 or
  * 202 replies, or else runs up to three authentication rounds built from the proxy's challenge.
  * On success the auth header is kept in hub.proxyAuthHeader for later CONNECTs; on failure the
  * streams are closed and false is returned.
  */
 boolean proxyConnect() {
  try {
   int timeout = 7000;
   String target = hub.hostPort(connectHost, hub.forcedPort);
   boolean connected = false;
   String proxyAddr = hub.lookupProxy("", target);
   int port = hub.proxyPortOf(0, target);
   // Requires a proxy port of at least 1 and an address of at least 2 characters.
   if (port < 1 || proxyAddr.length() < 2) {
    hub.log(5, "EVENT,tls proxyconnect no proxy address found");
    return false;
   }
   String request  = "";
   request = request + "CONNECT " + target + " HTTP/1.0\r\n";
   if (hub.proxyAuthHeader.length() > 0) {
    request = request + hub.proxyAuthHeader + "\r\n";
   }
   request = request + "User-agent: httpswebphone\r\n";
   request = request + "\r\n";
   boolean authFailed = false;
   int attempt = 0;
   String response = sendRequest(proxyAddr ,port, request,timeout);
   // A status line counts only at offset 0 to 5 of the reply. Example: "HTTP/1.1 200 OK" at offset
   // 0 succeeds, while the same text found 40 bytes into a body does not.
   int pk = response.indexOf("HTTP/1.0 200");
   if (pk < 0 || pk > 5) {
    pk = response.indexOf("HTTP/1.1 200");
   }
   if (pk < 0 || pk > 5) {
    pk = response.indexOf("HTTP/1.0 202");
   }
   if (pk < 0 || pk > 5) {
    pk = response.indexOf("HTTP/1.1 202");
   }
   if (pk < 0 || pk > 5) {
    pk = response.indexOf("HTTP/1.0 200");
   }
   if (pk >= 0 && pk <= 5) {
    connected = true;
    if (hub.proxyAuthLevel > 10) {
     hub.proxyAuthLevel = 10;
    }
    hub.log(3, "WARNING,tls proxyconnect connect capability succeeed without auth");
   }
   if (connected == false) {
    for (attempt = 0; attempt < 3 && stopped == false; attempt++) {
     // The challenge header must follow a newline, so any match has an index of at least 1; an
     // index below 1 means no challenge.
     pk = response.toLowerCase(PhoneEngine.locale).indexOf("\nproxy-authenticate:");
     if (pk < 1) {
      pk = response.toLowerCase(PhoneEngine.locale).indexOf("\nwww-authenticate:");
     }
     if (pk < 1) {
      hub.log(3, "WARNING,tls proxyconnect no ok and no auth request");
      break;
     }
     hub.log(3, "WARNING,tls proxyconnect auth try");
     // Credentials are requested from the UI only when none are stored or a previous round failed.
     if (authFailed == true || hub.proxyUser.length() < 1 || hub.proxyPassword.length() < 1) {
      if (hub.canPromptAuth() == true) {
       if (hub.proxyAuthLevel > 18) {
        hub.proxyAuthLevel = 18;
       }
       // Hands off to the UI through config.asyncneedproxyauthui and polls it every 100 ms, up to
       // 2800 times (about 280 s), for 0 (error), 3 (done) or 4 (canceled).
       config.asyncneedproxyauthui = 1;
       for (int i = 0 ; i < 2800 ; i++) {
        PhoneEngine.sleepMillis(100);
        if (config.asyncneedproxyauthui == 0) {
         hub.log(3, "WARNING,tls proxyconnect auth ui err");
         break;
        }
        if (config.asyncneedproxyauthui == 3) {
         hub.log(3, "WARNING,tls proxyconnect auth done");
         break;
        }
        if (config.asyncneedproxyauthui == 4) {
         hub.log(3, "WARNING,tls proxyconnect auth canceled");
         break;
        }
       }
      }
     }
     if (hub.proxyUser.length() < 1 || hub.proxyPassword.length() < 1) {
       hub.log(3, "WARNING,tls proxyconnect auth done but no result");
       break;
     }
     // The challenge runs from after the newline to the next byte 13, searched from pk+10, then
     // trimmed. Example: "\nProxy-Authenticate: Basic realm=x\r\n" gives "Proxy-Authenticate:
     // Basic realm=x", which contains no "digest" and so goes to basicAuth.
     String challenge = response.substring(pk + 1,response.indexOf(13,pk + 10)).trim();
     String authHeader = "";
     if (challenge.toLowerCase(PhoneEngine.locale).indexOf("digest") >= 0) {
      authHeader = hub.digestAuth( challenge, "",  "CONNECT",hub.proxyPassword, hub.proxyUser);
     }
     else {
      authHeader = hub.basicAuth( challenge, hub.proxyPassword, hub.proxyUser);
     }
     if (authHeader.length() <= 0) {
      hub.log(3, "WARNING,tls proxyconnect auth alg ret null");
      break;
     }
     request  = "";
     request = request + "CONNECT " + target + " HTTP/1.0\r\n";
     request = request + authHeader + "\r\n";
     request = request + "User-agent: httpswebphone\r\n";
     request = request + "\r\n";
     // Closing first makes sendRequest open a new socket for the authenticated CONNECT.
     closeStreams();
     response = sendRequest(proxyAddr ,port, request,timeout);
     pk = response.indexOf("HTTP/1.0 200");
     if (pk < 0 || pk > 5) {
      pk = response.indexOf("HTTP/1.1 200");
     }
     if (pk < 0 || pk > 5) {
      pk = response.indexOf("HTTP/1.0 202");
     }
     if (pk < 0 || pk > 5) {
      pk = response.indexOf("HTTP/1.1 202");
     }
     if (pk < 0 || pk > 5) {
      pk = response.indexOf("HTTP/1.0 200");
     }
     if (pk >= 0 && pk <= 5) {
       hub.proxyAuthHeader = authHeader;
       if (hub.proxyAuthLevel > 10) {
        hub.proxyAuthLevel = 10;
       }
       hub.log(3, "WARNING,tls proxyconnect connect capability succeeed with auth");
       connected = true;
       break;
     }
     hub.log(3, "WARNING,tls proxyconnect auth failed "+PhoneEngine.str(attempt));
     authFailed = true;
    }
   }
   if (connected == false) {
    closeStreams();
    hub.log(3, "WARNING,tls proxyconnect connect not connected");
    return false;
   }
   hub.log(3, "EVENT,tls proxyconnect connect succeed");
   return true;
  }
  catch (Throwable t) {
   hub.logException(3, "TCPProxyConnectDetect", t);
   closeStreams();
   return false;
  }
 }
 boolean connectDefault() {
  return initSocket(null, "", 0);
 }
 boolean connectVia(Proxy pr) {
  return initSocket(pr, "", 0);
 }
 boolean connectTo(String host, int port) {
  return initSocket(null, host, port);
 }
 /**
  * Builds an SSLSocketFactory through a chain of fallbacks, then creates the socket. Below
  * tlsLevel 4 with no real proxy the socket is left unconnected for the caller to connect;
  * otherwise a plain Socket is connected first and wrapped. curStep records progress for the
  * exception log. It returns false only when an exception escapes, or when domain validation
  * cannot be set.
  */
 boolean initSocket(Proxy pr, String connecthost, int connectport) {
  SSLContext sslContext;
  int curStep = 0;
  try {
   curStep = 1;
   if (sslSocket != null) {
    try {
     sslSocket.close();
    }
    catch (Throwable t) {
    }
   }
   sslSocket = null;
   socketFactory = null;
   curStep = 2;
   // Strips the brackets of an IPv6 literal before it reaches InetSocketAddress.
   if (connecthost!= null && (connecthost.length() > 1 && connecthost.charAt(0) == '[')) {
    connecthost = hub.unbracket(connecthost, "[", "]");
   }
   // An empty host or a port below 1 falls back to connectHost and connectPort.
   if (connecthost.length() < 1 || connectport < 1) {
    curStep = 3;
    connecthost = this.connectHost;
    connectport = this.connectPort;
   }
   if(hub.logLevel >= 5) {
    hub.log(5, "EVENT, TLS connect to " + hub.hostPort(connecthost, connectport) + " "+domainName);
   }
   TrustManager[] trustManagers = null;
   curStep = 5;
   KeyManager[] km = null;
   // Loads the client certificate from hub.clientCertPath. The keystore type comes from the JVM
   // default, or pkcs12 if that is empty. On any failure km stays null and the contexts below are
   // built without a client key.
   if (hub.clientCertPath.length() > 0) {
    curStep = 410;
    try {
     curStep = 411;
     if (hub.keyStoreType.length() < 1) {
      curStep = 4111;
      hub.keyStoreType = KeyStore.getDefaultType();
      if (hub.keyStoreType.length() < 1) {
       hub.keyStoreType = "pkcs12";
      }
     }
     curStep = 4112;
     KeyStore ks = KeyStore.getInstance(hub.keyStoreType);
     curStep = 412;
     ks.load(new FileInputStream(hub.clientCertPath), hub.clientCertPassword.toCharArray());
     curStep = 413;
     KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
     curStep = 414;
     kmf.init(ks, hub.clientCertPassword.toCharArray());
     curStep = 415;
     km = kmf.getKeyManagers();
    }
    catch (Throwable t) {
     hub.logException(5, "Cannot load specified TLS client certificate ("+PhoneEngine.str(curStep)+")", t);
     socketFactory = null;
    }
   }
   curStep = 416;
   // A context prepared by the hub comes first; below tlsLevel 2 its certificate is installed
   // before the factory is taken.
   if (hub.trustedContext != null) {
    try {
     if (hub.tlsLevel < 2) {
      hub.installTrustedCert();
     }
     curStep = 417;
     socketFactory = hub.trustedContext.getSocketFactory();
    }
    catch (Throwable t) {
     hub.logException(5, "SSLInstallTrustedCert0", t);
     socketFactory = null;
    }
   }
   curStep = 418;
   // Second choice, only below tlsLevel 3: a fresh SSLContext whose protocol is the pinned
   // override, else the hub default, else the current value, else "TLS".
   if (socketFactory == null && hub.tlsLevel < 3) {
    curStep = 419;
    trustManagers = null;
    try {
     hub.installTrustedCert();
     curStep = 420;
     try {
      if (this.tlsProtocolOverride.length() > 0) {
       this.tlsProtocol = this.tlsProtocolOverride;
      }
      else if (hub.defaultTlsProtocol.length() > 0) {
       this.tlsProtocol = hub.defaultTlsProtocol;
      }
      else if (this.tlsProtocol.length() < 1) {
       this.tlsProtocol = "TLS";
      }
      sslContext = SSLContext.getInstance(this.tlsProtocol);
      sslContext.init(km, trustManagers, new SecureRandom());
      socketFactory = sslContext.getSocketFactory();
     }
     catch (Throwable t) {
      hub.logException(5, "SSLInstallTrustedCert1", t);
      socketFactory = null;
     }
     // Retries with the other protocol name: "TLSv1.2" becomes "TLS" and anything else becomes
     // "TLSv1.2". Example: a failed "TLSv1.3" is retried as "TLSv1.2". Passing null for randomness
     // lets SSLContext use its default source.
     if (socketFactory == null && (hub.tlsLevel < 3 || hub.defaultTlsProtocol.length() < 1)) {
      try {
       if (this.tlsProtocol.equalsIgnoreCase("TLSv1.2")) {
        this.tlsProtocol = "TLS";
       } else {
        this.tlsProtocol = "TLSv1.2";
       }
       sslContext = SSLContext.getInstance(this.tlsProtocol);
       sslContext.init(km, trustManagers, null);
       socketFactory = sslContext.getSocketFactory();
      }
      catch (Throwable t) {
       hub.logException(5, "SSLInstallTrustedCert1b", t);
       socketFactory = null;
      }
     }
    }
    catch (Throwable t) {
     hub.logException(5, "SSLInstallTrustedCert2", t);
    }
   }
   curStep = 10;
   if (socketFactory == null) {
    // Third choice, reached when a hub default protocol exists below tlsLevel 3; it repeats the
    // protocol choice and swap without a trust manager array.
    if(hub.defaultTlsProtocol.length() > 0 && hub.tlsLevel < 3) {
      try {
       if (this.tlsProtocolOverride.length() > 0) {
        this.tlsProtocol = this.tlsProtocolOverride;
       }
       else if (hub.defaultTlsProtocol.length() > 0) {
        this.tlsProtocol = hub.defaultTlsProtocol;
       }
       else if (this.tlsProtocol.length() < 1) {
        this.tlsProtocol = "TLS";
       }
       sslContext = SSLContext.getInstance(this.tlsProtocol);
       sslContext.init(km, null, new SecureRandom());
       socketFactory = sslContext.getSocketFactory();
      }
      catch (Throwable t) {
       socketFactory = null;
       hub.logException(5, "SSLInstallTrustedCert2x1", t);
      }
      if (socketFactory == null) {
        try {
         if (this.tlsProtocol.equalsIgnoreCase("TLSv1.2")) {
          this.tlsProtocol = "TLS";
         } else {
          this.tlsProtocol = "TLSv1.2";
         }
         sslContext = SSLContext.getInstance(this.tlsProtocol);
         sslContext.init(km, null, null);
         socketFactory = sslContext.getSocketFactory();
        }
        catch (Throwable t) {
         socketFactory = null;
         hub.logException(5, "SSLInstallTrustedCert2x2", t);
        }
      }
    // With a client key loaded, a last context is built without key managers, so the connection
    // can still go ahead without the client certificate.
    if (socketFactory == null && km != null && hub.tlsLevel < 3) {
      try {
       sslContext = SSLContext.getInstance("TLS");
       sslContext.init(null, null, null);
       socketFactory = sslContext.getSocketFactory();
      }
      catch (Throwable t) {
       socketFactory = null;
       hub.logException(5, "SSLInstallTrustedCert2x3", t);
      }
    }
    }
    // Final fallback is the JVM's default SSL socket factory.
    if (socketFactory == null) {
     socketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
    }
   }
  curStep = 11;
  String targetConnectHost = connecthost;
  int targetConnectPort = connectport;
  Socket socket = null;
  // Below tlsLevel 4 with no real proxy, the TLS socket is created unconnected; connectLoop or
  // sendRequest connects it and the handshake runs later.
  if (hub.tlsLevel < 4 && (pr == null || pr == Proxy.NO_PROXY)) {
   {
    curStep = 1111;
    sslSocket = (SSLSocket)socketFactory.createSocket();
   }
  }
  else {
   curStep = 1112;
   targetConnectHost = connecthost;
   targetConnectPort = connectport;
   // Proxy path: the plain socket goes through the given Proxy, and the TLS layer is told the
   // proxy's host and port unless the proxy address is incomplete.
   if (pr != null && pr != Proxy.NO_PROXY) {
    hub.log(5, "EVENT, TLS using proxy for " + hub.hostPort(connecthost, connectport));
    curStep = 1113;
    socket = new Socket(pr);
    curStep = 1114;
    InetSocketAddress proxyAddress = (InetSocketAddress)pr.address();
    curStep = 1115;
    if (proxyAddress != null) {
     curStep = 1116;
     targetConnectHost = hub.addressHost(proxyAddress);
     targetConnectPort = proxyAddress.getPort();
     if (targetConnectPort < 1 || targetConnectHost.length() < 1) {
      targetConnectHost = connecthost;
      targetConnectPort = connectport;
     }
    }
   }
   else {
    hub.log(5, "EVENT, TLS using domain validation for " + hub.hostPort(connecthost, connectport) + " ("+domainName+")");
    socket = new Socket();
    // Domain-validation path: an empty host is replaced by domainName. If it is still empty and
    // not a domain name, hub.defaultHost(443) is tried, and the original value is restored when
    // that is empty too.
    if (hub.isEmptyHost(targetConnectHost)) {
	 String originalHost = targetConnectHost;
	 if (this.domainName.length() > 0) {
       targetConnectHost = domainName;
      }
     if  (hub.isEmptyHost(targetConnectHost) && !hub.isDomainName(targetConnectHost)) {
	  targetConnectHost = hub.defaultHost(443);
	  if (hub.isEmptyHost(targetConnectHost)) {
	   targetConnectHost = originalHost;
	  }
     }
    }
   }
   // The plain socket connects to the real host with a random timeout between 6000 and 25000 ms;
   // the TLS layer then wraps it with autoClose true, so closing sslSocket also closes it.
   socket.connect(new InetSocketAddress(connecthost, connectport),hub.randomInt(6000, 25000));
   sslSocket = (SSLSocket)socketFactory.createSocket(socket, targetConnectHost, targetConnectPort, true);
  }
  // From tlsLevel 4, reflection sets the endpoint identification algorithm "HTTPS" so the
  // handshake checks the certificate against the host name. If this fails, both sockets are closed
  // and false is returned, which connectLoop treats as fatal at that level.
  if (hub.tlsLevel >= 4) {
	  try {
	    hub.log(5, "EVENT, domain validation init");
	    curStep = 3410;
	    Class<?> sslParametersClass = Class.forName("javax.net.ssl.SSLParameters");
	    curStep = 3411;
	    Object sslParameters = sslParametersClass.newInstance();
	    curStep = 3412;
	    Class[] algorithmParamTypes = new Class[] {String.class};
	    curStep = 3413;
	    Method sslParameters_setEndpointIdentificationAlgorithm = sslParametersClass.getDeclaredMethod("setEndpointIdentificationAlgorithm", algorithmParamTypes);
	    curStep = 3414;
	    Object[] algorithmArgs = new Object[] {"HTTPS"};
	    curStep = 3415;
	    sslParameters_setEndpointIdentificationAlgorithm.invoke(sslParameters, algorithmArgs);
	    curStep = 3416;
	    Class<?> sslSocketClass = Class.forName("javax.net.ssl.SSLSocket");
	    curStep = 3417;
	    Class[] sslParametersParamTypes = new Class[] {sslParametersClass};
	    curStep = 3418;
	    Method sslSocket_setSSLParameters = sslSocketClass.getDeclaredMethod("setSSLParameters", sslParametersParamTypes);
	    curStep = 3419;
	    Object[] sslParametersArgs = new Object[] {sslParameters};
	    curStep = 3420;
	    sslSocket_setSSLParameters.invoke(sslSocket, sslParametersArgs);
	    curStep = 3421;
	    hub.log(5, "EVENT, domain validation successfully set");
	  }
	  catch (Throwable t) {
	    curStep = 3427;
	    hub.logException(3, "tlssetdomainverify ("+PhoneEngine.str(curStep)+")", t);
	    curStep = 3428;
	    try {
		    sslSocket.close();
	    }
	    catch (Throwable t4) {}
	    try {
		  if (socket != null) {
	       socket.close();
		  }
		  return false;
	    }
	    catch (Throwable t2) {
	    }
	    return false;
      }
  }
  // Client-mode and socket options; a failure here is only logged and the socket is still used.
  try {
   curStep = 51141;
   sslSocket.setUseClientMode(true);
   curStep = 51142;
   sslSocket.setNeedClientAuth(false);
   curStep = 51143;
   sslSocket.setWantClientAuth(false);
   curStep = 51144;
   sslSocket.setEnableSessionCreation(true);
   curStep = 51145;
   if (hub.transportMode >= 3) {
    curStep = 51146;
    if(!hub.lowDelayOk || hub.randomInt(0,100) > 15) {
      sslSocket.setTrafficClass(16);
    }
   } else if (hub.trafficClass == 1) {
     sslSocket.setTrafficClass(0x4);
   } else if (hub.trafficClass > 1) {
     sslSocket.setTrafficClass(hub.trafficClass);
   }
   curStep = 51147;
   sslSocket.setPerformancePreferences(1, 5, 1);
   curStep = 51148;
   if (hub.tcpNoDelay != 0) {
    curStep = 51149;
    sslSocket.setTcpNoDelay(true);
   }
   curStep = 51150;
   sslSocket.setSoTimeout(60000);
   curStep = 51151;
   if (hub.bufferSize(false,1,1) > 0) {
     sslSocket.setReceiveBufferSize(hub.bufferSize(false,1,1));
     sslSocket.setSendBufferSize(hub.bufferSize(true,1,1));
   }
   curStep = 51153;
  }
  catch (Throwable t) {
   hub.logException(3, "tlssetparams ("+PhoneEngine.str(curStep)+")", t);
  }
  curStep = 51190;
  // Only an already connected, layered socket is handshaken here; an unconnected one handshakes on
  // first I/O or when connectLoop calls getSession.
  if (sslSocket.isConnected()) {
   curStep = 51191;
   sslSocket.startHandshake();
   curStep = 51192;
  }
  curStep = 12;
  routeState = hub.routeId(connecthost, routeState);
  return true;
  }
  catch (Throwable t) {
  hub.logException(3, "InitTLSSocket ("+PhoneEngine.str(curStep)+")", t);
  return false;
 }
 }
 /**
  * Fills domainName from ip only when it is empty and ip looks like a domain.
  */
 public int connectWithMode(String ip, int port,int mode) {
	if (domainName.length() < 1 && hub.looksLikeDomain(ip)) {
     domainName = ip;
    }
	return connectLoop(ip, port, mode,0);
 }
 /**
  * An explicit domain always replaces domainName; otherwise it behaves like connectWithMode.
  */
 public int connectWithDomain(String ip, int port,int mode,String domain) {
	if (domain.length() > 0) {
     domainName = domain;
    }
	else if (domainName.length() < 1 && hub.looksLikeDomain(ip)) {
     domainName = ip;
    }
	return connectLoop(ip, port, mode,0);
 }
 /**
  * Retries the connection up to 30 times, choosing by attempt number d between the three
  * initSocket wrappers, with back-off sleeps. It returns the local port on success and -1 on
  * failure or stop. Any existing connection is closed first, and per-connection state (XOR keys,
  * firstPacket, targetPort) is reset.
  */
 public int connectLoop(String ip, int port,int mode,int retry) {
  int curStep = 0;
  closeConnection();
  // In transportMode 4 or 5, a forced port overrides the requested one.
  if (hub.forcedPort > 0) {
   if (hub.transportMode == 4 || hub.transportMode == 5) {
    port = hub.forcedPort;
   }
  }
  if (hub.firstConnectTime == 0) {
   hub.firstConnectTime = PhoneEngine.nowMillis();
  }
  int startOffset = 0;
  if (domainName.length() < 1 && hub.looksLikeDomain(ip)) {
   domainName = ip;
  }
  if (ip!= null && (ip.length() > 1 && ip.charAt(0) == '[')) {
   ip = hub.unbracket(ip, "[", "]");
  }
  // Address fallback chain: argument, then connectHost/connectPort, then lastHost/lastPort.
  if (port < 1) {
   port = connectPort;
  }
  if (ip.length() < 1) {
   ip = connectHost;
  }
  if (port < 1) {
   port = lastPort;
  }
  if (ip.length() < 1) {
   ip = lastHost;
  }
  connectHost = ip;
  connectPort = port;
  if(!wroteData && connected) {
   String destIp = hub.resolveNewIp(ip);
   if(destIp.length() > 0) {
    hub.log(3,"EVENT,change connect ip from "+ip+" to "+destIp);
    ip = destIp;
   }
  }
  // lastHost is captured only while lastPort is below 9. Example: the first call with port 5061
  // stores it, and later calls leave lastHost and lastPort unchanged.
  if (lastPort < 9) {
   lastHost = ip;
   lastPort = port;
  }
  flags = startOffset;
  targetPort = 0;
  int d = 0;
  xorKey = 0;
  rxXorKey = 0;
  firstPacket = true;
  reconnectReason = 0;
  String dialHost = connectHost;
  int dialPort = connectPort;
  // In transportMode 5 the socket dials the proxy found by the hub, falling back to the direct
  // address if the lookup is incomplete.
  if (hub.transportMode == 5) {
   curStep = 102;
   dialHost = hub.lookupProxy(hub.proxyHint, connectHost);
   dialPort = hub.proxyPortOf(hub.proxyPortHint, connectHost);
   if (dialPort < 1 || dialHost.length() < 1) {
    dialHost = connectHost;
    dialPort = connectPort;
   }
  }
  curStep = 103;
  int variant = 0;
  int doff = 2;
  int dlen = 60;
  // Runs 30 iterations (i from 0 to 58 in steps of 2); d counts attempts from 1.
  for (int i = startOffset ; i < startOffset + dlen ; i += doff) {
   try {
    curStep = 104;
    d++;
    if (stopped == true) {
     break;
    }
    // Before any data has flowed, every even attempt re-resolves the dial host.
    if (wroteData == false && d > 1 && d % 2 == 0) {
     String destIp = hub.resolveNewIp(dialHost);
     if(destIp.length() > 0) {
      dialHost = destIp;
     }
    }
    // Unless a protocol has been pinned, every third attempt alternates between "TLSv1.2" and
    // "TLS".
    if (tlsProtocolOverride.length() < 1 && d > 1 && d % 3 == 0) {
     if ((hub.tlsLevel < 3 || hub.defaultTlsProtocol.length() < 1)) {
       if (this.tlsProtocol.equalsIgnoreCase("TLSv1.2")) {
        this.tlsProtocol = "TLS";
       } else {
        this.tlsProtocol = "TLSv1.2";
       }
     }
    }
    // In transportMode 5, the third attempt abandons the proxy: hub.transportMode becomes 4 for
    // everyone and the dial address returns to the direct one.
    if (hub.transportMode == 5 && d == 3) {
     curStep = 105;
     hub.log(3, "EVENT,tls proxy switch to direct tls");
     hub.transportMode = 4;
     dialHost = connectHost;
     dialPort = connectPort;
    }
    curStep = 106;
    closeStreams();
    if (dialPort < 7) {
     if (hub.logLevel >= 5) {
      hub.log(5, "EVENT,auto set tls port to 5061");
     }
     dialPort = 5061;
    }
    if (hub.logLevel >= 5) {
     hub.log(3, "EVENT,tls connecting to "+hub.hostPort(dialHost , dialPort)+" "+domainName+" from "+PhoneEngine.str(startOffset)+" (retry: "+PhoneEngine.str(d)+", allowmultiple: "+PhoneEngine.str(hub.allowMultiple)+")");
    }
    curStep = 107;
    connectMode = -1;
    boolean initresult = false;
    // A previously successful mode is used on every attempt. Otherwise the schedule picks by d;
    // for example, with no proxy: d=1 connectVia(NO_PROXY) unless hub.noFastRetry, d=2
    // connectDefault, d=3 NO_PROXY, d=4 connectDefault, d=5 to 10 connectTo, d=11 and 12
    // connectDefault, d=21 connectDefault, d=25 NO_PROXY.
    if (preferredMode == 0) {
     variant = 51;
     initresult = connectVia(Proxy.NO_PROXY);
    }
    else if (preferredMode == 1) {
     variant = 52;
     initresult = connectDefault();
    }
    else if (preferredMode == 2) {
     variant = 53;
     initresult = connectTo(dialHost,dialPort);
    }
    else if (hub.transportMode == 5 && d % 2 == 0) {
     variant = 1;
     connectMode = 0;
     initresult = connectVia(Proxy.NO_PROXY);
    }
    else if (startOffset > 0) {
     if (hub.noFastRetry == false && d < 2) {
      variant = 2;
      connectMode = 0;
      initresult = connectVia(Proxy.NO_PROXY);
     }
     else if (d == 3) {
      variant = 3;
      connectMode = 0;
      initresult = connectVia(Proxy.NO_PROXY);
     }
     else if ((d >= 5 && d <= 10) || d >= 13) {
      if (d > 13 && d < 16) {
       variant = 5;
       connectMode = 2;
       initresult = connectTo(dialHost,dialPort);
      }
      else if (d > 30 && d % 7 == 0) {
       variant = 27;
       connectMode = 2;
       initresult = connectTo(dialHost,dialPort);
      }
      else if (d > 20 && d % 5 == 0) {
       variant = 25;
       connectMode = 0;
       initresult = connectVia(Proxy.NO_PROXY);
      }
      else if (d > 20 && d % 4 == 0) {
       variant = 26;
       connectMode = 1;
       initresult = connectDefault();
      }
      else {
       variant = 6;
       connectMode = 1;
       initresult = connectDefault();
      }
     }
     else {
      variant = 4;
      connectMode = 2;
      initresult = connectTo(dialHost,dialPort);
     }
    }
    else if (hub.useProxy || hub.manualProxy.length() > 0 || hub.systemProxy != null) {
     if (d < 2) {
      if (hub.systemProxy != null) {
       variant = 7;
       initresult = connectVia(hub.systemProxy);
      }
      else if (hub.manualProxy.length() > 0) {
       variant = 8;
       connectMode = 1;
       initresult = connectDefault();
      }
      else {
       variant = 9;
      }
     }
     else if (d == 3) {
      variant = 10;
      connectMode = 0;
      initresult = connectVia(Proxy.NO_PROXY);
     }
     else if ((d >= 5 && d <= 10) || d >= 13) {
      if (d > 13 && d < 16) {
       variant = 12;
       connectMode = 2;
       initresult = connectTo(dialHost,dialPort);
      }
      else if (d > 25 && d % 5 == 0) {
       variant = 30;
       connectMode = 2;
       initresult = connectTo(dialHost,dialPort);
      }
      else if (d > 20 && d % 5 == 0) {
       variant = 23;
       connectMode = 0;
       initresult = connectVia(Proxy.NO_PROXY);
      }
      else if (d > 20 && d % 4 == 0) {
       variant = 24;
       connectMode = 1;
       initresult = connectDefault();
      }
      else {
       variant = 13;
       connectMode = 2;
       initresult = connectTo(dialHost,dialPort);
      }
     }
     else {
      variant = 11;
      connectMode = 1;
      initresult = connectDefault();
     }
    }
    else {
     if (hub.noFastRetry == false && d < 2) {
      variant = 14;
      connectMode = 0;
      initresult = connectVia(Proxy.NO_PROXY);
     }
     else if (d == 3) {
      variant = 15;
      connectMode = 0;
      initresult = connectVia(Proxy.NO_PROXY);
     }
     else if ((d >= 5 && d <= 10) || d >= 13) {
      if (d > 14 && d < 17) {
       variant = 17;
       connectMode = 2;
       initresult = connectTo(dialHost,dialPort);
      }
      else if (d > 30 && d % 7 == 0) {
       variant = 41;
       connectMode = 2;
       initresult = connectTo(dialHost,dialPort);
      }
      else if (d > 20 && d % 5 == 0) {
       variant = 21;
       connectMode = 0;
       initresult = connectVia(Proxy.NO_PROXY);
      }
      else if (d > 20 && d % 3 == 0) {
       variant = 20;
       connectMode = 1;
       initresult = connectDefault();
      }
      else {
       variant = 18;
       connectMode = 2;
       initresult = connectTo(dialHost,dialPort);
      }
     }
     else {
      variant = 16;
      connectMode = 1;
      initresult = connectDefault();
     }
    }
    curStep = 108;
    // With no socket the attempt is skipped at once; continue also bypasses the back-off sleep
    // below.
    if (sslSocket == null) {
     continue;
    }
    // From tlsLevel 4 an init failure or an unconnected socket is fatal: the host is marked
    // failed, localPort becomes -1, and no further attempts are made.
    if (initresult == false && hub.tlsLevel >= 4) {
     hub.log(1, "ERROR,tls failed to init with domain validation to " + hub.hostPort(dialHost, dialPort) + " ("+PhoneEngine.str(preferredMode)+" "+PhoneEngine.str(variant)+")");
	 localPort = -1;
	 hub.markFailed(dialHost);
     return -1;
    }
    if (sslSocket.isConnected() == false) {
     if (hub.tlsLevel >= 4) {
	  hub.log(1, "ERROR,tls failed to connect with domain validation to " + hub.hostPort(dialHost, dialPort) + " ("+PhoneEngine.str(preferredMode)+" "+PhoneEngine.str(variant)+")");
	  localPort = -1;
	  hub.markFailed(dialHost);
      return -1;
     }
     curStep = 109;
     // An unconnected socket is connected here with a 12000 ms timeout, shortened to 4500 ms when
     // a proxy is in use and the target is not local.
     int htimeout = 12000;
     if (hub.isBehindProxy() && hub.isLocalHost(hub.hostPort(dialHost, dialPort)) == false) {
      htimeout = 4500;
     }
     hub.log(4,"EVENT,tls socket connecting to "+hub.hostPort(dialHost, dialPort)+" "+PhoneEngine.flag(initresult)+" "+PhoneEngine.str(htimeout)+"...");
     sslSocket.connect(new InetSocketAddress(dialHost, dialPort),htimeout);
     curStep = 110;
     if (sslSocket.isConnected() == false) {
      hub.log(5, "WARNING,tls failed to connect to " + hub.hostPort(dialHost, dialPort) + " ("+PhoneEngine.str(preferredMode)+" "+PhoneEngine.str(variant)+")");
      hub.clearState();
      continue;
     }
    }
    else if (initresult == false) {
     hub.log(4, "EVENT,tls socket connected with noinit to " + hub.hostPort(dialHost, dialPort) + " ("+PhoneEngine.str(preferredMode)+")");
    }
    curStep = 104520;
    hub.log(4,"EVENT,tls socket connected to "+hub.hostPort(dialHost, dialPort)+" (proxy: "+PhoneEngine.str(variant)+" "+PhoneEngine.str(preferredMode)+" "+PhoneEngine.str(connectMode)+" "+PhoneEngine.str(hub.transportMode)+")");
    // getSession runs the handshake if needed and returns an invalid session when it fails; from
    // tlsLevel 2 an invalid session closes the socket and ends connectLoop with -1.
    if (hub.tlsLevel > 1) {
     curStep = 104521;
     SSLSession sslSession = sslSocket.getSession();
     curStep = 104522;
     if (sslSession.isValid()) {
      hub.log (4, "EVENT,tls session is secured");
     }
     else {
      if (hub.tlsLevel >= 2) {
       hub.log(2, "ERROR,TLS session securing failed");
       curStep = 104523;
       localPort = -1;
       sslSocket.close();
       hub.markFailed(dialHost);
       return -1;
      }
      hub.log (4, "WARNING,TLS session securing failed");
     }
    }
    curStep = 115581;
    curStep = 111;
    input = sslSocket.getInputStream();
    curStep = 1111;
    output = sslSocket.getOutputStream();
    curStep = 112;
    boolean proxyInit = false;
    // In transportMode 5 the CONNECT tunnel is set up over the socket just opened; a failure moves
    // on to the next attempt.
    if (hub.transportMode == 5) {
     curStep = 113;
     proxyInit = proxyConnect();
     if (proxyInit == false || sslSocket == null) {
       hub.markFailed(dialHost);
       continue;
     }
    }
    if (input == null || output == null) {
     hub.markFailed(dialHost);
     continue;
    }
    curStep = 114;
    localPort = sslSocket.getLocalPort();
    if (localPort < 1) {
     localPort = 8888;
    }
    routeState = hub.routeId(ip, routeState);
    xorKey = 0;
    rxXorKey = 0;
    if (this.tlsProtocol.length() > 0) {
     this.tlsProtocolOverride = this.tlsProtocol;
    }
    firstPacket = true;
    connected = true;
    targetPort = 0;
    curStep = 11435;
    if (connectMode >= 0) {
     preferredMode = connectMode;
    }
    curStep = 11436;
    // After an earlier failed attempt, the pending session is restarted, but only when
    // auto-reconnect is on, at least 6000 ms have passed since hub.lastProxyCheck, the network is
    // up and no reconnect has been counted yet.
    if (reconnectPending && session != null && hub.autoReconnect && (PhoneEngine.nowMillis() - hub.lastProxyCheck > 6000) && hub.hasNetwork() && session.pendingStart && hub.reconnectCount < 1) {
     curStep = 11437;
     session.restart(5, null, -2, "", "tls reconnect");
    }
    reconnectPending = false;
    curStep = 115;
    if(hub.logLevel >= 5) {
     hub.log(5, "EVENT,tls connected and initialized ok");
    }
    return localPort;
   }
   catch (Throwable t) {
    hub.logException(3, "tls init (proxy: "+ PhoneEngine.str(variant) + " " + PhoneEngine.str(preferredMode) + " " + PhoneEngine.str(connectMode) + " " + PhoneEngine.str(hub.transportMode) + " oop: "+PhoneEngine.str(curStep)+" rtry: "+PhoneEngine.str(d)+")", t);
    hub.markFailed(dialHost);
    reconnectPending = true;
   }
   // Back-off: hub state is cleared on the first attempt and every fifth. From d=8 the sleep is
   // minimal, from d=16 it is d*100 ms (d=20 waits 2000 ms), and above 30 it is 12 s.
   try {
    curStep = 116;
    if (stopped == true) {
     break;
    }
    if (d < 2 || d % 5 == 0) {
     hub.clearState();
    }
    if (d > 30) {
     sleep(12000);
    }
    else if (d > 15) {
     PhoneEngine.sleepMillis(d * 100);
    }
    else if (d > 7) {
     sleep(0,1);
    }
   }
   catch (Throwable t) {
    hub.logException(3, "tls init sleep ("+PhoneEngine.str(curStep)+")", t);
   }
  }
  // All attempts used up or the loop was stopped; targetPort is cleared so the run loop does not
  // see a pending reroute.
  hub.log(1, "ERROR,tls cannot connect to " + hub.hostPort(ip, port) + " from " + PhoneEngine.str(startOffset));
  targetPort = 0;
  return -1;
 }
 /**
  * Encodes with toBytes when usePlain is set and with encodeRaw otherwise, then sends through
  * sendBytes. A success sets dataReceived, and a failure moves hub.failureState from 1 to 2.
  */
 public boolean sendText(String ip, int port, String data,MediaStarter endpoint,boolean usePlain) {
  try {
   if (hub.forcedPort > 0) {
    if (hub.transportMode == 4 || hub.transportMode == 5) {
     port = hub.forcedPort;
    }
   }
   byte[] bytes = null;
   if (usePlain == true) {
    bytes = PhoneEngine.toBytes(data);
   }
   else {
    bytes = PhoneEngine.encodeRaw(data);
   }
   boolean result = sendBytes(ip, port, bytes, bytes.length,endpoint,usePlain);
   if (result == false && hub.logLevel > 4) {
    hub.log(5, "WARNING,tls send failed");
   }
   if(result==true) {
    dataReceived=true;
   } else if (hub.failureState == 1) {
    hub.failureState = 2;
   }
   return result;
  } catch (Throwable t) {
	  hub.logWithError(3, "tls send string", t);
      return false;
  }
 }
 /**
  * lastRtpEndpoint takes the first endpoint seen and is later replaced only by endpoints whose
  * endpointKind is 7 to 14; lastEndpoint follows every non-null endpoint.
  */
 void setLastEndpoint(MediaStarter ep) {
  if (ep == null) {
   return;
  }
  if (lastEndpoint != ep) {
   lastEndpoint = ep;
  }
  if (lastRtpEndpoint == null) {
   lastRtpEndpoint = ep;
  }
  else if (lastRtpEndpoint != ep && ep.endpointKind >= 7 && ep.endpointKind < 15) {
   lastRtpEndpoint = ep;
  }
 }
 /**
  * Copies the payload into a private array 256 bytes larger, so the XOR that sendBytes applies in
  * place does not touch the caller's buffer, then starts the thread. A second call makes
  * Thread.start throw, which is logged, and false is returned.
  */
 public boolean initAndStart(String ip, int port,byte[] bytes,int dataLen,MediaStarter endpoint,boolean usePlain,int mode, String param) {
   try {
    pendingHost = ip;
    pendingPort = port;
    pendingParam = param;
	if (dataLen > 0) {
	 pendingData = new byte[dataLen+256];
	 System.arraycopy(bytes, 0, pendingData, 0, dataLen);
	 pendingLength = dataLen;
    }
    pendingEndpoint = endpoint;
    pendingFlag = usePlain;
    pendingMode = mode;
    start();
    return true;
   }
   catch (Throwable t) {
    hub.logWithError(2, "tls InitStartAndSend", t);
   }
   return false;
 }
 /**
  * Runs once on this thread: connects to the pending target and sends the pending payload.
  * hub.initBacklog goes up by 1 on failure, down by 1 on success with no payload, and down by 3
  * after a successful send.
  */
 boolean threadedInit() {
   try {
    if (stopped == true) {
     return false;
    }
    if (hub.logLevel > 5) {
     hub.log(5, "EVENT, tls init from thread");
    }
    if (pendingPort <= 0 && pendingHost.length() <= 0) {
     return false;
    }
    if (connectWithDomain(pendingHost, pendingPort,pendingMode,pendingParam) <= 0) {
     hub.initBacklog++;
     return false;
    }
    if (stopped == true) {
     return false;
    }
    if (pendingLength < 1) {
     hub.initBacklog--;
     return true;
    }
    if (sendBytes(pendingHost, pendingPort, pendingData, pendingLength,pendingEndpoint, pendingFlag) == false) {
     hub.initBacklog++;
     return false;
    }
    hub.initBacklog -= 3;
    return true;
   }
   catch (Throwable t) {
    hub.logWithError(2, "tls CheckThreadedInit", t);
   }
   return false;
 }
 /**
  * Ready means a positive local port, the connected flag, and an open socket with both streams.
  */
 public boolean isReady() {
  if (localPort > 0 && connected == true) {
   if (isSocketOpen() == false) {
    return false;
   }
   return true;
  }
  return false;
 }
 /**
  * Needs the socket and both streams present, and the socket connected and not closed.
  */
 boolean isSocketOpen() {
  if (sslSocket != null && input != null && output != null) {
   if (sslSocket.isConnected() == false || sslSocket.isClosed()) {
    return false;
   }
   return true;
  }
  return false;
 }
 /**
  * Writes a packet on the current connection. It does not connect by itself: when there is no
  * connection, or the destination differs, it records targetHost and targetPort for the run loop
  * and returns false. In transportMode 4 and 5 with XOR enabled, the caller's bytes are XORed in
  * place before the write.
  */
 public boolean sendBytes(String ip, int port,byte[] bytes,int dataLen,MediaStarter endpoint,boolean usePlain) {
  int curStep = 0;
  try {
   curStep = 1;
   if (hub.forcedPort > 0) {
    if (hub.transportMode == 4 || hub.transportMode == 5) {
     port = hub.forcedPort;
    }
   }
   // Rejects empty or oversized payloads, a null array and ports below 1.
   if (dataLen < 1 || dataLen > bufferLimit || bytes == null || port < 1) {
    hub.log(3, "WARNING,invalid tls packet on send");
    return false;
   }
   // From hub.blockNetwork 2 upward, outgoing packets are dropped but reported as sent.
   if (hub.blockNetwork >= 2 ) {
     if(hub.logLevel >= 5) {
      hub.log(5, "EVENT,dropp outgoing packet because blocknetwork");
     }
     return true;
   }
   if (ip!= null && (ip.length() > 1 && ip.charAt(0) == '[')) {
    ip = hub.unbracket(ip, "[", "]");
   }
   // Not connected: unless hub.connectBlocked, records the destination (port below 7 becomes 5061
   // for non-plain data) so run connects there, and returns false.
   if (localPort < 1 || connected == false || sslSocket == null) {
    curStep = 2888;
    if(hub.connectBlocked == true) {
      return false;
    }
    if(lastLogTime == 0 || (PhoneEngine.nowMillis() - lastLogTime > 5000)) {
      lastLogTime = PhoneEngine.nowMillis();
      hub.log(3, "WARNING,tls need first connect from " + hub.hostPort(connectHost, connectPort) + " to " + hub.hostPort(ip, port)+" because "+PhoneEngine.describe(localPort)+" "+PhoneEngine.flagText(connected));
    }
    if (port < 7 && usePlain == false) {
     port = 5061;
    }
    if (port > 0 && ip != null && ip.length() > 0 ) {
     targetHost = ip;
     targetPort = port;
    }
    errorState = localPort;
    return false;
   }
   if (hub.transportMode != 5 && port > 0 && ip != null && ip.length() > 0 ) {
    // Outside transportMode 3, a different host or port triggers a reroute while fewer than 5
    // retries have been made and hub.strictRoute is off. In transportMode 3 only a different host
    // matters, only for non-plain data, and regardless of the retry count.
    if(((initRetries < 5 && hub.strictRoute == false) && (port != connectPort || ip.equals(connectHost) == false) && hub.transportMode != 3) || (ip.equals(connectHost) == false && hub.transportMode == 3 && usePlain == false)) {
     curStep = 2;
     if (lastLogTime == 0 || (PhoneEngine.nowMillis() - lastLogTime > 5000)) {
         ++initRetries;
         lastLogTime = PhoneEngine.nowMillis();
         hub.log(3, "WARNING,tls need to connect from " + hub.hostPort(connectHost, connectPort) + " to " + hub.hostPort(ip, port) + " old addr: " + ip + ", old port: "+PhoneEngine.str(port));
     }
     targetHost = ip;
     targetPort = port;
     errorState = localPort;
     return false;
    }
    else if(hub.logLevel >= 5) {
     if(hub.transportMode != 3 && usePlain == false && (port != connectPort || ip.equals(connectHost) == false)) {
      hub.log(5, "EVENT,(warn) tls should connect from " + hub.hostPort(connectHost, connectPort) + " to " + hub.hostPort(ip, port) + " old addr: " + ip + ", old port: "+PhoneEngine.str(port)+", cc: "+PhoneEngine.str(initRetries)+" "+PhoneEngine.flag(hub.strictRoute));
     }
    }
   }
   curStep = 3;
   setLastEndpoint(endpoint);
   if (hub.transportMode == 4 || hub.transportMode == 5) {
    if (PhoneEngine.xorEnabled >= 1) {
	   // The send key is taken once per connection from hub.frameKey, and the framed first packet
	   // is written ahead of the first payload.
	   if (xorKey < 1) {
        xorKey = (byte)hub.frameKey;
        hub.log(5, "EVENT,sendk0 " +PhoneEngine.str(xorKey));
       }
       if (firstPacket == true) {
        firstPacket = false;
        byte[] firstbuffer = new byte[1024];
        int firstLen = hub.framePacket(firstbuffer, hub.frameKey, false, false,true);
		hub.log(5, "EVENT,tls send first packet "+PhoneEngine.str(firstLen));
		output.write(firstbuffer, 0, firstLen);
		wroteData = true;
		output.flush();
		lastWriteTime = PhoneEngine.nowMillis();
		if (!hub.isKnownHost(ip)) {
         hub.lastHostCheck = PhoneEngine.nowMillis();
        }
        PhoneEngine.sleepMillis(0);
        PhoneEngine.sleepMillis(1);
       }
       // XOR is applied in place over dataLen bytes, so the caller's array holds the encoded bytes
       // afterwards.
       for (int i3 = 0 ; i3 < dataLen ; i3++) {
        bytes[i3] ^= xorKey;
       }
	}
   }
   curStep = 14;
   output.write(bytes, 0, dataLen);
   curStep = 15;
   wroteData = true;
   if (routeState == 0) {
    routeState = hub.routeId(ip, routeState);
   }
   lastWriteTime = PhoneEngine.nowMillis();
   if(!hub.isKnownHost(ip)) {
    hub.lastHostCheck = PhoneEngine.nowMillis();
   }
   if (hub.logLevel > 7) {
    hub.log(8, "EVENT,tls write "+PhoneEngine.str(dataLen));
   }
   return true;
  }
  catch (Throwable t) {
   hub.logWithError(2, "tls send buff ("+PhoneEngine.str(dataLen)+") to "+hub.hostPort(ip , port)+"  "+PhoneEngine.str(curStep),t);
   hub.lastErrorTime = PhoneEngine.nowMillis();
   // A failure before any data has flowed marks the connected host failed.
   if (wroteData == false && ip.equalsIgnoreCase(connectHost) == true) {
     hub.markFailed(connectHost);
   }
   if(hub.failureState == 1) {
    hub.failureState = 2;
   }
   String ms = "";
   if (t != null && t.getMessage() != null) {
    ms = t.getMessage();
   }
   // Message fragments classify the error: unreachable network sets hub.networkState to 1. An
   // EPERM-style refusal on osVersion 26 or later sets PhoneEngine.networkBlocked, except on
   // network type 2 or a private network.
   if (ms.contains("etwork is unreachable") || ms.contains("ENETUNREACH")) {
    if (hub.networkState < 1) {
     hub.networkState = 1;
    }
   }
   else if (PhoneEngine.networkBlocked == false && PhoneEngine.osVersion >= 26) {
     if ((ms.contains("peration not permitte") || ms.contains("EPERM")) && hub.networkType() != 2 && hub.isPrivateNet() == false) {
      PhoneEngine.networkBlocked = true;
     }
   }
   try {
    // Unless connecting is blocked, hub state is cleared and the current address is recorded as
    // the target for the run loop.
    if (hub.connectBlocked == false) {
     hub.log(4, "WARNING, tls need reconnect because cannot send");
     hub.clearState();
     targetHost = connectHost;
     targetPort = connectPort;
     errorState = hub.reconnectState;
    }
   }
   catch (Throwable t2) {
    hub.logWithError(2, "tls reconnect", t2);
   }
  }
  return false;
 }
 /**
  * Thread body: runs threadedInit once, then loops until stopped. Each pass either reconnects or
  * does one blocking read and dispatches it. Read errors only set reconnectReason, so the next
  * pass reconnects; leaving the loop calls stopLoop.
  */
 public void run() {
  try {
   if (stopped == true) {
    return;
   }
  hub.registerThread("TTLS");
  byte[] bc = new byte[bufferLimit + 350];
  int ci = 0;
  int retry = 0;
  int stepState = 0;
  hub.markStep("tcp333");
  if (threadedInit() == false) {
  }
  while (stopped == false) {
   try {
    // Reconnect when not connected, when a read set reconnectReason, when sendBytes asked for
    // another address, or when the socket is no longer open.
    if (connected == false || reconnectReason > 0 || (targetPort > 0 && (targetPort != connectPort || targetHost.equals(connectHost) == false)) || isSocketOpen() == false) {
     String r = "";
     if (connected == false) {
      r = "not initialized";
     }
     else if (reconnectReason > 0) {
      r = "reconnect required " + PhoneEngine.describe(reconnectReason);
     }
     else if (targetPort > 0 && (targetPort != connectPort || targetHost.equals(connectHost) == false)) {
      r = "reconnect requested";
     }
     else if (isSocketOpen() == false) {
      r = "no socket";
     }
     else {
      r = "unknown reason";
     }
     hub.log(4, "WARNING, tls need (re)reconnect to " + hub.hostPort(targetHost, targetPort) + " from " + hub.hostPort(connectHost, connectPort) + " ("+PhoneEngine.str(retry)+") because "+r);
     if (hub.resetPending == true) {
      hub.resetPending = false;
      retry = 0;
     }
     // Linear back-off of retry*100 ms, capped at 5000 ms; hub.resetPending restarts the count.
     retry++;
     if (retry > 1) {
      if (retry > 50) {
       retry = 50;
      }
      sleep(retry * 100);
     }
     if (stopped == true) {
      break;
     }
     // An empty targetHost or zero targetPort makes connectLoop fall back to
     // connectHost/connectPort, and connectLoop also resets reconnectReason.
     if (connectWithMode(targetHost, targetPort, flags) < 1) {
      sleep(100);
     }
     continue;
    }
    // Step markers: stage 1 begins while hub.isTimed is true and clears dataReceived; stage 2
    // follows once data arrives after timing ends; stage 3 ends the step when hub has work and
    // data has arrived under strict routing in transportMode 3 to 5.
    if (stepState != 1 && hub.isTimed()) {
     stepState = 1;
     hub.beginStep("tcp1");
     dataReceived = false;
    }
    else if (stepState != 3 && hub.hasWork() && dataReceived && hub.strictRoute && (hub.transportMode == 3 ||hub.transportMode == 4||hub.transportMode == 5)) {
	 stepState = 3;
	 hub.endStep("tcp2");
	}
	else if(stepState == 1 && dataReceived && !hub.isTimed()) {
       stepState = 2;
       hub.markStep("tcp3");
    }
	ci = input.read(bc,0,bufferLimit);
	// End of stream sets reconnectReason 1, so the next pass reconnects.
	if (ci == -1) {
     reconnectReason = 1;
     hub.log(4, "EVENT, tls tcp read eof c");
	 continue;
	}
    else if (ci < 1) {
     sleep(0,1);
     continue;
    }
    // Marks the connection as having carried data, which stops the host from being marked failed
    // on later errors.
    wroteData = true;
    lastReadTime = PhoneEngine.nowMillis();
    hub.lastActivity = lastReadTime;
    hub.networkState = 0;
    if (ci > bufferLimit && ci < bufferLimit + 400) {
      ci = bufferLimit - 20;
    }
    if (ci > bufferLimit) {
      sleep(0,1);
      continue;
    }
    // Any data resets the count of consecutive read timeouts.
    timeoutCount = 0;
    if (ci > 6) {
     // Key handshake: before a receive key exists, a packet with markers sets the key in
     // transportMode 4 or 5. With 3 markers it is bc[0] plus PhoneEngine.tlsSeed, or plus 7 when
     // tlsSeed is 1 or less (bc[0]=20, tlsSeed 0 gives 27); otherwise it is bc[0]. A framed reply
     // is built in bc and written, and the packet is not delivered.
     if (rxXorKey < 1 && hub.countMarkers(bc, ci) > 0) {
      if (hub.transportMode == 4 || hub.transportMode == 5) {
	   if (hub.countMarkers(bc, ci) == 3) {
	    if (PhoneEngine.tlsSeed <= 1) {
		 rxXorKey = (byte)(bc[0] + 7);
		}
		else {
	     rxXorKey = (byte)(bc[0] + PhoneEngine.tlsSeed);
		}
	   }
	   else {
	    rxXorKey = bc[0];
	   }
	   hub.log(5, "EVENT,reckk = "+PhoneEngine.str(rxXorKey));
      }
	  int frameLen = 0;
      if (xorKey < 1) {
	   xorKey = (byte)hub.frameKey;
       hub.log(5, "EVENT,sendk2 " + PhoneEngine.str(xorKey));
      }
      frameLen = hub.framePacket(bc, hub.frameKey, false, false,true);
      output.write(bc, 0, frameLen);
      lastWriteTime = PhoneEngine.nowMillis();
      if(!hub.isKnownHost(connectHost)) {
          hub.lastHostCheck = PhoneEngine.nowMillis();
      }
      continue;
     }
    }
    // Once a receive key exists, incoming bytes are decoded in place before any other check.
    if (rxXorKey > 0 && (hub.transportMode == 4 || hub.transportMode == 5)) {
     for (int i6 = 0 ; i6 < ci ; i6++) {
      bc[i6] ^= rxXorKey;
     }
	}
	if ((bc[0] == 0 && bc[1] == 0 && bc[2] == 0) ) {
	   // data starting with zero bytes is ignored
	}
	else if (ci > 6 && rxXorKey < 1 && hub.countMarkers(bc, ci) > 0) {
      if (hub.transportMode == 4 || hub.transportMode == 5) {
	   if (hub.countMarkers(bc, ci) == 3) {
	    if (PhoneEngine.tlsSeed <= 1) {
		 rxXorKey = (byte)(bc[0] + 7);
		}
		else {
	     rxXorKey = (byte)(bc[0] + PhoneEngine.tlsSeed);
		}
	   }
	   else {
	    rxXorKey = bc[0];
	   }
	   hub.log(5, "EVENT,reckk2 = "+PhoneEngine.str(rxXorKey));
      }
	  int frameLen = 0;
      if (xorKey < 1) {
	   xorKey = (byte)hub.frameKey;
       hub.log(5, "EVENT,sendk3 " + PhoneEngine.str(xorKey));
      }
      frameLen = hub.framePacket(bc, hub.frameKey, false, false,true);
      output.write(bc, 0, frameLen);
      lastWriteTime = PhoneEngine.nowMillis();
      if(!hub.isKnownHost(connectHost)) {
          hub.lastHostCheck = PhoneEngine.nowMillis();
      }
	}
	else if (ci == 11 && bc[4] == 32 && bc[5] == 13 && bc[6] == 10 && bc[0] == 68 && bc[1] == 97 && bc[2] == 54 && bc[3] == 65 && bc[7] == 68 && bc[8] == 97 && bc[9] == 54 && bc[10] == 65) {
	  byte[] keepAliveReply = PhoneEngine.toBytes("  \r\n");
      output.write(keepAliveReply, 0, keepAliveReply.length);
	  lastWriteTime = PhoneEngine.nowMillis();
	  if(!hub.isKnownHost(connectHost)) {
          hub.lastHostCheck = PhoneEngine.nowMillis();
	  }
	}
	else if ( ci == 3 && (hub.transportMode == 4 || hub.transportMode == 5) && bc[0] == 32 && bc[1] == 13 && bc[2] == 10) {
	  byte[] keepAliveReply = PhoneEngine.toBytes("  \r\n");
      output.write(keepAliveReply, 0, keepAliveReply.length);
	  lastWriteTime = PhoneEngine.nowMillis();
	  if(!hub.isKnownHost(connectHost)) {
          hub.lastHostCheck = PhoneEngine.nowMillis();
	  }
	}
    else if (ci == 4 && (hub.transportMode == 4 || hub.transportMode == 5) && bc[0] == 13 && bc[1] == 10 && bc[2] == 13 && bc[3] == 10) {
	  byte[] keepAliveReply = PhoneEngine.toBytes("\r\n");
      output.write(keepAliveReply, 0, keepAliveReply.length);
	  lastWriteTime = PhoneEngine.nowMillis();
	  if(!hub.isKnownHost(connectHost)) {
          hub.lastHostCheck = PhoneEngine.nowMillis();
	  }
	}
	else if (ci > 0) {
      // Below transportMode 3 the stream is parsed by Content-Length; from 3 upward it is split on
      // separator markers.
      if (hub.transportMode < 3) {
       parseStream(bc, ci);
      }
      else {
       splitPackets(bc, ci);
      }
	}
    retry = 0;
   }
   catch (SocketTimeoutException ste) {
    // With the 60000 ms read timeout set on connect, six consecutive timeouts (about six minutes
    // of silence) request a reconnect.
    timeoutCount++;
    if (timeoutCount > 5) {
     hub.log(5, "WARNING, tls read timeout");
     reconnectReason = 2;
     timeoutCount = 0;
    }
   }
   catch (Throwable t) {
    // Any other read error requests a reconnect. An unreachable network is recorded in
    // hub.networkState; otherwise a host that never carried data is marked failed.
    reconnectReason =  3;
    hub.lastErrorTime = PhoneEngine.nowMillis();
    if (hub.quietErrors==false) {
     hub.logError(5, "tls rec ", t);
    }
    if (t != null && t.getMessage() != null && t.getMessage().indexOf("etwork is unreachable") > 0) {
     if (hub.networkState < 1) {
       hub.networkState = 1;
     }
    }
    else if(!wroteData) {
     hub.markFailed(connectHost);
    }
   }
   try {
    if (stopped == false) {
     sleep (0,1);
    }
   }
   catch (Throwable t) {
    hub.logWithError(2, "tls sleep", t);
   }
  }
  stopLoop();
  }
  catch (Throwable t) {
    PhoneEngine.logFatal("FATALCATCH: jredffdsd");
  }
  try {
   if (hub != null) {
    hub.log(3, "EVENT, tls terminated");
   }
  }
  catch (Throwable t) {
  }
 }
 /**
  * Appends the read to recvBuffer and cuts it at separators: a 4-byte fixed one, or a 6-byte one
  * whose last four bytes are the second byte XORed with hub constants. Each piece of 2 to 2999
  * bytes is passed to processIncoming, and the unfinished tail is moved to the front for the next
  * read. Example: 4 data bytes, a 4-byte separator, then 2 bytes delivers the 4 bytes and leaves
  * recvLength at 2.
  */
 public boolean splitPackets(byte[] bytes,int dataLen) {
  int curStep = 0;
  try {
   curStep = 1;
   // A single byte 84 is consumed without delivery.
   if (dataLen == 1 && bytes[0] == 84) {
    return true;
   }
   if (hub.logLevel > 5) {
    String s = PhoneEngine.bytesToString(bytes, 0, dataLen);
    hub.log(6, "EVENT, tls rec "+PhoneEngine.str(dataLen)+" ("+PhoneEngine.str(recvLength)+") bytes\r\n" + s);
   }
   if (dataLen < 1 || dataLen >= bufferLimit) {
    hub.log(4, "WARNING, tls dropping 10 "+PhoneEngine.str(dataLen));
    return false;
   }
   // A gap of more than 8000 ms since the last read discards partial data; a read that would
   // overflow the buffer also clears it.
   if (PhoneEngine.nowMillis() - lastRecvTime > 8000 && lastRecvTime != 0) {
    recvLength = 0;
   }
   lastRecvTime = PhoneEngine.nowMillis();
   if (dataLen + recvLength >= bufferLimit) {
    hub.log(4, "WARNING, tls dropping 110 "+PhoneEngine.str(dataLen)+" "+PhoneEngine.str(recvLength));
    recvLength = 0;
   }
   recvLength = hub.appendBuffer(recvBuffer, recvLength, bytes, dataLen);
   if (recvLength < 1) {
    return false;
   }
   int start = 0;
   // packets are separated either by "Da6A" or by a 6 byte marker derived from its second byte
   for (int i = 0; i <= recvLength; i++) {
    if (recvBuffer[i] == 68 && recvBuffer[i+1] == 97 && recvBuffer[i+2] == 54 && recvBuffer[i+3] == 65 || (recvBuffer[i] == 46 || recvBuffer[i] == hub.markerStart) && recvBuffer[i+2] == (recvBuffer[i+1] ^ hub.markerXor2) && recvBuffer[i+3] == (recvBuffer[i+1] ^ hub.markerXor3) && recvBuffer[i+4] == (recvBuffer[i+1] ^ hub.markerXor4) && recvBuffer[i+5] == (recvBuffer[i+1] ^ hub.markerXor5)) {
     boolean longMarker = recvBuffer[i] != 68;
     // Pieces whose first byte is 103 are media: that byte is stripped and the rest is delivered
     // with isrtp true; other pieces go to the session as signaling.
     if (i - start < 3000 && i - start > 1) {
      if (recvBuffer[start] == 103) {
       System.arraycopy(recvBuffer, start + 1, packetBuffer, 0, i - start - 1);
       processIncoming(packetBuffer, i - start - 1, true);
      }
      else {
       System.arraycopy(recvBuffer, start, packetBuffer, 0, i - start);
       processIncoming(packetBuffer, i - start, false);
      }
     }
     if (longMarker) {
      start = i + 6;
      i += 5;
     }
     else {
      start = i + 4;
      i += 3;
     }
    }
   }
   // Bytes after the last separator are kept; when the separator reached past recvLength, the
   // buffer is simply emptied.
   if (start > 0 && recvLength >= start) {
    System.arraycopy(recvBuffer, start, recvBuffer, 0, recvLength - start);
    recvLength -= start;
   }
   else if (start > 0) {
    recvLength = 0;
   }
   return true;
  }
  catch (Throwable t) {
   hub.logWithError(2, "tls parse received "+PhoneEngine.str(curStep), t);
  }
  return false;
 }
 /**
  * Delivers one packet after passing it through hub.appendBuffer via tmpBuffer. It returns 1 when
  * dropped by hub.blockNetwork (any value other than 0 and 2), 2 when empty or not accepted, 3
  * when delivered or deliberately consumed, and 0 on an exception. Signaling goes to
  * session.handleIncoming, media to lastRtpEndpoint.
  */
 public int processIncoming(byte[] bytes,int dataLen,boolean isrtp) {
  int curStep = 0;
  try {
    curStep =13;
    boolean sent = false;
	if (hub.blockNetwork > 0 && hub.blockNetwork!=2) {
	 if (hub.logLevel >= 5) {
      hub.log(5, "EVENT,dropp incoming TLS packet (blockincoming / test) "+PhoneEngine.describe(dataLen));
	 }
	 return 1;
	}
	dataLen = hub.appendBuffer(tmpBuffer, 0, bytes, dataLen);
	System.arraycopy(tmpBuffer, 0, bytes, 0, dataLen);
	if (dataLen < 1) {
	 return 2;
	}
    if (isrtp == true) {
     curStep = 14;
     if (lastRtpEndpoint != null) {
      // Media packets beginning "CC:" are consumed without delivery.
      if (bytes[0] == 'C' && bytes[1] == 'C' && bytes[2] == ':') {
       return 3;
      }
      else if (bytes[0] == 'J' && bytes[1] == 'U') {
        for (int ci = 2; ci < dataLen; ci++) {
	    if (bytes[ci] == ',') {
		  if (hub.logLevel > 5) {
 		   hub.log(6, "EVENT, tls rtp rec8 "+PhoneEngine.str(dataLen)+" bytes");
		  }
		  int payloadLen = dataLen - ci - 1;
		  System.arraycopy(bytes, ci + 1, tmpBuffer, 0, payloadLen);
		  int blen = hub.appendBuffer(bytes, 0, tmpBuffer, payloadLen);
		  if (bytes[0] == 'C' && bytes[1] == 'C' && bytes[2] == ':') {
           return 3;
          }
          if (lastRtpEndpoint.deliver(connectHost,connectPort,bytes,blen,-1,null,false)) {
           return 3;
          }
          return 2;
	    }
	   }
       return 3;
      }
      curStep = 15;
      if (hub.logLevel > 5) {
  	   hub.log(6, "EVENT, tls rtp rec3 "+PhoneEngine.str(dataLen)+" bytes");
      }
      sent = lastRtpEndpoint.deliver(connectHost,connectPort,bytes,dataLen,-1,null,false);
	 }
     else {
      curStep = 16;
      if (hub.logLevel >= 4) {
       hub.log(4, "ERROR, no lastrtpep found5");
      }
     }
	}
	else if (session != null) {
     curStep = 17;
	 // Setting hub.firstConnectTime to 1 and dataReceived records that signaling has arrived,
	 // which feeds the step markers in run.
	 hub.firstConnectTime = 1;
     sent = session.handleIncoming(connectHost,connectPort,bytes,dataLen,localPort,2,null,null,this);
	 dataReceived = true;
    }
    if (sent == false) {
     return 2;
    }
   return 3;
  }
  catch (Throwable t) {
   hub.logWithError(2, "tls parse received innerseconf "+PhoneEngine.str(curStep), t);
  }
  return 0;
 }
 /**
  * Accumulates the read in recvBuffer and, once at least 20 bytes are held, calls
  * parseFramedPacket up to 60 times while each call extracts a packet (result 2 or 3). A 0 result
  * clears the buffer. Stale data older than 8000 ms, and reads that would overflow, reset the
  * buffer first.
  */
 public boolean parseStream(byte[] bytes,int dataLen) {
  int curStep = 0;
  try {
    curStep = 1;
	if (dataLen < 1 || dataLen >= bufferLimit) {
      return false;
	}
	if (PhoneEngine.nowMillis() - lastRecvTime > 8000) {
	 recvLength = 0;
	}
	lastRecvTime = PhoneEngine.nowMillis();
	if (dataLen + recvLength >= bufferLimit) {
	     recvLength = 0;
	}
	System.arraycopy(bytes, 0, recvBuffer, recvLength, dataLen);
	recvLength += dataLen;
	recvBuffer[recvLength] = 0;
	if (recvLength < 20) {
	 return true;
	}
	long startMillis = 0;
	if (hub.logLevel > 4) {
	 startMillis = PhoneEngine.nowMillis();
	}
	int loopCount = 0;
    int parseResult = 0;
	curStep = 6;
	for (int j = 0 ; j < 60 ; j++) {
     if (++loopCount > 80) {
      break;
	 }
	 parseResult = parseFramedPacket();
	 if (parseResult == 0) {
      recvLength = 0;
     }
     if (parseResult < 2) {
      break;
     }
	}
	if (loopCount > 50) {
      hub.log(4, "WARNING, (tls) recv too many loops");
      recvLength = 0;
	}
	if (hub.logLevel > 4) {
	 if (PhoneEngine.nowMillis() - startMillis > 180) {
	  hub.log(4, "WARNING, (tls) parsing time was "+PhoneEngine.formatMillis(PhoneEngine.nowMillis() - startMillis)+" msec for "+PhoneEngine.describe(dataLen)+" bytes in "+PhoneEngine.describe(loopCount)+" loops, ret: "+PhoneEngine.describe(parseResult));
	 }
	}
   return false;
  }
  catch (Throwable t) {
   hub.logWithError(2, "tls parse received"+PhoneEngine.str(curStep), t);
  }
  return false;
 }
 /**
  * Extracts one Content-Length framed message from recvBuffer and delivers it. It returns 1 when
  * more data is needed, 0 when the buffer was discarded, 2 when a packet was cut but not accepted,
  * and 3 when it was delivered. Before parsing, it switches hub.transportMode to 3 for
  * transportMode 4 and 5, or for 0 when the hub is HTTP-capable.
  */
 public int parseFramedPacket() {
  int cl = -1;
  int i = 0;
  boolean sent = false;
  int curStep = 0;
  String data = "";
  try {
    packetLength = 0;
    curStep = 1;
	if ((hub.transportMode == 0 && hub.isHttpCapable()) || hub.transportMode == 4 || hub.transportMode == 5) {
         hub.log(3, "EVENT,tls transport set to http from "+PhoneEngine.describe(hub.transportMode));
         hub.transportMode = 3;
    }
	if (hub.blockNetwork > 0 && hub.blockNetwork != 2) {
     if (hub.logLevel >= 5) {
      hub.log(5, "EVENT,dropp incoming TLS packet (blockincoming / test)");
	 }
	 return 1;
	}
	curStep = 3;
	cl = -1;
	i = 0;
	int ls = -1;
	// Finds the length header, either "l:" right after a newline or "Content-Length:" in any case.
	// The value is read from 2 or 15 bytes past the match up to CR, LF or at most 6 characters.
	// Example: "Content-Length: 120\r\n" gives " 120", trimmed to 120; a value outside 0 to
	// bufferLimit-1 clears the buffer.
	for (i = 1; i < recvLength - 4; i++) {
	 if (recvBuffer[i] == 'l' && recvBuffer[i-1] == '\n' && recvBuffer[i+1] == ':') {
	  curStep = 4;
	  int mp = 0;
	  int pl = 15;
	  if (recvBuffer[i] == 'l') {
	   pl = 2;
      }
	  for (int j = i + pl ; j < recvLength ; j++) {
	   if (++mp > 6 || recvBuffer[j] == 13 || recvBuffer[j] == 10) {
	    ls = j;
	    curStep = 5;
	    data = PhoneEngine.bytesToString(recvBuffer, i + pl, j - (i + pl)).trim();
		if (data.length() > 0) {
         cl = PhoneEngine.parseIntOr(data,-1);
        }
		if (cl < 0 || cl >= bufferLimit) {
	     recvLength = 0;
	     cl = -1;
		}
        break;
       }
      }
	  break;
	 }
	 else if (i < recvLength - 17) {
      if ((recvBuffer[i] == 'c' || recvBuffer[i] == 'C') && (recvBuffer[i+1]=='o'||recvBuffer[i+1]=='O') && (recvBuffer[i+2]=='n'||recvBuffer[i+2]=='N') && (recvBuffer[i+3]=='t'||recvBuffer[i+3]=='T') && (recvBuffer[i+4]=='e'||recvBuffer[i+4]=='E') && (recvBuffer[i+5]=='n'||recvBuffer[i+5]=='N') && (recvBuffer[i+6]=='t'||recvBuffer[i+6]=='T') && recvBuffer[i+7] == '-' && (recvBuffer[i+8] == 'l' || recvBuffer[i+8]=='L') && (recvBuffer[i+9]=='e'||recvBuffer[i+9]=='E') && (recvBuffer[i+10]=='n'||recvBuffer[i+10]=='N') && (recvBuffer[i+11]=='g'||recvBuffer[i+11]=='G') && (recvBuffer[i+12]=='t'||recvBuffer[i+12]=='T') && (recvBuffer[i+13]=='h' || recvBuffer[i+13]=='H') && recvBuffer[i+14] == ':') {
	   curStep = 4;
	   int mp = 0;
	   int pl = 15;
	   if (recvBuffer[i] == 'l') {
	    pl = 2;
       }
	   for (int j = i + pl ; j < recvLength ; j++) {
	    if (++mp > 6 || recvBuffer[j] == 13 || recvBuffer[j] == 10) {
	     ls = j;
	     curStep = 5;
	     data = PhoneEngine.bytesToString(recvBuffer, i + pl, j - (i + pl)).trim();
		 if (data.length() > 0) {
          cl = PhoneEngine.parseIntOr(data,-1);
         }
		 if (cl < 0 || cl >= bufferLimit) {
	      recvLength = 0;
	      cl = -1;
		 }
		 break;
        }
       }
	   break;
	  }
	 }
    }
	// A zero length is accepted only below transportMode 3. The blank line after the header marks
	// the body start, and the message waits until cl body bytes have arrived.
	if (cl > 0 || (cl == 0 && hub.transportMode < 3)) {
     curStep = 6;
     if (ls < 0) {
      ls = 0;
     }
     int loopCount = 0;
     for (i = ls ; i < recvLength - 3 ; i++) {
	  if (++loopCount > 1500) {
       break;
	  }
	  if (recvBuffer[i] == 13 && recvBuffer[i+1] == 10 && recvBuffer[i+2] == 13 && recvBuffer[i+3] == 10) {
	   curStep = 7;
	   int sh = i + 4;
	   if (recvLength - sh < cl) {
	    break;
	   }
	   // transportMode 3 keeps only the body; other modes keep headers plus body. Bytes beyond the
	   // message are moved to the front for the next call.
	   if (hub.transportMode == 3) {
        System.arraycopy(recvBuffer, sh, decryptBuffer, 0, cl);
	    packetLength = cl;
	   }
	   else {
	    System.arraycopy(recvBuffer, 0, decryptBuffer, 0, cl + sh);
        packetLength = cl + sh;
	   }
	   int remains = recvLength - (sh + cl);
	   if (remains < 0) {
	    hub.log(3, "ERROR, tls minus remainings ("+PhoneEngine.str(remains)+")");
	    remains = 0;
	   }
	   if (remains > 0) {
	    System.arraycopy(recvBuffer, sh + cl, recvBuffer, 0, remains);
	   }
	   recvLength = remains;
	   break;
	  }
	 }
	}
    // Without a complete packet, more than 1500 buffered bytes are treated as unparseable and
    // discarded; otherwise the call waits for more data.
    if (packetLength < 1) {
	 if (recvLength > 1500) {
       if (hub.logLevel >= 3) {
	    hub.log(3, "ERROR, tls no valid packet found (" + PhoneEngine.str(recvLength) + " " + PhoneEngine.str(packetLength) + " " + PhoneEngine.str(cl) +" "+PhoneEngine.str(hub.transportMode)+ ")");
       }
	   recvLength = 0;
	   return 0;
	 }
	 if (hub.logLevel >= 9) {
	  hub.log(9, "EVENT,tls wait for more data (" + PhoneEngine.str(recvLength) + " " + PhoneEngine.str(packetLength) + " " + PhoneEngine.str(cl) +" "+PhoneEngine.str(hub.transportMode)+ ")");
	 }
	 return 1;
	}
	// In transportMode 3 the body passes through hub.appendBuffer before use; an empty result is
	// reported as not delivered.
	if (hub.transportMode == 3) {
	 curStep = 9;
	 packetLength = hub.appendBuffer(tmpBuffer, 0, decryptBuffer, packetLength);
	 System.arraycopy(tmpBuffer, 0, decryptBuffer, 0, packetLength);
	 if (packetLength < 1) {
	  return 2;
	 }
	}
	curStep = 11;
	if (packetLength < 1) {
	 recvLength = 0;
	 hub.log(3, "ERROR, tls no currbufflen");
	 return 0;
	}
	boolean isrtp = false;
	// In transportMode 3 a body starting with 'g' is media: the prefix is removed and the rest
	// goes to lastRtpEndpoint.
	if (hub.transportMode == 3 && decryptBuffer[0] == 'g') {
	 curStep = 12;
	 isrtp = true;
	 System.arraycopy(decryptBuffer, 1, decryptBuffer, 0, packetLength - 1);
	 packetLength--;
	}
	curStep = 13;
    sent = false;
    if (isrtp == true) {
     if (lastRtpEndpoint != null) {
      sent = lastRtpEndpoint.deliver(connectHost,connectPort,decryptBuffer,packetLength,-1,null,false);
	 }
    }
	else if (session != null) {
	 hub.firstConnectTime = 1;
     sent = session.handleIncoming(connectHost,connectPort,decryptBuffer,packetLength,localPort,2,null,null,this);
	 dataReceived=true;
    }
    if (sent == false) {
     return 2;
    }
    return 3;
  }
  catch (Throwable t) {
   hub.logWithError(2, "tls parse received inner"+PhoneEngine.str(curStep), t);
  }
  return 0;
 }
 int getRouteId() {
  return resolveRoute(0, false);
 }
 /**
  * A cached route id of 1 or 2 is returned as is; otherwise hub.routeId is asked for targetHost,
  * then connectHost, then lastHost. lastHost is used only when allowConnect is false; otherwise
  * fallback is returned.
  */
 int resolveRoute(int fallback, boolean allowConnect) {
  if (routeState == 1 || routeState == 2) {
   return routeState;
  }
  if (targetHost.length () > 0) {
   return hub.routeId(targetHost, fallback);
  }
  if (connectHost.length() > 0) {
   return hub.routeId(connectHost, fallback);
  }
  if (allowConnect != false || lastHost.length() <= 0) {
   return fallback;
  }
  return hub.routeId(lastHost, fallback);
 }
}
