package quarivia;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;

/**
 * The engine: one instance holds the settings, the log, the helpers and the state that the tasks,
 * the SIP session and the media share.
 */
public class PhoneEngine
{
    static PhoneEngine instance;

    public static PhoneEngine getInstance()
    {
        if (instance == null) instance = new PhoneEngine();
        return instance;
    }

    /**
     * The start: settings from the settings file and the command line, the API object, the SIP
     * session, the log window when asked for, then the start-up tasks. Runs until API_Exit or a stop.
     */
    public static void main(String[] args)
    {
        PhoneEngine engine = getInstance();
        engine.init(new PhoneConfig(args));
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
        {
            if (!engine.exiting)
            {
                SipStackHolder h = new SipStackHolder();
                h.phone = engine.quarivia;
                h.core = engine.sipCore;
                new AsyncTask(engine, AsyncTask.TASK_API_EXIT, h).waitForCompletion(10000);
            }
        }));
        engine.startTasks();
    }

    void init(PhoneConfig cfg)
    {
        instance = this;
        config = cfg;
        settings = cfg;
        dataDir = cfg.dataDir;
        appDir = addSeparator(sysProperty("user.dir"));
        cfg.apply(this);
        quarivia = new Quarivia();
        quarivia.engine = this;
        cfg.apply(quarivia);
        quarivia.wpapi = new WpApi(this);
        logUi = quarivia;
        sipCore = new PhoneSession();
        sipCore.engine = this;
        session = sipCore;
        if (logwindow && !GraphicsEnvironment.isHeadless())
        {
            logBuffer = new StringBuffer();
            quarivia.logframe = new LogWindow(this);
            quarivia.logframe.setSize(700, 400);
            quarivia.logframe.setVisible(true);
        }
        log(3, "EVENT," + productName + " " + productVersion + " starting, data dir " + dataDir);
    }

    /** The start-up tasks in their order, then the housekeeping that writes the settings when asked. */
    void startTasks()
    {
        new AsyncTask(this, AsyncTask.TASK_MAIN_LOGIC_PREINIT).waitForCompletion(10000);
        if (Mediaench.canLoadForHost(this)) windowCloser = new Mediaench(this, 0, true);
        new AsyncTask(this, AsyncTask.TASK_CHECK_LICENSE, licenseKey);
        new AsyncTask(this, AsyncTask.TASK_COMMON_INIT2, 0);
        new AsyncTask(this, AsyncTask.TASK_LOCAL_IP_FROM_GOOGLE);
        new AsyncTask(this, AsyncTask.TASK_CHECK_GEO);
        new AsyncTask(this, AsyncTask.TASK_DELAYED_STARTUP_TASKS);
        if (tlsLevel >= 3) new AsyncTask(this, AsyncTask.TASK_TLS_CERT_DOWNLOAD);
        new AsyncTask(this, AsyncTask.TASK_WPAPI_TCP_SERVER);
        if (quarivia.wpapi.apitlsport > 0) new AsyncTask(this, AsyncTask.TASK_WPAPI_TLS_SERVER);
        if (quarivia.wpapi.apiclientport > 0) new AsyncTask(this, AsyncTask.TASK_WPAPI_TCP_CLIENT);
        if (quarivia.wpapi.apiudpport > 0) new AsyncTask(this, AsyncTask.TASK_WPAPI_TCP_UDP);
        while (!exiting)
        {
            saveSettingsIfAsked();
            sleepMillis(500);
        }
    }


    // ---- Foundation

    public PhoneConfig              config;
    public PhoneConfig              settings;
    public String                   appDir         = "";
    public static boolean           appExiting;
    public String                   buildInfo      = "";
    public static int               buildLevel;
    public boolean                  closing;
    public String                   dataDir        = "";
    public int                      debugLevel     = 3;
    public String                   el             = File.separator;
    public int                      eventLogLevel  = 3;
    public boolean                  exiting;
    public String                   fileSeparator  = File.separator;
    public AsyncTask                fileTask;
    public Process                  keptProcess;
    public static Locale            locale         = Locale.US;
    public StringBuffer             logBuffer;
    public int                      logLevel       = 3;
    public static int               logLines;
    public Quarivia                 logUi;
    public static int               osVersion;
    public String                   pendingFiles   = "";
    /** Guards pendingFiles, which each change replaces. */
    public final Object             pendingFilesLock = new Object();
    public int                      platformType   = 2;
    public String                   productName    = "quarivia";
    public String                   productVersion = "1.0";
    public Random                   random             = new Random();
    public boolean                  softExiting;
    public int                      startupLogLevel = 3;
    public boolean                  stopping;
    public String                   tempDir            = System.getProperty("java.io.tmpdir") + File.separator;
    public int                      traceLevel;
    public String                   versionInfo = "";
    public boolean                  logwindow;
    public final List<Consumer<String>> listeners      = new CopyOnWriteArrayList<Consumer<String>>();
    final Map<String, Long>         tasks              = new ConcurrentHashMap<String, Long>();
    String                          openStep           = "";

    /** Writes the settings file through TASK_WRITE_TEXT_FILE when asynccfgsave asked for it. */
    void saveSettingsIfAsked()
    {
        if (settings.asynccfgsave == 0)
        {
            return;
        }
        settings.asynccfgsave = 0;
        config.put("pendinguploads", pendingUploads);
        String name = config.file();
        synchronized (pendingFilesLock)
        {
            pendingFiles = pendingFiles + "," + name + ",";
        }
        AsyncTask t = new AsyncTask(this);
        t.taskType = AsyncTask.TASK_WRITE_TEXT_FILE;
        t.stringArg1 = config.text();
        t.stringArg2 = name;
        t.start();
    }

    public String addSeparator(String path)
    {
        return path.length() < 1 || path.endsWith(fileSeparator) ? path : path + fileSeparator;
    }

    public String addressHost(InetSocketAddress address)
    {
        return address.getAddress() != null ? address.getAddress().getHostAddress() : address.getHostString();
    }

    public int appendBuffer(byte[] dst, int dstLength, byte[] src, int srcLength)
    {
        System.arraycopy(src, 0, dst, dstLength, srcLength);
        return dstLength + srcLength;
    }

    public void beginStep(String name)
    {
        openStep = name;
        markStep(name);
    }

    public void endStep(String name)
    {
        openStep = "";
        markStep(name);
    }

    public boolean isTimed()
    {
        return openStep.length() > 0;
    }

    public boolean hasWork()
    {
        return inCall();
    }

    public static String boolToStr(boolean b)
    {
        return b ? "true" : "false";
    }

    public static String flag(boolean b)
    {
        return boolToStr(b);
    }

    public static String flagText(boolean b)
    {
        return boolToStr(b);
    }

    public static String bytesToString(byte[] data, int offset, int length)
    {
        return new String(data, offset, length, StandardCharsets.ISO_8859_1);
    }

    public static String fromBytes(byte[] data, int offset, int length)
    {
        return bytesToString(data, offset, length);
    }

    public String decodeBytes(byte[] data, int offset, int length)
    {
        return new String(data, offset, length, StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(String s)
    {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static byte[] stringToBytes(String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public String changeExtension(String path, String extension)
    {
        int dot = path.lastIndexOf('.');
        return (dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) : path) + "." + extension;
    }

    public String configValue(int id)
    {
        return id == 5343 ? serverAddress : "";
    }

    /** The server address as an upload template or header carries it: host and port, no brackets. */
    public String formatServerAddress(String address)
    {
        return unbracket(address, "[", "]");
    }

    public boolean copyFile(String from, String to)
    {
        try
        {
            Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
        catch (Exception e)
        {
            logWarning(3, "copy " + from + " to " + to, e);
            return false;
        }
    }

    public static long currentTimeMs()
    {
        return System.currentTimeMillis();
    }

    public static long now()
    {
        return System.currentTimeMillis();
    }

    public static long nowMillis()
    {
        return System.currentTimeMillis();
    }

    public String cutAtSeparator(String s, String separator, boolean keepBefore)
    {
        int i = s.indexOf(separator);
        if (i < 0)
        {
            return s;
        }
        return keepBefore ? s.substring(0, i) : s.substring(i + separator.length());
    }

    public String firstToken(String s, String separator, boolean trim)
    {
        int i = s.indexOf(separator);
        String t = i < 0 ? s : s.substring(0, i);
        return trim ? t.trim() : t;
    }

    public String removeFirstToken(String s, String separator, boolean trim)
    {
        int i = s.indexOf(separator);
        String t = i < 0 ? "" : s.substring(i + separator.length());
        return trim ? t.trim() : t;
    }

    static String formatNow(String pattern)
    {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date());
    }

    public static String dateString()
    {
        return formatNow("yyyyMMdd");
    }

    public static String timeString()
    {
        return formatNow("HHmmss");
    }

    public static String dateTimeString()
    {
        return formatNow("yyyyMMdd_HHmmss");
    }

    public void deleteFile(String name)
    {
        new File(name).delete();
    }

    public boolean fileExists(String name)
    {
        return name.length() > 0 && new File(name).isFile();
    }

    /** The file is there with at least minSize bytes (the native library loader: a shorter one is a broken download). */
    public boolean fileExists(String name, int minSize)
    {
        return fileExists(name) && fileSize(name) >= minSize;
    }

    public long fileSize(String name)
    {
        return new File(name).length();
    }

    public boolean isStaleFile(String name)
    {
        return now() - new File(name).lastModified() > 30L * 24 * 3600 * 1000;
    }

    public void waitForFile(String name, long maxWait)
    {
        long end = now() + maxWait;
        long size = -1;
        while (now() < end && (!fileExists(name) || fileSize(name) != size))
        {
            size = fileSize(name);
            sleepMillis(200);
        }
    }

    public String fileNameOf(String path)
    {
        return new File(path).getName();
    }

    public String shortFileName(String path)
    {
        String name = fileNameOf(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public String readFile(String name, boolean logErrors)
    {
        try
        {
            return new String(Files.readAllBytes(Paths.get(name)), StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            if (logErrors)
            {
                logWarning(3, "read " + name, e);
            }
            return "";
        }
    }

    public void writeFile(String content, String name)
    {
        writeTextFile(content, name, false);
    }

    public void writeTextFile(String content, String name, boolean append)
    {
        try
        {
            Files.write(Paths.get(name), content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                        append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        }
        catch (Exception e)
        {
            logError(2, "write " + name, e);
        }
    }

    public void writeBinaryFile(byte[] data, int length, String name)
    {
        try (FileOutputStream out = new FileOutputStream(name))
        {
            out.write(data, 0, length);
        }
        catch (Exception e)
        {
            logError(2, "write " + name, e);
        }
    }

    public String getAppDir()
    {
        return appDir;
    }

    public String getCodeBase()
    {
        try
        {
            return addSeparator(new File(PhoneEngine.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public static String describe(int n)
    {
        return Integer.toString(n);
    }

    public static String str(int n)
    {
        return Integer.toString(n);
    }

    public static String str(byte b)
    {
        return Integer.toString(b);
    }

    public static String intToStr(int n)
    {
        return Integer.toString(n);
    }

    public static String intToString(int n)
    {
        return Integer.toString(n);
    }

    public static String intToText(int n)
    {
        return Integer.toString(n);
    }

    public static String numToStr(int n)
    {
        return Integer.toString(n);
    }

    public static String formatCount(int n)
    {
        return Integer.toString(n);
    }

    public static String longToStr(int n)
    {
        return Integer.toString(n);
    }

    public static String longToStr(long n)
    {
        return Long.toString(n);
    }

    public static String longToString(long n)
    {
        return Long.toString(n);
    }

    public static String formatTime(long n)
    {
        return Long.toString(n);
    }

    public static String formatMillis(long n)
    {
        return Long.toString(n) + " ms";
    }

    public static int parseIntDef(String s, int def)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (Exception e)
        {
            return def;
        }
    }

    public static int parseIntOr(String s, int def)
    {
        return parseIntDef(s, def);
    }

    public String escapeParam(String s)
    {
        return s == null ? "" : s.replace(',', ';').replace('\r', ' ').replace('\n', ' ');
    }

    public String formatAddress(String host, int port)
    {
        return hostPort(host, port);
    }

    public String hostPort(String host, int port)
    {
        return (host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host) + ":" + port;
    }

    public String unbracket(String s, String open, String close)
    {
        if (s.startsWith(open) && s.endsWith(close))
        {
            return s.substring(open.length(), s.length() - close.length());
        }
        return s;
    }

    /** The host of "sip:user@host:port;params", "host:port" or "[v6]:port". */
    public String hostFromUri(String uri)
    {
        String s = cutAtSeparator(uri, ";", true);
        s = s.substring(s.indexOf('@') + 1);
        if (s.startsWith("sip:") || s.startsWith("sips:"))
        {
            s = s.substring(s.indexOf(':') + 1);
        }
        if (s.startsWith("["))
        {
            return s.substring(1, Math.max(1, s.indexOf(']')));
        }
        return firstToken(s, ":", true);
    }

    public int portFromUri(String uri, int def)
    {
        String s = cutAtSeparator(uri, ";", true);
        s = s.substring(Math.max(s.indexOf('@'), s.lastIndexOf(']')) + 1);
        int i = s.lastIndexOf(':');
        return i < 0 ? def : parseIntDef(s.substring(i + 1), def);
    }

    public static boolean is32Bit()
    {
        return "32".equals(System.getProperty("sun.arch.data.model"));
    }

    public static boolean isLinux()
    {
        return sysProperty("os.name").toLowerCase(Locale.ROOT).contains("linux");
    }

    public boolean isMac()
    {
        return sysProperty("os.name").toLowerCase(Locale.ROOT).contains("mac");
    }

    public static boolean isWindows()
    {
        return sysProperty("os.name").toLowerCase(Locale.ROOT).contains("windows");
    }

    /** A setting that turns something on: any value but empty, "0" or "false". */
    public boolean isEnabled(String list)
    {
        return list.length() > 0 && !list.equals("0") && !list.equals("false");
    }

    public static String sysProperty(String name)
    {
        String v = System.getProperty(name);
        return v == null ? "" : v;
    }

    public static boolean setSystemProperty(String name, String value)
    {
        try
        {
            System.setProperty(name, value);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static void sleepMillis(int ms)
    {
        sleepMillis((long) ms);
    }

    public static void sleepMillis(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    public int randomInt(int min, int max)
    {
        return max <= min ? min : min + random.nextInt(max - min + 1);
    }

    public String replaceStr(String s, String from, String to)
    {
        return s.replace(from, to);
    }

    public String replaceText(String s, String from, String to)
    {
        return s.replace(from, to);
    }

    /** Replaces every occurrence, or only the first when all is false. */
    public String replaceText(String s, String from, String to, boolean all)
    {
        if (all)
        {
            return s.replace(from, to);
        }
        int i = s.indexOf(from);
        return i < 0 ? s : s.substring(0, i) + to + s.substring(i + from.length());
    }

    public String replaceAllStr(String s, String from, String to, boolean all)
    {
        return replaceText(s, from, to, all);
    }

    public String replaceInPath(String s, String from, String to, boolean all)
    {
        return replaceText(s, from, to, all);
    }

    /** Replaces the text between start and end (both kept) with value. */
    public String replaceBetween(String s, String start, String end, String value)
    {
        int i = s.indexOf(start);
        if (i < 0)
        {
            return s;
        }
        i += start.length();
        int j = s.indexOf(end, i);
        return j < 0 ? s : s.substring(0, i) + value + s.substring(j);
    }

    /** Splits on blanks; double quotes group a part that holds blanks. */
    public String[] splitCommandLine(String line)
    {
        List<String> parts = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : line.toCharArray())
        {
            if (c == '"')
            {
                quoted = !quoted;
                any = true;
            }
            else if (c == ' ' && !quoted)
            {
                if (any)
                {
                    parts.add(part.toString());
                }
                part.setLength(0);
                any = false;
            }
            else
            {
                part.append(c);
                any = true;
            }
        }
        if (any)
        {
            parts.add(part.toString());
        }
        return parts.toArray(new String[0]);
    }

    // -- log

    public void log(int level, String text)
    {
        if (level > logLevel)
        {
            return;
        }
        String line = formatNow("HH:mm:ss.SSS") + " " + text;
        System.out.println(line);
        StringBuffer b = logBuffer;
        if (b != null)
        {
            synchronized (b)
            {
                b.append(line).append('\n');
            }
            logLines++;
        }
    }

    public void logError(int level, String text, Throwable t)
    {
        log(level, "ERROR," + text + " " + t);
    }

    public void logException(int level, String text, Throwable t)
    {
        logError(level, text, t);
    }

    public void logWarning(int level, String text, Throwable t)
    {
        log(level, "WARNING," + text + " " + t);
    }

    public void logWithError(int level, String text, Throwable t)
    {
        logError(level, text, t);
    }

    public void trace(String step)
    {
        if (traceLevel > 0)
        {
            log(9, "TRACE," + step);
        }
    }

    public static void fatal(String text)
    {
        getInstance().log(1, "FATAL," + text);
    }

    public static void fatalLog(String text)
    {
        fatal(text);
    }

    public static void logFatal(String text)
    {
        fatal(text);
    }

    public void sendNotification(String text, int code)
    {
        log(5, "NOTIFICATION," + code + "," + text);
        for (Consumer<String> l : listeners)
        {
            l.accept(text);
        }
    }

    public void showStatus(String text)
    {
        sendNotification("STATUS," + text, 0);
    }

    // -- task and thread registries

    public void registerTask(String name)
    {
        tasks.put(name, now());
    }

    public void registerMediaTask(String name)
    {
        registerTask(name);
    }

    public void registerWorkerTask(String name)
    {
        registerTask(name);
    }

    public void registerThread(String name)
    {
        registerTask(name);
    }

    public void onTaskStart(String name)
    {
        trace("start " + name);
    }

    public void markStart(String name)
    {
        trace(name);
    }

    public void markRunning(String name)
    {
        trace(name);
    }

    public void markStep(String name)
    {
        trace(name);
    }

    public void setThreadName(String name)
    {
        Thread.currentThread().setName(name);
    }

    public void threadStart(String name)
    {
        setThreadName(name);
        registerThread(name);
    }

    // -- processes

    public boolean isProcessAlive(Process p)
    {
        return p != null && p.isAlive();
    }

    public void destroyProcess(Process p, boolean force)
    {
        if (force)
        {
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
        }
        else
        {
            p.destroy();
        }
    }

    /** Ends this program's own descendant processes whose command is that name, and no other process. */
    public void killByName(String name)
    {
        ProcessHandle.current().descendants()
                     .filter(h -> h.info().command().map(c -> new File(c).getName().equals(name)).orElse(false))
                     .forEach(ProcessHandle::destroyForcibly);
    }

    // -- settings

    public int loadSetting(String name, int def)
    {
        return parseIntDef(config.get(name.toLowerCase(Locale.ROOT)) == null ? "" : config.get(name.toLowerCase(Locale.ROOT)), def);
    }

    public void saveSetting(String name, int value)
    {
        config.put(name.toLowerCase(Locale.ROOT), Integer.toString(value));
        settings.asynccfgsave = now();
    }

    /** The second init stage: retries the uploads that are still pending. */
    public void commonInit2()
    {
        String rest = pendingUploads;
        pendingUploads = "";
        while (rest.indexOf(',') > 0)
        {
            String name = firstToken(rest, ",", false);
            rest = removeFirstToken(rest, ",", false);
            String path = firstToken(rest, ",", false);
            rest = removeFirstToken(rest, ",", false);
            settings.asynccfgsave = now();
            new HttpFileUploader(path, name, this, keepFilesSetting, true).start();
        }
    }

    // ---- Network services, licence and startup

    // Settings: the DNS server of the lookups ("host:port", the system's when empty), the API, geo
    // and licence service URLs, the probe address of the local address lookup, and whether dialogs
    // may be shown.
    public String                   dnsServer    = "";
    public String                   apiUrl       = "";
    public String                   geoUrl       = "";
    public String                   licenseUrl   = "";
    public String                   probeAddress = "";
    public boolean                  dialogs;
    public String                   lastStatus   = "";
    public final Map<String, String> addressCache      = new ConcurrentHashMap<String, String>();
    public final Map<String, String> srvCache          = new ConcurrentHashMap<String, String>();

    /** 6 prefers IPv6 addresses, 4 IPv4; 0 takes either, IPv4 first. */
    public int addressTypePreference(String type)
    {
        if (type == null)
        {
            return 0;
        }
        return type.contains("6") ? 6 : type.contains("4") ? 4 : 0;
    }

    /** The contact API: GET of the API URL with the query (e.g. "exists=alice,bob"); "" when no URL is set. */
    public String apiRequest(String query)
    {
        if (apiUrl.length() < 1)
        {
            log(4, "WARNING,no apiurl set for api request");
            return "";
        }
        return httpRequest(apiUrl + (apiUrl.contains("?") ? "&" : "?") + query, null);
    }

    /** The address that the last A or G lookup found for host, or "". */
    public String cachedAddress(String host, boolean unused)
    {
        String s = addressCache.get(host.toLowerCase(Locale.ROOT));
        return s == null ? "" : s;
    }

    public boolean canShowDialogs()
    {
        return dialogs && !GraphicsEnvironment.isHeadless();
    }

    /** Asks the geo service about this machine's address and keeps its answer as setting "geo". */
    public void checkGeo(boolean unused)
    {
        if (geoUrl.length() < 1)
        {
            log(5, "EVENT,no geourl set, geo check skipped");
            return;
        }
        String s = httpRequest(geoUrl, null);
        log(5, "EVENT,geo answer: " + s);
        if (s.length() > 0)
        {
            config.put("geo", s);
        }
    }

    /**
     * The licence check: 1 without a key, else 3 until the licence service answers "code,status[,detail]":
     * 4 activated, 9 invalid, 10 expired, 11 used, 12 usage exceeded; 2 when the key cannot be verified.
     * A refusal is displayed through TASK_LCC_ERR_DISPLAY.
     */
    public void checkLicense(String key)
    {
        if (key == null || key.length() < 3)
        {
            licenseResult = 1;
            licenseStatus = "Missing";
            log(3, "EVENT,no " + licenseKeyName);
            return;
        }
        licenseResult = 3;
        String s = "";
        if (licenseUrl.length() > 0)
        {
            s = httpRequest(licenseUrl + (licenseUrl.contains("?") ? "&" : "?") + "key=" + java.net.URLEncoder.encode(key, StandardCharsets.UTF_8) +
                            "&product=" + productName + "&version=" + productVersion, null);
        }
        String[] a = s.split(",", 3);
        int code = parseIntDef(a[0].trim(), 0);
        if (code == 4 || code >= 9 && code <= 12)
        {
            licenseResult = code;
            licenseStatus = a.length > 1 ? a[1].trim() : "";
            if (code == 10 && a.length > 2)
            {
                licenseExpired = a[2].trim();
            }
            if (code == 11 && a.length > 2)
            {
                licenseOwner = a[2].trim();
            }
        }
        else
        {
            licenseResult = 2;
            licenseStatus = "Unverified";
        }
        log(3, "EVENT,license check result " + licenseResult + " " + licenseStatus);
        if (licenseResult != 4)
        {
            new AsyncTask(this, AsyncTask.TASK_LCC_ERR_DISPLAY);
        }
    }

    public URL createUrl(String url)
    {
        try
        {
            return new URL(url);
        }
        catch (Exception e)
        {
            logWarning(3, "bad url " + url, e);
            return null;
        }
    }

    /** The code's hidden strings stay as they are: nothing is decoded. */
    public String decrypt(String s)
    {
        return s;
    }

    public void displayLccError()
    {
        String text;
        switch (licenseResult)
        {
            case 2:  text = licenseKeyName + " is " + licenseStatus.toLowerCase() + " or " + licenseExpired; break;
            case 9:  text = licenseStatus.toLowerCase() + " " + licenseKeyName; break;
            case 10: text = licenseKeyName + " " + licenseExpired; break;
            case 11: text = "The " + licenseKeyName + " is already used " + licenseOwner; break;
            case 12: text = licenseKeyName + " usage exceeeded"; break;
            default: text = licenseName + " required"; break;
        }
        showStatus(text);
        sendNotification("LICENSE," + licenseResult + "," + text, 251);
        if (canShowDialogs())
        {
            javax.swing.JOptionPane.showMessageDialog(null, text, licenseName + " " + productName + " " + productVersion, javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    /** A lookup context on the DNS server that dnsServer names, or the system's; timeout in ms (the default when below 1). */
    javax.naming.directory.DirContext dnsContext(int timeout) throws javax.naming.NamingException
    {
        java.util.Hashtable<String, String> env = new java.util.Hashtable<String, String>();
        env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        env.put(javax.naming.Context.PROVIDER_URL, dnsServer.length() > 0 ? "dns://" + dnsServer : "dns:");
        if (timeout > 0)
        {
            // One try that waits timeout ms.
            env.put("com.sun.jndi.dns.timeout.initial", String.valueOf(timeout));
            env.put("com.sun.jndi.dns.timeout.retries", "1");
        }
        return new javax.naming.directory.InitialDirContext(env);
    }

    /** The first record of the type, or "" when there is none or the name does not exist. */
    String dnsQuery(String host, String type, int timeout)
    {
        if (isValidIp(host))
        {
            // An address is its own answer: no query.
            return host;
        }
        javax.naming.directory.DirContext ctx = null;
        try
        {
            ctx = dnsContext(timeout);
            javax.naming.directory.Attribute a = ctx.getAttributes(host, new String[] {type}).get(type);
            return a == null || a.size() < 1 ? "" : a.get(0).toString();
        }
        catch (javax.naming.NamingException e)
        {
            log(5, "EVENT,dns " + type + " lookup failed for " + host + ": " + e);
            return "";
        }
        finally
        {
            try
            {
                if (ctx != null) ctx.close();
            }
            catch (javax.naming.NamingException e)
            {
                // closed anyway
            }
        }
    }

    /** The A record of host ("" when none); the result goes to the address cache. */
    public String dnsLookupA(String host, boolean avoidCache, int timeout)
    {
        String s = cachedAddress(host, false);
        if (avoidCache || s.length() < 1)
        {
            s = dnsQuery(host, "A", timeout);
            if (s.length() > 0)
            {
                addressCache.put(host.toLowerCase(Locale.ROOT), s);
            }
        }
        return s;
    }

    /** The address check of host: A and AAAA records in the order of the type preference; the result goes to the address cache. */
    public String dnsLookupG(String host, int timeout, int typePreference, boolean unused)
    {
        String s = dnsQuery(host, typePreference == 6 ? "AAAA" : "A", timeout);
        if (s.length() < 1)
        {
            s = dnsQuery(host, typePreference == 6 ? "A" : "AAAA", timeout);
        }
        if (s.length() > 0)
        {
            addressCache.put(host.toLowerCase(Locale.ROOT), s);
        }
        return s;
    }

    /** The alternate resolver: the system's own name service (InetAddress) in place of the DNS query. */
    public String dnsLookupResolver(String host, boolean avoidCache, int timeout)
    {
        String s = cachedAddress(host, false);
        if (avoidCache || s.length() < 1)
        {
            try
            {
                s = java.net.InetAddress.getByName(host).getHostAddress();
                addressCache.put(host.toLowerCase(Locale.ROOT), s);
            }
            catch (Exception e)
            {
                log(5, "EVENT,resolver lookup failed for " + host + ": " + e);
                s = "";
            }
        }
        return s;
    }

    /** "target:port" of the SRV record of host with the lowest priority and highest weight, or "". */
    public String dnsLookupSrv(String host, boolean avoidCache, int timeout)
    {
        String key = host.toLowerCase(Locale.ROOT);
        String s = srvCache.get(key);
        if (!avoidCache && s != null)
        {
            return s;
        }
        s = "";
        javax.naming.directory.DirContext ctx = null;
        try
        {
            ctx = dnsContext(timeout);
            javax.naming.directory.Attribute a = ctx.getAttributes(host, new String[] {"SRV"}).get("SRV");
            int bestPriority = Integer.MAX_VALUE;
            int bestWeight = -1;
            for (int i = 0; a != null && i < a.size(); i++)
            {
                // "priority weight port target."
                String[] r = a.get(i).toString().trim().split("\\s+");
                int priority = parseIntDef(r[0], 0);
                int weight = parseIntDef(r[1], 0);
                if (priority < bestPriority || priority == bestPriority && weight > bestWeight)
                {
                    bestPriority = priority;
                    bestWeight = weight;
                    String target = r[3].endsWith(".") ? r[3].substring(0, r[3].length() - 1) : r[3];
                    s = target + ":" + r[2];
                }
            }
            if (s.length() > 0)
            {
                srvCache.put(key, s);
            }
        }
        catch (javax.naming.NamingException e)
        {
            log(5, "EVENT,dns SRV lookup failed for " + host + ": " + e);
        }
        finally
        {
            try
            {
                if (ctx != null) ctx.close();
            }
            catch (javax.naming.NamingException e)
            {
                // closed anyway
            }
        }
        return s;
    }

    /** The time in seconds, base 36, as the knock payload carries it. */
    public static String encodeTime(long ms)
    {
        return Long.toString(ms / 1000, 36);
    }

    /** A network interface other than loopback is up, or the server is on this machine. */
    public boolean hasNetwork()
    {
        return networkType() == 2 || isLoopbackIp(cachedAddress(hostFromUri(serverAddress.length() > 0 ? serverAddress : config.serveraddr), false)) ||
               isLocalHost(serverAddress.length() > 0 ? serverAddress : config.serveraddr);
    }

    /** The answer of GET (no data) or POST (with data) to url, "" on a failure. */
    public String httpRequest(String url, String data)
    {
        try
        {
            if (url.startsWith("https") || url.startsWith("HTTPS"))
            {
                initHttps();
            }
            URL u = createUrl(url);
            if (u == null)
            {
                return "";
            }
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) u.openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            if (data != null && data.length() > 0)
            {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.getOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
                c.getOutputStream().close();
            }
            try (java.io.InputStream in = c.getInputStream())
            {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
        }
        catch (Exception e)
        {
            logWarning(4, "http request " + url, e);
            return "";
        }
    }

    /** HTTPS connections offer TLS 1.2 and 1.3. */
    public void initHttps()
    {
        setSystemProperty("https.protocols", "TLSv1.2,TLSv1.3");
    }

    /** Lookups, a local address probe or a registration are in flight. */
    public boolean isBusy()
    {
        return srvLookups > 0 || aLookups > 0 || localIpLookups > 0 || registering || pendingGLookups.length() > 1;
    }

    /** A syntactically valid domain name of two or more labels (not an address). */
    public boolean isDomainName(String s)
    {
        return s != null && !isValidIp(s) && s.matches("([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z][A-Za-z0-9-]*");
    }

    public boolean isEmptyHost(String s)
    {
        return s == null || s.trim().length() < 1 || s.equals("-") || s.equals("0.0.0.0");
    }

    /** An address of this machine's interfaces, or the local address found. */
    public boolean isKnownIp(String ip)
    {
        try
        {
            return ip.equals(localIp) || java.net.NetworkInterface.getByInetAddress(java.net.InetAddress.getByName(ip)) != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** A private, link-local or unique-local address. */
    public boolean isLanIp(String ip)
    {
        if (!isValidIp(ip))
        {
            return false;
        }
        try
        {
            java.net.InetAddress a = java.net.InetAddress.getByName(ip);
            return a.isSiteLocalAddress() || a.isLinkLocalAddress() || ip.toLowerCase(Locale.ROOT).matches("f[cd][0-9a-f]{2}:.*");
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** "localhost" or a loopback address, with or without ":port". */
    public boolean isLocalHost(String hostPort)
    {
        String h = hostFromUri(hostPort);
        return h.equalsIgnoreCase("localhost") || isLoopbackIp(h);
    }

    public boolean isLoopbackIp(String ip)
    {
        return isValidIp(ip) && (ip.startsWith("127.") || ip.equals("::1") || ip.equals("0:0:0:0:0:0:0:1"));
    }

    /** The local address is a private one. */
    public boolean isPrivateNet()
    {
        return isLanIp(localIp);
    }

    /** host is the server's host, or the SRV target that the server's domain gave. */
    public boolean isServerHost(String host)
    {
        String h = hostFromUri(serverAddress.length() > 0 ? serverAddress : config.serveraddr);
        String srv = srvCache.get("_sips._tcp." + h.toLowerCase(Locale.ROOT));
        return h.length() > 0 && host.equalsIgnoreCase(h) || srv != null && host.equalsIgnoreCase(firstToken(srv, ":", true));
    }

    public boolean isValidAddress(String s)
    {
        return s != null && isValidIp(unbracket(s, "[", "]"));
    }

    /** An IPv4 dotted quad or an IPv6 literal. */
    public boolean isValidIp(String s)
    {
        if (s == null)
        {
            return false;
        }
        if (s.matches("((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])"))
        {
            return true;
        }
        try
        {
            // Only hex digits, colons and dots get here, so no name is looked up.
            return s.contains(":") && s.matches("[0-9A-Fa-f:.]+") && java.net.InetAddress.getByName(s) instanceof java.net.Inet6Address;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** Asks for the licence key in a dialog (current is its first value) and checks what is entered. */
    public void licenseKeyInput(String current)
    {
        if (!canShowDialogs())
        {
            log(3, "WARNING,no dialogs: the " + licenseKeyName + " comes from the licensekey setting");
            return;
        }
        Object s = javax.swing.JOptionPane.showInputDialog(null, "Enter your " + licenseKeyName, current == null ? "" : current);
        if (s == null || s.toString().trim().length() < 1)
        {
            if (licenseKey == null || licenseKey.length() < 3)
            {
                licenseResult = 1;
            }
            return;
        }
        licenseKey = s.toString().trim();
        config.put("licensekey", licenseKey);
        settings.asynccfgsave = now();
        checkLicense(licenseKey);
    }

    /** The local address of the route to the probe address ("host[:port]"), "" when none is set or it has no route. */
    public String localIpFromGoogle()
    {
        if (probeAddress.length() < 1)
        {
            log(4, "WARNING,no probeaddress set for the local address lookup");
            return "";
        }
        try (java.net.DatagramSocket s = new java.net.DatagramSocket())
        {
            // A UDP connect picks the route; nothing is sent.
            s.connect(new InetSocketAddress(hostFromUri(probeAddress), portFromUri(probeAddress, 53)));
            java.net.InetAddress a = s.getLocalAddress();
            return a == null || a.isAnyLocalAddress() ? "" : a.getHostAddress();
        }
        catch (Exception e)
        {
            logWarning(4, "local address lookup", e);
            return "";
        }
    }

    /** A name with a dot that is not an address. */
    public boolean looksLikeDomain(String s)
    {
        return s != null && s.indexOf('.') > 0 && !isValidAddress(s) && s.matches(".*[A-Za-z].*");
    }

    /** 2 when an interface other than loopback is up, else 0. */
    public int networkType()
    {
        try
        {
            for (java.net.NetworkInterface n : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces()))
            {
                if (n.isUp() && !n.isLoopback() && n.getInetAddresses().hasMoreElements())
                {
                    return 2;
                }
            }
        }
        catch (Exception e)
        {
            logWarning(5, "network interfaces", e);
        }
        return 0;
    }

    /** The server's SRV records are looked up again after an address change. */
    public void onServerAddressChange()
    {
        srvCache.clear();
        log(3, "EVENT,server address change " + restartCount);
    }

    public void prepareHttps()
    {
        initHttps();
    }

    /** The address of host: itself when it is one, its A record when it is a domain name, else "". */
    public String resolveHost(String host, int unused)
    {
        if (isValidAddress(host))
        {
            return host;
        }
        if (!isDomainName(host))
        {
            return "";
        }
        return dnsLookupA(host, false, 0);
    }

    /** Applies a new address of host and announces it (notification 250) when asked. */
    public void updateServerAddress(String host, String address, boolean announce)
    {
        addressCache.put(host.toLowerCase(Locale.ROOT), address);
        if (announce)
        {
            sendNotification("SERVERADDRESS," + host + "," + address, 250);
        }
    }

    /** Shows the status text of the registration state when it changed (or always when forced). */
    public void updateStatus(int state, boolean force)
    {
        String text = registered ? "Registered" : registering ? "Registering..." : state > 0 ? "Ready" : "Starting";
        if (force || !text.equals(lastStatus))
        {
            lastStatus = text;
            showStatus(text);
        }
    }

    public int                      aLookupDone;
    public int                      aLookups;
    public boolean                  allowBackgroundChecks;
    public boolean                  contactCheckEnabled;
    public String                   contactList           = "";
    // The licence state is transient: the licence check sets it, no setting does.
    public static transient int     demoLevel;
    public int                      dnsResolverMode;
    public String                   existingContacts     = "";
    public String                   lastAHost            = "";
    public String                   lastAResult          = "";
    public long                     lastRestartTime;
    public String                   lastSrvHost          = "";
    public String                   lastSrvResult        = "";
    public long                     lastUserActivity;
    public transient String         licenseExpired       = "expired";
    public static String            licenseKey           = "";
    public static transient String  licenseKeyName       = "license key";
    public static transient String  licenseName          = "License";
    public transient String         licenseOwner         = "";
    public transient int            licenseResult;
    public transient String         licenseStatus        = "";
    public transient int            licenseUiEnabled     = 1;
    public String                   localIp              = "";
    public int                      localIpLookups;
    public String                   missingContacts      = "";
    public String                   pendingGLookups      = "";
    public String                   pendingLookups       = "";
    public static int               portKnockA;
    public static int               portKnockB;
    public static int               portKnockInfo;
    public PortKnocker              portKnocker;
    public String                   resolvedHosts        = "";
    public int                      restartCount;
    public int                      restartReason;
    public String                   serverAddress        = "";
    public static boolean           serverAddressChanged;
    public String                   serviceDomain        = "";
    public int                      srvLookupDone;
    public int                      srvLookups;
    public boolean                  startupDone;

    // ---- SIP over TLS, proxy and the API object

    public int                      activeCallCount;
    public int                      allowMultiple;
    public boolean                  autoReconnect      = true;
    public int                      blockNetwork;
    public String                   clientCertPassword = "";
    public String                   clientCertPath     = "";
    public boolean                  connectBlocked;
    public String                   defaultTlsProtocol = "";
    public int                      failureState;
    public long                     firstConnectTime;
    public int                      forcedPort;
    public static boolean           fullStopRequested;
    public int                      initBacklog;
    public String                   keyStoreType       = "";
    public long                     lastActivity;
    public long                     lastErrorTime;
    public long                     lastHostCheck;
    public long                     lastProxyCheck;
    public long                     lastStackRestart;
    public boolean                  lowDelayOk;
    public String                   manualProxy        = "";
    public static boolean           networkBlocked;
    public int                      networkState;
    public boolean                  noFastRetry;
    public String                   proxyAuthHeader    = "";
    public int                      proxyAuthLevel;
    public String                   proxyHint          = "";
    public String                   proxyPassword      = "";
    public int                      proxyPortHint;
    public String                   proxyUser          = "";
    public Quarivia                 quarivia;
    public boolean                  quietErrors;
    public int                      reconnectCount;
    public int                      reconnectState;
    public boolean                  registered;
    public boolean                  registering;
    public int                      registrationState;
    public int                      registerExpires    = 3600;
    public boolean                  resetPending;
    public PhoneSession             session;
    public PhoneSession             sipCore;
    public String                   sipDomain          = "";
    public String                   sipPassword        = "";
    public String                   sipUser            = "";
    public int                      socketBuffer;
    public static int               stopMode;
    public boolean                  strictRoute;
    public Proxy                    systemProxy;
    public int                      tcpNoDelay;
    public int                      tlsLevel;
    public int                      trafficClass;
    public int                      transportMode      = 2;
    public SSLContext               trustedContext;
    public boolean                  useProxy;
    String                          failedHosts        = ",";

    public boolean inCall()
    {
        return activeCallCount > 0;
    }

    /** Socket buffer size for the TLS connection (setting socketbuffer); 0 keeps the system's. */
    public int bufferSize(boolean send, int streams, int factor)
    {
        return socketBuffer * streams * factor;
    }

    /** 2 for an IPv6 route, 1 for any other host; an empty host keeps the previous id. */
    public int routeId(String host, int previous)
    {
        return host.length() < 1 ? previous : host.indexOf(':') >= 0 ? 2 : 1;
    }

    /** The configured server, its last resolved address and the manual proxy are known hosts. */
    public boolean isKnownHost(String host)
    {
        return host.equalsIgnoreCase(hostFromUri(serverAddress)) || host.equals(lastAResult) || manualProxy.length() > 0 && host.equalsIgnoreCase(hostFromUri(manualProxy));
    }

    public void markFailed(String host)
    {
        failedHosts = failedHosts + host + ",";
    }

    /** Forgets the hosts marked as failed. */
    public void clearState()
    {
        failedHosts = ",";
    }

    /** Another address of host that has not failed, or "". */
    public String resolveNewIp(String host)
    {
        try
        {
            for (java.net.InetAddress a : java.net.InetAddress.getAllByName(host))
            {
                String ip = a.getHostAddress();
                if (!ip.equals(host) && !failedHosts.contains("," + ip + ","))
                {
                    return ip;
                }
            }
        }
        catch (Exception e)
        {
            logWarning(4, "resolve " + host, e);
        }
        return "";
    }

    /** The host to use where a connection names none: the server's. */
    public String defaultHost(int port)
    {
        return hostFromUri(serverAddress);
    }

    public boolean isBehindProxy()
    {
        return transportMode == 5 || manualProxy.length() > 0 || systemProxy != null;
    }

    /** Transport 0 carries SIP in HTTP framing where the way out is an HTTP proxy. */
    public boolean isHttpCapable()
    {
        return isBehindProxy();
    }

    /** The HTTP proxy host for target: the hint, else the manual proxy (host:port), else the system's proxy when useproxy is on. */
    public String lookupProxy(String hint, String target)
    {
        if (hint.length() > 0)
        {
            return hint;
        }
        if (manualProxy.length() > 0)
        {
            return hostFromUri(manualProxy);
        }
        if (useProxy && systemProxy == null)
        {
            for (Proxy p : java.net.ProxySelector.getDefault().select(java.net.URI.create("https://" + target)))
            {
                systemProxy = p.type() == Proxy.Type.HTTP && systemProxy == null ? p : systemProxy;
            }
        }
        return systemProxy != null ? addressHost((InetSocketAddress) systemProxy.address()) : "";
    }

    public int proxyPortOf(int hint, String target)
    {
        if (hint > 0)
        {
            return hint;
        }
        if (manualProxy.length() > 0)
        {
            return portFromUri(manualProxy, 8080);
        }
        return lookupProxy("", target).length() > 0 ? ((InetSocketAddress) systemProxy.address()).getPort() : 0;
    }

    /** The answer to a proxy's Basic challenge line (the CONNECT's, whichever header it came in): the Proxy-Authorization header line. */
    public String basicAuth(String challenge, String password, String user)
    {
        return "Proxy-Authorization: Basic " + java.util.Base64.getEncoder().encodeToString(stringToBytes(user + ":" + password));
    }

    /**
     * The answer to a Digest challenge line as RFC 2617 computes it (MD5; qop auth when offered, nc 1): the Authorization
     * header line for a WWW-Authenticate challenge, else (and always for the proxy's CONNECT) Proxy-Authorization.
     */
    public String digestAuth(String challenge, String uri, String method, String password, String user)
    {
        String realm = authParam(challenge, "realm");
        String nonce = authParam(challenge, "nonce");
        String qop = authParam(challenge, "qop");
        String opaque = authParam(challenge, "opaque");
        String ha1 = md5(user + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        boolean www = challenge.toLowerCase(Locale.ROOT).startsWith("www-authenticate") && !method.equals("CONNECT");
        String h = (www ? "Authorization" : "Proxy-Authorization") + ": Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\"";
        if (qop.length() > 0)
        {
            String cnonce = String.format("%08x", random.nextInt());
            h = h + ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\", response=\"" + md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) + "\"";
        }
        else
        {
            h = h + ", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
        }
        return h + (opaque.length() > 0 ? ", opaque=\"" + opaque + "\"" : "") + ", algorithm=MD5";
    }

    String authParam(String challenge, String name)
    {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[ ,]" + name + "=\"?([^\",]*)").matcher(challenge);
        return m.find() ? m.group(1) : "";
    }

    static String md5(String s)
    {
        try
        {
            StringBuilder b = new StringBuilder();
            for (byte x : java.security.MessageDigest.getInstance("MD5").digest(stringToBytes(s)))
            {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /** The proxy credentials can be asked for when dialogs can be shown: the dialog answers the asyncneedproxyauthui handshake. */
    public boolean canPromptAuth()
    {
        if (!canShowDialogs())
        {
            return false;
        }
        new Thread(this::proxyAuthDialog, "proxyauth").start();
        return true;
    }

    /** Once the connection asks (asyncneedproxyauthui 1): 3 with the entered user and password, 4 when cancelled. */
    void proxyAuthDialog()
    {
        for (int i = 0; i < 50 && config.asyncneedproxyauthui != 1; i++)
        {
            sleepMillis(100);
        }
        javax.swing.JTextField user = new javax.swing.JTextField(proxyUser);
        javax.swing.JPasswordField password = new javax.swing.JPasswordField();
        int answer = javax.swing.JOptionPane.showConfirmDialog(null, new Object[] {"Proxy user", user, "Proxy password", password}, "Proxy authentication",
                                                               javax.swing.JOptionPane.OK_CANCEL_OPTION);
        if (answer == javax.swing.JOptionPane.OK_OPTION)
        {
            proxyUser = user.getText();
            proxyPassword = new String(password.getPassword());
            config.asyncneedproxyauthui = 3;
        }
        else
        {
            config.asyncneedproxyauthui = 4;
        }
    }

    /** The server's certificate, taken from a handshake that trusts it as it is. */
    java.security.cert.Certificate fetchServerCert()
    {
        try
        {
            javax.net.ssl.X509TrustManager any = new javax.net.ssl.X509TrustManager()
            {
                public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) { }
                public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a) { }
                public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
            };
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new javax.net.ssl.TrustManager[] {any}, null);
            try (javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) ctx.getSocketFactory().createSocket())
            {
                // The address the session resolves the server to, through the DNS tasks.
                if (sipCore.host.length() < 1)
                {
                    sipCore.resolve();
                }
                s.connect(new InetSocketAddress(sipCore.host, sipCore.port), 10000);
                s.startHandshake();
                return s.getSession().getPeerCertificates()[0];
            }
        }
        catch (Exception e)
        {
            logError(2, "tls certificate download", e);
            return null;
        }
    }

    /**
     * TLS levels 3 and 4: trustedContext trusts exactly the server's certificate, fetched on the
     * first contact and kept in servercert.p12 in the data directory (fetched again when again).
     */
    public synchronized void downloadTlsCert(boolean again)
    {
        try
        {
            String file = addSeparator(dataDir) + "servercert.p12";
            java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
            if (fileExists(file) && !again)
            {
                try (java.io.FileInputStream in = new java.io.FileInputStream(file))
                {
                    ks.load(in, "quarivia".toCharArray());
                }
            }
            else
            {
                java.security.cert.Certificate cert = fetchServerCert();
                if (cert == null)
                {
                    return;
                }
                ks.load(null, null);
                ks.setCertificateEntry("server", cert);
                try (FileOutputStream out = new FileOutputStream(file))
                {
                    ks.store(out, "quarivia".toCharArray());
                }
            }
            javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance(defaultTlsProtocol.length() > 0 ? defaultTlsProtocol : "TLS");
            javax.net.ssl.KeyManager[] km = null;
            if (clientCertPath.length() > 0)
            {
                // The client certificate goes with the trusted server certificate, as at the lower levels.
                java.security.KeyStore cks = java.security.KeyStore.getInstance(keyStoreType.length() > 0 ? keyStoreType : java.security.KeyStore.getDefaultType());
                try (java.io.FileInputStream in = new java.io.FileInputStream(clientCertPath))
                {
                    cks.load(in, clientCertPassword.toCharArray());
                }
                javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(cks, clientCertPassword.toCharArray());
                km = kmf.getKeyManagers();
            }
            ctx.init(km, tmf.getTrustManagers(), null);
            trustedContext = ctx;
            log(3, "EVENT,tls trusting the server certificate of " + serverAddress);
        }
        catch (Exception e)
        {
            logError(2, "tls certificate", e);
        }
    }

    /**
     * TLS levels below 3: the default trust store becomes trusted.p12 in the data directory, the
     * JDK's authorities and the server's certificate (fetched on the first contact).
     */
    public void installTrustedCert()
    {
        String file = addSeparator(dataDir) + "trusted.p12";
        try
        {
            if (!fileExists(file))
            {
                java.security.cert.Certificate cert = fetchServerCert();
                if (cert == null)
                {
                    return;
                }
                java.security.KeyStore ks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
                try (java.io.FileInputStream in = new java.io.FileInputStream(sysProperty("java.home") + "/lib/security/cacerts"))
                {
                    ks.load(in, "changeit".toCharArray());
                }
                ks.setCertificateEntry("quarivia-server", cert);
                try (FileOutputStream out = new FileOutputStream(file))
                {
                    ks.store(out, "changeit".toCharArray());
                }
            }
            setSystemProperty("javax.net.ssl.trustStore", file);
            setSystemProperty("javax.net.ssl.trustStorePassword", "changeit");
            setSystemProperty("javax.net.ssl.trustStoreType", java.security.KeyStore.getDefaultType());
        }
        catch (Exception e)
        {
            logError(2, "tls trust store", e);
        }
    }

    // ---- Media, audio, ringtone, recording and upload

    /** Which call audio lines (8000 Hz, 16 bit, mono) the audio devices offer: 1 playback, 2 capture, 3 both, 0 none. */
    public int getAudioConfig()
    {
        int supported = 0;
        if (javax.sound.sampled.AudioSystem.isLineSupported(new javax.sound.sampled.DataLine.Info(javax.sound.sampled.SourceDataLine.class, MediaStarter.FORMAT)))
        {
            supported |= 1;
        }
        if (javax.sound.sampled.AudioSystem.isLineSupported(new javax.sound.sampled.DataLine.Info(javax.sound.sampled.TargetDataLine.class, MediaStarter.FORMAT)))
        {
            supported |= 2;
        }
        log(5, "EVENT,audio config " + supported);
        return supported;
    }

    /** Logs each audio device with its count of playback and capture line kinds; returns the number of devices. */
    public int getMixerInfo()
    {
        javax.sound.sampled.Mixer.Info[] infos = javax.sound.sampled.AudioSystem.getMixerInfo();
        for (javax.sound.sampled.Mixer.Info info : infos)
        {
            javax.sound.sampled.Mixer m = javax.sound.sampled.AudioSystem.getMixer(info);
            log(4, "EVENT,audio device: " + info.getName() + " (" + info.getDescription() + ") playback " + m.getSourceLineInfo().length +
                   " capture " + m.getTargetLineInfo().length);
        }
        return infos.length;
    }

    /** The names of the audio devices as they are now, comma separated; "" when there is none. */
    public String refreshMixers()
    {
        StringBuilder names = new StringBuilder();
        for (javax.sound.sampled.Mixer.Info info : javax.sound.sampled.AudioSystem.getMixerInfo())
        {
            names.append(names.length() > 0 ? "," : "").append(info.getName());
        }
        log(4, "EVENT,audio devices: " + names);
        return names.toString();
    }

    public String                   defaultUploadUrl  = "";
    public int                      httpUploadMode;
    public int                      keepFilesSetting;
    public String                   lastRecordedFile  = "";
    public long                     lastUploadTime;
    public int                      mediaRtpPort;
    public String                   pendingUploads    = "";
    public volatile java.applet.AudioClip ringClip;
    public boolean                  ringDisabled;
    public String                   ringFile          = "";
    public Object                   stoppingClip;
    public String                   tlsVersionSetting = "";
    public static int               uploadCounter;
    public int                      uploadRetry;
    public String                   uploadUrl         = "";

    // ---- Video through ffmpeg and ffplay

    /** The video codecs by code: index i is code -1020 - i; -1026 has none. */
    static final String[] VIDEO_CODECS = {"H264", "MP4V-ES", "H263", "H261", "theora", "VP8", "", "MPV", "VP9", "H265"};

    /**
     * A video call's answer: ffplay plays what the remote sends to the video port this side offered
     * (from the SDP that createSdp writes), ffmpeg sends the video to the answer's video address.
     */
    public void startVideo(MediaStarter m, int line)
    {
        videoEndpoint = m;
        videoTargetIp = m.remoteHost;
        videoTargetPort = m.remoteVideoRtpPort;
        remoteVideoPort = m.remoteVideoRtpPort;
        createSdp(m, 2, "", "call");
        new AsyncTask(this, AsyncTask.TASK_START_FFPLAY, line, 2);
        new AsyncTask(this, AsyncTask.TASK_START_FFMPEG, line);
    }

    /** Hang-up of the video call: stops ffmpeg and the remote video player. */
    public void stopVideo(int line)
    {
        new AsyncTask(this, AsyncTask.TASK_STOP_FFMPEG, line);
        new AsyncTask(this, AsyncTask.TASK_STOP_FFPLAY, line, 2);
    }

    /** The base of the player window titles. */
    public String appTitle()
    {
        return productName;
    }

    /** The codec's name in SDP for a code of codecType, or "" for an unknown code. */
    public String codecName(int code)
    {
        return code <= -1020 && code >= -1029 ? VIDEO_CODECS[-1020 - code] : "";
    }

    /** The code of a codec name (as in SDP, "H264" or "H264/90000", any case): -1020 H264 to -1029 H265; 0 when unknown. */
    public int codecType(String codec)
    {
        String name = firstToken(codec, "/", true);
        for (int i = 0; i < VIDEO_CODECS.length; i++)
        {
            if (VIDEO_CODECS[i].length() > 0 && VIDEO_CODECS[i].equalsIgnoreCase(name))
            {
                return -1020 - i;
            }
        }
        return 0;
    }

    /**
     * Writes the SDP that ffplay reads into fileName in the data directory ("": remoteSdpFile). For
     * a call (source, else the video endpoint) the stream comes from the remote host to the video
     * port this side offered; with no call it is what ffmpeg sends to videoTargetIp:videoTargetPort.
     * Codec: receiveCodec with the remote's fmtp of its payload type.
     */
    public void createSdp(Object source, int type, String fileName, String reason)
    {
        MediaStarter m = source instanceof MediaStarter ? (MediaStarter) source : videoEndpoint;
        if (fileName.length() > 0)
        {
            remoteSdpFile = fileName;
        }
        String host = m != null ? m.remoteHost : videoTargetIp;
        int port = m == null ? videoTargetPort : localVideoPort > 0 ? localVideoPort : m.localPort + 2;
        if (host.length() < 1 || port < 1)
        {
            log(3, "WARNING,no sdp for video play type " + playTypeName(type) + " (" + reason + "): no address");
            return;
        }
        int pt = payloadType(receiveCodec);
        String fmtp = fmtpParams(m, pt);
        String sdp = "v=0\r\no=- 0 0 IN IP4 " + host + "\r\ns=" + appTitle() + "\r\nc=IN IP4 " + host + "\r\nt=0 0\r\nm=video " + port + " RTP/AVP " + pt +
                     "\r\na=rtpmap:" + pt + " " + codecName(codecType(receiveCodec)) + "/90000\r\n" + (fmtp.length() > 0 ? "a=fmtp:" + pt + " " + fmtp + "\r\n" : "");
        writeFile(sdp, dataDir + el + remoteSdpFile);
        log(5, "EVENT,video sdp for " + playTypeName(type) + " (" + reason + ") " + remoteSdpFile + ":\r\n" + sdp);
    }

    /**
     * The path of ffmpeg (true) or ffplay (false). cachedOnly: only the answer already known (a
     * setting or an earlier search), "" when none. Otherwise a search finds both: the settings
     * ffmpegpath/ffplaypath when they name a file, else the first on PATH; the answers are kept.
     */
    public String ffBinaryPath(boolean ffmpeg, boolean cachedOnly)
    {
        String known = ffmpeg ? ffmpegPath : ffplayPath;
        if (cachedOnly || new File(known).isFile())
        {
            return known;
        }
        ffmpegPath = findBinary(ffmpegPath, "ffmpeg");
        ffplayPath = findBinary(ffplayPath, "ffplay");
        ffmpegPrechecked = true;
        return ffmpeg ? ffmpegPath : ffplayPath;
    }

    String findBinary(String setting, String name)
    {
        if (new File(setting).isFile())
        {
            return setting;
        }
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
        {
            File f = new File(dir, isWindows() ? name + ".exe" : name);
            if (f.isFile() && f.canExecute())
            {
                log(5, "EVENT," + name + " found at " + f.getPath());
                return f.getPath();
            }
        }
        log(2, "WARNING," + name + " not found on PATH");
        return "";
    }

    /** The remote's a=fmtp parameters of that payload type; "" with no endpoint. */
    public String fmtpParams(MediaStarter ep, int payloadType)
    {
        return ep != null && ep.client != null ? ep.client.codecConfig(payloadType) : "";
    }

    /** One value of the remote's fmtp parameters of that payload type, or "". */
    String fmtpValue(MediaStarter ep, int payloadType, String name)
    {
        for (String param : fmtpParams(ep, payloadType).split(";"))
        {
            int i = param.indexOf('=');
            if (i > 0 && param.substring(0, i).trim().equalsIgnoreCase(name))
            {
                return param.substring(i + 1).trim();
            }
        }
        return "";
    }

    /**
     * The capture devices of kind 1 (video), one a line; "" when there is none (other kinds: "").
     * Linux: the v4l2 devices /dev/video*; Windows: the dshow video devices ffmpeg lists. The list
     * is kept; refresh lists again.
     */
    public String getVideoDeviceList(int kind, boolean refresh)
    {
        if (kind != 1)
        {
            return "";
        }
        if (videoDeviceList != null && !refresh)
        {
            return videoDeviceList;
        }
        StringBuilder list = new StringBuilder();
        if (isWindows())
        {
            try
            {
                Process p = new ProcessBuilder(ffBinaryPath(true, false), "-hide_banner", "-list_devices", "true", "-f", "dshow", "-i", "dummy").redirectErrorStream(true).start();
                for (String line : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\r?\n"))
                {
                    if (line.endsWith("(video)") && line.indexOf('"') > 0)
                    {
                        list.append(line, line.indexOf('"') + 1, line.lastIndexOf('"')).append("\r\n");
                    }
                }
            }
            catch (Exception e)
            {
                logError(3, "video device list", e);
            }
        }
        else if (isLinux())
        {
            String[] names = new File("/dev").list((dir, name) -> name.startsWith("video"));
            java.util.Arrays.sort(names);
            for (String name : names)
            {
                list.append("/dev/").append(name).append("\r\n");
            }
        }
        videoDeviceList = list.toString();
        return videoDeviceList;
    }

    /** True where video runs through the desktop ffmpeg and ffplay (Windows, Linux, macOS). */
    public static boolean isDesktopVideo()
    {
        return isWindows() || isLinux() || sysProperty("os.name").toLowerCase(Locale.ROOT).contains("mac");
    }

    /** TASK_GET_VIDEO_DEVICES: lists the video devices again and logs them; none (no camera) is logged as a warning. */
    public void listVideoDevices()
    {
        String list = getVideoDeviceList(1, true);
        if (list.length() < 1)
        {
            log(3, "WARNING,no video device found: video is sent only from a file (setting ip)");
        }
        else
        {
            log(4, "EVENT,video devices: " + replaceAllStr(list.trim(), "\r\n", ",", true));
        }
    }

    /** The remote's max-br of that payload type in kbit/s; 0 when it gives none. */
    public int maxBitrate(MediaStarter ep, int payloadType)
    {
        return parseIntDef(fmtpValue(ep, payloadType, "max-br"), 0);
    }

    /** The remote's max-fr of that payload type in frames per second; 0 when it gives none. */
    public int maxFps(MediaStarter ep, int payloadType)
    {
        return parseIntDef(fmtpValue(ep, payloadType, "max-fr"), 0);
    }

    /** The remote's H.264 packetization-mode of that payload type, "" when it gives none. */
    public String packetizationMode(MediaStarter ep, int payloadType)
    {
        return fmtpValue(ep, payloadType, "packetization-mode");
    }

    /**
     * Reads an H.264 profile-level-id (6 hex digits: profile_idc, constraint flags, level_idc) into
     * parsedProfile, parsedPixelFormat and parsedLevel as ffmpeg names them, and parsedExtra (" -g 1"
     * for the intra profiles). False, with the fields left alone, when it is not one x264 encodes.
     */
    public boolean parseProfileLevelId(String id)
    {
        if (id == null || !id.matches("[0-9a-fA-F]{6}"))
        {
            return false;
        }
        int profile = Integer.parseInt(id.substring(0, 2), 16);
        int flags = Integer.parseInt(id.substring(2, 4), 16);
        int level = Integer.parseInt(id.substring(4, 6), 16);
        String name;
        String format = "yuv420p";
        switch (profile)
        {
            case 66: name = "baseline"; break;
            case 77: name = "main"; break;
            case 100: name = "high"; break;
            case 110: name = "high10"; format = "yuv420p10le"; break;
            case 122: name = "high422"; format = "yuv422p"; break;
            case 244: name = "high444"; format = "yuv444p"; break;
            default: return false;
        }
        if (level < 9)
        {
            return false;
        }
        boolean set3 = (flags & 0x10) != 0;
        parsedProfile = name;
        parsedPixelFormat = format;
        parsedLevel = level == 9 || level == 11 && set3 && profile < 100 ? "1b" : level / 10 + "." + level % 10;
        parsedExtra = set3 && profile >= 110 ? " -g 1" : "";
        return true;
    }

    /**
     * The payload type of a codec name: the remote's rtpmap of the video endpoint's SDP for it, a
     * number as it is, the static 31 (H261), 34 (H263) and 32 (MPV), else the dynamic 96.
     */
    public int payloadType(String codec)
    {
        String name = firstToken(codec, "/", true);
        if (videoEndpoint != null && videoEndpoint.client != null)
        {
            for (String line : videoEndpoint.client.sdp.split("\r?\n"))
            {
                if (line.startsWith("a=rtpmap:") && line.indexOf(' ') > 0 && firstToken(line.substring(line.indexOf(' ') + 1), "/", true).equalsIgnoreCase(name))
                {
                    return parseIntDef(line.substring(9, line.indexOf(' ')), 96);
                }
            }
        }
        int code = codecType(name);
        return code == -1023 ? 31 : code == -1022 ? 34 : code == -1027 ? 32 : parseIntDef(name, 96);
    }

    /** The name of a play type: 2 remote, 5 local preview, 6 stream preview. */
    public String playTypeName(int type)
    {
        return type == 5 ? "local preview" : type == 6 ? "stream preview" : type == 2 ? "remote" : numToStr(type);
    }

    /** Starts the video device listing (TASK_GET_VIDEO_DEVICES) unless one runs. */
    public void precheckVideoDevices(int mode)
    {
        if (videoDeviceTask == null)
        {
            // set before the start: the task clears it when it ends
            videoDeviceTask = new AsyncTask(this);
            videoDeviceTask.taskType = AsyncTask.TASK_GET_VIDEO_DEVICES;
            videoDeviceTask.intArg1 = mode;
            videoDeviceTask.start();
        }
    }

    /** The remote's H.264 profile-level-id of that payload type; when it gives none, "" or (orDefault) the RFC 6184 default 42000a. */
    public String profileLevelId(MediaStarter ep, int payloadType, boolean orDefault)
    {
        String id = fmtpValue(ep, payloadType, "profile-level-id");
        return id.length() < 1 && orDefault ? "42000a" : id;
    }

    /**
     * The quality level (the ffmpeg table of TASK_START_FFMPEG) that the remote's H.264 level allows:
     * up to 1.1 very low (1), 2 low (3), 3 medium (5), 3.2 HD (7), 4.2 full HD (11), 5.1 QHD (13),
     * above 4K (18); 0 (the HD default) when it gives none.
     */
    public int videoQuality(MediaStarter ep, int payloadType)
    {
        String id = profileLevelId(ep, payloadType, false);
        int level = id.matches("[0-9a-fA-F]{6}") ? Integer.parseInt(id.substring(4), 16) : 0;
        return level < 1 ? 0 : level <= 11 ? 1 : level <= 20 ? 3 : level <= 30 ? 5 : level <= 32 ? 7 : level <= 42 ? 11 : level <= 51 ? 13 : 18;
    }

    public int                      autoPlaceWindows;
    public String                   cameraCmd        = "";
    public int                      configVideoPort;
    public Object ffmpegCheckLock = new Object();
    public boolean                  ffmpegKillTree;
    public String                   ffmpegPath                = "";
    public static boolean           ffmpegPrechecked;
    public Process                  ffmpegProcess;
    public boolean                  ffmpegQuitSent;
    public int                      ffmpegState;
    public BufferedReader           ffmpegStderr;
    public BufferedReader           ffmpegStdout;
    public boolean                  ffplayKillTree;
    public String                   ffplayPath                = "";
    public int                      gopSize                   = -1;
    public String                   h264LevelOverride         = "";
    public int                      h264ProfileMode;
    public String                   h264ProfileOverride       = "";
    public String                   ip                        = "";
    public int                      lastPlayType;
    public int                      localVideoPort;
    public String                   parsedExtra               = "";
    public String                   parsedLevel               = "";
    public String                   parsedPixelFormat         = "";
    public String                   parsedProfile             = "";
    public String                   pixelFormatOverride       = "";
    public String                   previewCmd                = "";
    public int                      previewHeight             = -1;
    public int                      previewLeft               = -1;
    public int                      previewOnTop;
    public int                      previewPort;
    public Process                  previewProcess;
    public boolean                  previewQuitSent;
    public boolean                  previewRunning;
    public int                      previewState;
    public BufferedReader           previewStderr;
    public BufferedReader           previewStdout;
    public String                   previewTitle              = "";
    public String                   previewTitleSetting       = "";
    public int                      previewTop                = -1;
    public int                      previewWidth              = -1;
    public Object                   previewWindow;
    public String                   receiveCodec              = "H264";
    public int                      recordMode;
    public MediaStarter             recordingEndpoint;
    public String                   remoteCmd                 = "";
    public int                      remoteHeight              = -1;
    public int                      remoteLeft                = -1;
    public int                      remoteOnTop;
    public String                   remotePeer                = "";
    public boolean                  remoteQuitSent;
    public String                   remoteSdpFile             = "video_remote.sdp";
    public BufferedReader           remoteStderr;
    public BufferedReader           remoteStdout;
    public String                   remoteTitle               = "";
    public String                   remoteTitleSetting        = "";
    public int                      remoteTop                 = -1;
    public int                      remoteVideoPort;
    public Process                  remoteVideoProcess;
    public boolean                  remoteVideoRunning;
    public int                      remoteVideoState;
    public int                      remoteWidth               = -1;
    public String                   screenCmd                 = "";
    public String                   sendCodec                 = "H264";
    public String                   streamPreviewCmd          = "";
    public Process                  streamPreviewProcess;
    public boolean                  streamPreviewQuitSent;
    public boolean                  streamPreviewRunning;
    public int                      streamPreviewState;
    public BufferedReader           streamPreviewStderr;
    public BufferedReader           streamPreviewStdout;
    public String                   streamPreviewTitle        = "";
    public String                   streamPreviewTitleSetting = "";
    public int                      testPlay;
    public int                      testVideo;
    public String                   tx                        = "";
    public String                   videoDevice               = "";
    public String                   videoDeviceList;
    public AsyncTask                videoDeviceTask;
    public int                      videoDirect;
    public MediaStarter             videoEndpoint;
    public int                      videoHandling;
    public int                      videoHeight;
    public static int               videoPrecheckMode;
    public boolean                  videoSending;
    public String                   videoTargetIp             = "";
    public int                      videoTargetPort;
    public int                      videoWidth;
    public int                      wasVideoCall              = -1;
    public int                      windowBorder              = -1;

    // ---- Native media library

    public int                      allowCommDevice      = 1;
    public int                      allowServerFallback  = 1;
    public String                   externalIp           = "";
    public int                      libBuild;
    public String                   libExtensionOverride = "";
    public String                   libHash              = "";
    public static int               nativeEnabled        = 1;
    public int                      nativeOffReason;
    public int                      playDeviceId;
    public Mediaench                playEngine;
    public int                      playErrorScore;
    public int                      recDeviceId;
    public Mediaench                recEngine;
    public int                      recErrorScore;
    public String                   serverUrl            = "";
    public static int               upnpMode             = 1;
    public int                      useNativeAudio       = 1;
    public static int               volumeCheckMode      = 1;
    public String                   webLoadSetting       = "";
    public Mediaench                windowCloser;

    /**
     * Native audio is wanted (usenativeaudio above 0) and no failed load of an earlier run turned it
     * off (usenativeaudioturnedoffat, which Mediaench saves); usenativeaudio 3 forces it.
     */
    public boolean canUseNative()
    {
        return useNativeAudio > 2 || useNativeAudio > 0 && loadSetting("usenativeaudioturnedoffat", 0) == 0;
    }

    /** The first of the media ports, which UPnP maps with the three after it (RTP ports go in steps of 2). */
    public int getLocalPort()
    {
        return mediaRtpPort;
    }

    /** The library may keep the system's communication device; allowcommdevice=0 makes it turn it off. */
    public boolean isCommDeviceAllowed()
    {
        return allowCommDevice > 0;
    }

    /** The file extension of a native library here, as the JVM's loader names it: so, dll, dylib (jnilib on old Macs). */
    public String libExtension()
    {
        String name = System.mapLibraryName("x");
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** UPnP gave the router's external address (externalIp holds it unless it is one of this machine's). */
    public void onExternalIp(String ip)
    {
        log(3, "EVENT,upnp external address " + ip);
    }

    // ---- Tunnel

    public TunnelConnection         tunnel;
    public TunnelSender             tunnelSender;
    /** The key the client xors what it sends with (transports 4 and 5); its first packet tells the server. */
    public int                      frameKey           = 1 + random.nextInt(127);
    /** 1: what the client sends in transports 4 and 5 follows its first packet, xored with frameKey; 0: plain. */
    public static int               xorEnabled         = 1;
    /** A packet with three markers carries its key less this seed (7 when it is 1 or less). */
    public static int               tlsSeed;
    /** The 6-byte marker: '.' or markerStart, a byte b, then b xor markerXor2..5 (each a byte, -128..127). */
    public int                      markerStart = -45;
    public int                      markerXor2  = 90;
    public int                      markerXor3  = -91;
    public int                      markerXor4  = 60;
    public int                      markerXor5  = -61;
    /** The largest tunnel frame the sender merges items into while the tunnel is up. */
    public int                      maxFrame           = 2176;
    /** The sender holds small audio batches back for more only from this status (getStatus). */
    public int                      minStatus          = 2;
    /** Above 0: every audio frame of the sender goes out twice. */
    public int                      doubleSendMode;
    /** Above 0: no random repeats of audio frames. */
    public int                      sendLimit;
    /** The sender waits for items in 60 ms steps instead of 2 s. */
    public boolean                  slowWait;
    public long                     lastWarnTime;
    public static long              totalSent;

    /** Transports 4 and 5: the tunnel over the session's connection and its one TunnelSender (again after a stop). */
    public void startTunnel()
    {
        if ((transportMode == 4 || transportMode == 5) && (tunnelSender == null || tunnelSender.stopping))
        {
            tunnel = new TunnelConnection(this);
            tunnelSender = new TunnelSender(this);
            tunnelSender.start();
        }
    }

    /** Stops the TunnelSender: it sends what is still queued, then its thread ends (waits up to 5 s). */
    public void stopTunnel()
    {
        TunnelSender sender = tunnelSender;
        if (sender != null)
        {
            sender.signalStop();
            try
            {
                sender.join(5000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** SIP text as the tunnel carries it: the text, then the separator "Da6A". */
    public static byte[] encodeRaw(String text)
    {
        return toBytes(text + "Da6A");
    }

    static int seed()
    {
        return tlsSeed <= 1 ? 7 : tlsSeed;
    }

    /** Writes a marker at buffer[at] (its start byte '.' when dot, else markerStart); the index after it. */
    public int putMarker(byte[] buffer, int at, boolean dot)
    {
        int b = random.nextInt(256);
        buffer[at] = (byte) (dot ? 46 : markerStart);
        buffer[at + 1] = (byte) b;
        buffer[at + 2] = (byte) (b ^ markerXor2);
        buffer[at + 3] = (byte) (b ^ markerXor3);
        buffer[at + 4] = (byte) (b ^ markerXor4);
        buffer[at + 5] = (byte) (b ^ markerXor5);
        return at + 6;
    }

    public boolean isMarker(byte[] b, int i)
    {
        return (b[i] == 46 || b[i] == markerStart) && b[i + 2] == (b[i + 1] ^ markerXor2) && b[i + 3] == (b[i + 1] ^ markerXor3)
               && b[i + 4] == (b[i + 1] ^ markerXor4) && b[i + 5] == (b[i + 1] ^ markerXor5);
    }

    /** The markers in buffer[0, length), each counted once. */
    public int countMarkers(byte[] buffer, int length)
    {
        int count = 0;
        for (int i = 0; i + 6 <= length; i++)
        {
            if (isMarker(buffer, i))
            {
                count++;
                i += 5;
            }
        }
        return count;
    }

    /**
     * The first packet of a tunnel connection, also the answer to the other side's: the key byte, then
     * three markers, each starting with '.' when its flag is set, else with markerStart. With three markers
     * the key byte is the key less the seed, which the receiver adds back. Returns its length, 19.
     */
    public int framePacket(byte[] buffer, int key, boolean dot1, boolean dot2, boolean dot3)
    {
        buffer[0] = (byte) (key - seed());
        putMarker(buffer, 1, dot1);
        putMarker(buffer, 7, dot2);
        return putMarker(buffer, 13, dot3);
    }

    /** The tunnel's connection is up. */
    public boolean isTunnelUp()
    {
        return tunnel != null && tunnel.isReady();
    }

    /** The tunnel's connection is being made: its thread runs, but it is not up. */
    public boolean isTunnelBusy()
    {
        TlsConnectionThread conn = session != null ? session.conn : null;
        return tunnel != null && conn != null && conn.isAlive() && !conn.stopped && !conn.isReady();
    }

    /** 2 while the tunnel is up, 1 while it is being made, 0 when it is down. */
    public int getStatus()
    {
        return isTunnelBusy() ? 1 : isTunnelUp() ? 2 : 0;
    }

    /** The sender saw the tunnel up: state 0 (frames up to maxFrame, probes of any size). */
    public void enterStateOne(String reason)
    {
        tunnelState(0, reason);
    }

    /** The sender saw the tunnel being made: state 3 (frames up to its base size, small probes). */
    public void enterStateTwo(String reason)
    {
        tunnelState(3, reason);
    }

    /** The sender saw the tunnel down: state 6 (no repeats either). */
    public void enterStateThree(String reason)
    {
        tunnelState(6, reason);
    }

    void tunnelState(int state, String reason)
    {
        tunnel.state = state;
        log(4, "EVENT,tunnel state " + state + " (" + reason + ")");
    }

    /** The sender holds a small batch this long for more items to join it. */
    public void pauseCaching(long ms)
    {
        sleepMillis(ms);
    }
}
