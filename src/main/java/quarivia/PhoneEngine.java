package quarivia;

import java.io.BufferedReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Locale;
import java.util.Random;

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

    public static void main(String[] args)
    {
        PhoneEngine engine = getInstance();
    }


    // ---- A: Foundation

    public String addSeparator(String a0) { return null; }
    public String addressHost(InetSocketAddress a0) { return null; }
    public int appendBuffer(byte[] a0, int a1, byte[] a2, int a3) { return 0; }
    public void beginStep(String a0) {  }
    public static String boolToStr(boolean a0) { return null; }
    public static String bytesToString(byte[] a0, int a1, int a2) { return null; }
    public String changeExtension(String a0, String a1) { return null; }
    public void commonInit2() {  }
    public String configValue(int a0) { return null; }
    public boolean copyFile(String a0, String a1) { return false; }
    public static long currentTimeMs() { return 0; }
    public String cutAtSeparator(String a0, String a1, boolean a2) { return null; }
    public static String dateString() { return null; }
    public static String dateTimeString() { return null; }
    public String decodeBytes(byte[] a0, int a1, int a2) { return null; }
    public void deleteFile(String a0) {  }
    public static String describe(int a0) { return null; }
    public void destroyProcess(Process a0, boolean a1) {  }
    public void endStep(String a0) {  }
    public String escapeParam(String a0) { return null; }
    public static void fatal(String a0) {  }
    public static void fatalLog(String a0) {  }
    public boolean fileExists(String a0) { return false; }
    public boolean fileExists(String a0, int a1) { return false; }
    public String fileNameOf(String a0) { return null; }
    public long fileSize(String a0) { return 0; }
    public String firstToken(String a0, String a1, boolean a2) { return null; }
    public static String flag(boolean a0) { return null; }
    public static String flagText(boolean a0) { return null; }
    public String formatAddress(String a0, int a1) { return null; }
    public static String formatCount(int a0) { return null; }
    public static String formatMillis(long a0) { return null; }
    public String formatServerAddress(String a0) { return null; }
    public static String formatTime(long a0) { return null; }
    public static String fromBytes(byte[] a0, int a1, int a2) { return null; }
    public String getAppDir() { return null; }
    public String getCodeBase() { return null; }
    public boolean hasWork() { return false; }
    public String hostFromUri(String a0) { return null; }
    public String hostPort(String a0, int a1) { return null; }
    public static String intToStr(int a0) { return null; }
    public static String intToString(int a0) { return null; }
    public static String intToText(int a0) { return null; }
    public static boolean is32Bit() { return false; }
    public boolean isEnabled(String a0) { return false; }
    public static boolean isLinux() { return false; }
    public boolean isMac() { return false; }
    public boolean isProcessAlive(Process a0) { return false; }
    public boolean isStaleFile(String a0) { return false; }
    public boolean isTimed() { return false; }
    public static boolean isWindows() { return false; }
    public void killByName(String a0) {  }
    public int loadSetting(String a0, int a1) { return 0; }
    public void log(int a0, String a1) {  }
    public void logError(int a0, String a1, Throwable a2) {  }
    public void logException(int a0, String a1, Throwable a2) {  }
    public static void logFatal(String a0) {  }
    public void logWarning(int a0, String a1, Throwable a2) {  }
    public void logWithError(int a0, String a1, Throwable a2) {  }
    public static String longToStr(int a0) { return null; }
    public static String longToStr(long a0) { return null; }
    public static String longToString(long a0) { return null; }
    public void markRunning(String a0) {  }
    public void markStart(String a0) {  }
    public void markStep(String a0) {  }
    public static long now() { return 0; }
    public static long nowMillis() { return 0; }
    public static String numToStr(int a0) { return null; }
    public void onTaskStart(String a0) {  }
    public static int parseIntDef(String a0, int a1) { return 0; }
    public static int parseIntOr(String a0, int a1) { return 0; }
    public int portFromUri(String a0, int a1) { return 0; }
    public int randomInt(int a0, int a1) { return 0; }
    public String readFile(String a0, boolean a1) { return null; }
    public void registerMediaTask(String a0) {  }
    public void registerTask(String a0) {  }
    public void registerThread(String a0) {  }
    public void registerWorkerTask(String a0) {  }
    public String removeFirstToken(String a0, String a1, boolean a2) { return null; }
    public String replaceAllStr(String a0, String a1, String a2, boolean a3) { return null; }
    public String replaceBetween(String a0, String a1, String a2, String a3) { return null; }
    public String replaceInPath(String a0, String a1, String a2, boolean a3) { return null; }
    public String replaceStr(String a0, String a1, String a2) { return null; }
    public String replaceText(String a0, String a1, String a2) { return null; }
    public String replaceText(String a0, String a1, String a2, boolean a3) { return null; }
    public void saveSetting(String a0, int a1) {  }
    public void sendNotification(String a0, int a1) {  }
    public static boolean setSystemProperty(String a0, String a1) { return false; }
    public void setThreadName(String a0) {  }
    public String shortFileName(String a0) { return null; }
    public void showStatus(String a0) {  }
    public static void sleepMillis(int a0) {  }
    public static void sleepMillis(long a0) {  }
    public String[] splitCommandLine(String a0) { return null; }
    public static String str(byte a0) { return null; }
    public static String str(int a0) { return null; }
    public static byte[] stringToBytes(String a0) { return null; }
    public static String sysProperty(String a0) { return null; }
    public void threadStart(String a0) {  }
    public static String timeString() { return null; }
    public static byte[] toBytes(String a0) { return null; }
    public void trace(String a0) {  }
    public String unbracket(String a0, String a1, String a2) { return null; }
    public void waitForFile(String a0, long a1) {  }
    public void writeBinaryFile(byte[] a0, int a1, String a2) {  }
    public void writeFile(String a0, String a1) {  }
    public void writeTextFile(String a0, String a1, boolean a2) {  }
    public String appDir;
    public static boolean appExiting;
    public String buildInfo;
    public static int buildLevel;
    public boolean closing;
    public PhoneConfig config;
    public String dataDir;
    public int debugLevel;
    public String el;
    public int eventLogLevel;
    public boolean exiting;
    public String fileSeparator;
    public AsyncTask fileTask;
    public Process keptProcess;
    public static Locale locale;
    public StringBuffer logBuffer;
    public int logLevel;
    public static int logLines;
    public Quarivia logUi;
    public static int osVersion;
    public String pendingFiles;
    public int platformType;
    public String productName;
    public String productVersion;
    public Random random;
    public PhoneConfig settings;
    public boolean softExiting;
    public int startupLogLevel;
    public boolean stopping;
    public String tempDir;
    public int traceLevel;
    public String versionInfo;

    // ---- B: Network services, licence and startup

    public int addressTypePreference(String a0) { return 0; }
    public String apiRequest(String a0) { return null; }
    public String cachedAddress(String a0, boolean a1) { return null; }
    public boolean canShowDialogs() { return false; }
    public void checkGeo(boolean a0) {  }
    public void checkLicense(String a0) {  }
    public URL createUrl(String a0) { return null; }
    public String decrypt(String a0) { return null; }
    public void displayLccError() {  }
    public String dnsLookupA(String a0, boolean a1, int a2) { return null; }
    public String dnsLookupG(String a0, int a1, int a2, boolean a3) { return null; }
    public String dnsLookupResolver(String a0, boolean a1, int a2) { return null; }
    public String dnsLookupSrv(String a0, boolean a1, int a2) { return null; }
    public static String encodeTime(long a0) { return null; }
    public boolean hasNetwork() { return false; }
    public String httpRequest(String a0, String a1) { return null; }
    public void initHttps() {  }
    public boolean isBusy() { return false; }
    public boolean isDomainName(String a0) { return false; }
    public boolean isEmptyHost(String a0) { return false; }
    public boolean isKnownIp(String a0) { return false; }
    public boolean isLanIp(String a0) { return false; }
    public boolean isLocalHost(String a0) { return false; }
    public boolean isLoopbackIp(String a0) { return false; }
    public boolean isPrivateNet() { return false; }
    public boolean isServerHost(String a0) { return false; }
    public boolean isValidAddress(String a0) { return false; }
    public boolean isValidIp(String a0) { return false; }
    public void licenseKeyInput(String a0) {  }
    public String localIpFromGoogle() { return null; }
    public boolean looksLikeDomain(String a0) { return false; }
    public int networkType() { return 0; }
    public void onServerAddressChange() {  }
    public void prepareHttps() {  }
    public String resolveHost(String a0, int a1) { return null; }
    public void updateServerAddress(String a0, String a1, boolean a2) {  }
    public void updateStatus(int a0, boolean a1) {  }
    public int aLookupDone;
    public int aLookups;
    public boolean allowBackgroundChecks;
    public boolean contactCheckEnabled;
    public String contactList;
    public static int demoLevel;
    public int dnsResolverMode;
    public String existingContacts;
    public String lastAHost;
    public String lastAResult;
    public long lastRestartTime;
    public String lastSrvHost;
    public String lastSrvResult;
    public long lastUserActivity;
    public String licenseExpired;
    public static String licenseKey;
    public static String licenseKeyName;
    public static String licenseName;
    public String licenseOwner;
    public int licenseResult;
    public String licenseStatus;
    public int licenseUiEnabled;
    public String localIp;
    public int localIpLookups;
    public String missingContacts;
    public String pendingGLookups;
    public String pendingLookups;
    public static int portKnockA;
    public static int portKnockB;
    public static int portKnockInfo;
    public PortKnocker portKnocker;
    public String resolvedHosts;
    public int restartCount;
    public int restartReason;
    public String serverAddress;
    public static boolean serverAddressChanged;
    public String serviceDomain;
    public int srvLookupDone;
    public int srvLookups;
    public boolean startupDone;

    // ---- C: SIP over TLS, proxy and the API object

    public String basicAuth(String a0, String a1, String a2) { return null; }
    public int bufferSize(boolean a0, int a1, int a2) { return 0; }
    public boolean canPromptAuth() { return false; }
    public void clearState() {  }
    public String defaultHost(int a0) { return null; }
    public String digestAuth(String a0, String a1, String a2, String a3, String a4) { return null; }
    public void downloadTlsCert(boolean a0) {  }
    public boolean inCall() { return false; }
    public void installTrustedCert() {  }
    public boolean isBehindProxy() { return false; }
    public boolean isHttpCapable() { return false; }
    public boolean isKnownHost(String a0) { return false; }
    public String lookupProxy(String a0, String a1) { return null; }
    public void markFailed(String a0) {  }
    public int proxyPortOf(int a0, String a1) { return 0; }
    public String resolveNewIp(String a0) { return null; }
    public int routeId(String a0, int a1) { return 0; }
    public int activeCallCount;
    public int allowMultiple;
    public boolean autoReconnect;
    public int blockNetwork;
    public String clientCertPassword;
    public String clientCertPath;
    public boolean connectBlocked;
    public String defaultTlsProtocol;
    public int failureState;
    public long firstConnectTime;
    public int forcedPort;
    public static boolean fullStopRequested;
    public int initBacklog;
    public String keyStoreType;
    public long lastActivity;
    public long lastErrorTime;
    public long lastHostCheck;
    public long lastProxyCheck;
    public long lastStackRestart;
    public boolean lowDelayOk;
    public String manualProxy;
    public static boolean networkBlocked;
    public int networkState;
    public boolean noFastRetry;
    public String proxyAuthHeader;
    public int proxyAuthLevel;
    public String proxyHint;
    public String proxyPassword;
    public int proxyPortHint;
    public String proxyUser;
    public Quarivia quarivia;
    public boolean quietErrors;
    public int reconnectCount;
    public int reconnectState;
    public boolean registered;
    public boolean registering;
    public int registrationState;
    public boolean resetPending;
    public PhoneSession session;
    public PhoneSession sipCore;
    public static int stopMode;
    public boolean strictRoute;
    public Proxy systemProxy;
    public int tcpNoDelay;
    public int tlsLevel;
    public int trafficClass;
    public int transportMode;
    public SSLContext trustedContext;
    public boolean useProxy;

    // ---- E: Media, audio, ringtone, recording and upload

    public int getAudioConfig() { return 0; }
    public int getMixerInfo() { return 0; }
    public String refreshMixers() { return null; }
    public String defaultUploadUrl;
    public int httpUploadMode;
    public int keepFilesSetting;
    public String lastRecordedFile;
    public long lastUploadTime;
    public int mediaRtpPort;
    public String pendingUploads;
    public boolean ringDisabled;
    public Object stoppingClip;
    public String tlsVersionSetting;
    public static int uploadCounter;
    public int uploadRetry;
    public String uploadUrl;

    // ---- F: Video through ffmpeg and ffplay

    public String appTitle() { return null; }
    public String codecName(int a0) { return null; }
    public int codecType(String a0) { return 0; }
    public void createSdp(Object a0, int a1, String a2, String a3) {  }
    public String ffBinaryPath(boolean a0, boolean a1) { return null; }
    public String fmtpParams(MediaStarter a0, int a1) { return null; }
    public String getVideoDeviceList(int a0, boolean a1) { return null; }
    public static boolean isDesktopVideo() { return false; }
    public void listVideoDevices() {  }
    public int maxBitrate(MediaStarter a0, int a1) { return 0; }
    public int maxFps(MediaStarter a0, int a1) { return 0; }
    public String packetizationMode(MediaStarter a0, int a1) { return null; }
    public boolean parseProfileLevelId(String a0) { return false; }
    public int payloadType(String a0) { return 0; }
    public String playTypeName(int a0) { return null; }
    public void precheckVideoDevices(int a0) {  }
    public String profileLevelId(MediaStarter a0, int a1, boolean a2) { return null; }
    public int videoQuality(MediaStarter a0, int a1) { return 0; }
    public int autoPlaceWindows;
    public String cameraCmd;
    public int configVideoPort;
    public Object ffmpegCheckLock;
    public boolean ffmpegKillTree;
    public static boolean ffmpegPrechecked;
    public Process ffmpegProcess;
    public boolean ffmpegQuitSent;
    public int ffmpegState;
    public BufferedReader ffmpegStderr;
    public BufferedReader ffmpegStdout;
    public boolean ffplayKillTree;
    public int gopSize;
    public String h264LevelOverride;
    public int h264ProfileMode;
    public String h264ProfileOverride;
    public String ip;
    public int lastPlayType;
    public int localVideoPort;
    public String parsedExtra;
    public String parsedLevel;
    public String parsedPixelFormat;
    public String parsedProfile;
    public String pixelFormatOverride;
    public String previewCmd;
    public int previewHeight;
    public int previewLeft;
    public int previewOnTop;
    public int previewPort;
    public Process previewProcess;
    public boolean previewQuitSent;
    public boolean previewRunning;
    public int previewState;
    public BufferedReader previewStderr;
    public BufferedReader previewStdout;
    public String previewTitle;
    public String previewTitleSetting;
    public int previewTop;
    public int previewWidth;
    public Object previewWindow;
    public String receiveCodec;
    public int recordMode;
    public MediaStarter recordingEndpoint;
    public String remoteCmd;
    public int remoteHeight;
    public int remoteLeft;
    public int remoteOnTop;
    public String remotePeer;
    public boolean remoteQuitSent;
    public String remoteSdpFile;
    public BufferedReader remoteStderr;
    public BufferedReader remoteStdout;
    public String remoteTitle;
    public String remoteTitleSetting;
    public int remoteTop;
    public int remoteVideoPort;
    public Process remoteVideoProcess;
    public boolean remoteVideoRunning;
    public int remoteVideoState;
    public int remoteWidth;
    public String screenCmd;
    public String sendCodec;
    public String streamPreviewCmd;
    public Process streamPreviewProcess;
    public boolean streamPreviewQuitSent;
    public boolean streamPreviewRunning;
    public int streamPreviewState;
    public BufferedReader streamPreviewStderr;
    public BufferedReader streamPreviewStdout;
    public String streamPreviewTitle;
    public String streamPreviewTitleSetting;
    public int testPlay;
    public int testVideo;
    public String tx;
    public String videoDevice;
    public AsyncTask videoDeviceTask;
    public int videoDirect;
    public MediaStarter videoEndpoint;
    public int videoHandling;
    public int videoHeight;
    public static int videoPrecheckMode;
    public boolean videoSending;
    public String videoTargetIp;
    public int videoTargetPort;
    public int videoWidth;
    public int wasVideoCall;
    public int windowBorder;

    // ---- G: Native media library

    public boolean canUseNative() { return false; }
    public int getLocalPort() { return 0; }
    public boolean isCommDeviceAllowed() { return false; }
    public String libExtension() { return null; }
    public void onExternalIp(String a0) {  }
    public int allowServerFallback;
    public String externalIp;
    public int libBuild;
    public String libExtensionOverride;
    public static int nativeEnabled;
    public int nativeOffReason;
    public int playDeviceId;
    public Mediaench playEngine;
    public int playErrorScore;
    public int recDeviceId;
    public Mediaench recEngine;
    public int recErrorScore;
    public String serverUrl;
    public static int upnpMode;
    public int useNativeAudio;
    public static int volumeCheckMode;
    public String webLoadSetting;
    public Mediaench windowCloser;

    // ---- H: Tunnel

    public int countMarkers(byte[] a0, int a1) { return 0; }
    public static byte[] encodeRaw(String a0) { return null; }
    public void enterStateOne(String a0) {  }
    public void enterStateThree(String a0) {  }
    public void enterStateTwo(String a0) {  }
    public int framePacket(byte[] a0, int a1, boolean a2, boolean a3, boolean a4) { return 0; }
    public int getStatus() { return 0; }
    public boolean isTunnelBusy() { return false; }
    public boolean isTunnelUp() { return false; }
    public void pauseCaching(long a0) {  }
    public int doubleSendMode;
    public int frameKey;
    public long lastWarnTime;
    public int markerStart;
    public int markerXor2;
    public int markerXor3;
    public int markerXor4;
    public int markerXor5;
    public int maxFrame;
    public int minStatus;
    public int sendLimit;
    public boolean slowWait;
    public static int tlsSeed;
    public static long totalSent;
    public TunnelConnection tunnel;
    public static int xorEnabled;
}
