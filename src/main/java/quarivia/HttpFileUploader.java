/*
 * Uploads a local file to an HTTP or HTTPS server as a multipart form body, on a thread of its
 * own. Each constructor stores the file and target settings and stamps the engine's last upload
 * time. When retries are enabled, a constructor also appends a "name,path," entry to the engine's
 * pendingUploads list. run then expands placeholder tokens in the URL and the file name, opens the
 * connection with up to two fallbacks (another TLS version, then a simplified path), streams the
 * file and judges the reply code. Depending on the outcome, keepMode and the engine's uploadRetry,
 * it then removes the pending entry, adds it again for a later retry, or deletes the local file.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Extends Thread, so callers start an upload with start() and run() does all the network and file
 * work off the caller's thread; each instance carries one file's settings.
 */
public class HttpFileUploader extends Thread {
    /**
     * The engine supplies configuration, logging, notifications and the shared pendingUploads list
     * that this class reads and rewrites.
     */
    PhoneEngine phone = null;
    String filePath = "";
    String fileName = "";
    /**
     * Only the value 2 lets run delete the local file afterwards; the third and fourth
     * constructors never set it, so they keep the value 3 and their files are never deleted.
     */
    int keepMode = 3;
    /**
     * When true and url is empty, run falls back to phone.uploadUrl and then
     * phone.defaultUploadUrl; it is also required for deleting the local file after the upload.
     */
    boolean useDefaults = false;
    /**
     * Set only by the first constructor; a repeat upload is not appended to pendingUploads,
     * neither at construction nor again after a failed run.
     */
    boolean isRepeat = false;
    /**
     * Set only by the third constructor; it may contain placeholder tokens such as FILENAME or
     * DATE that run expands before connecting.
     */
    String url = "";
    String callId = "";
    String userName = "";
    String callerId = "";
    String calledId = "";
    /**
     * Static, so shared by every uploader thread: it holds the TLS version of the last successful
     * upload, and once it is set run tries it first and skips the TLS-switch retry stage.
     */
    static String savedTlsVersion = "";
    /**
     * Static value written to the https.protocols system property; it keeps its value between
     * runs, so a later upload starts from whatever the previous one left.
     */
    static String tlsVersion = "";

    /**
     * Takes its target from the engine's upload URL settings (useDefaults) and records whether
     * this is a retry of an earlier pending upload, so a retry does not append a second entry for
     * the same file.
     */
    public HttpFileUploader(String sFilePath, String sFileName, PhoneEngine phoneEngine, int keepFilesMode, boolean isRepeatUpload) {
        try {
            phone = phoneEngine;
            setName("HTTPUp");
            useDefaults = true;
            isRepeat = isRepeatUpload;
            filePath = sFilePath;
            fileName = sFileName;
            keepMode = keepFilesMode;
            phone.lastUploadTime = PhoneEngine.now();
            // Entries are appended as name, path and a trailing comma; for example, name rec.wav
            // and path /r/rec.wav add "rec.wav,/r/rec.wav,". run rebuilds the same string as
            // storedEntry to find the entry again.
            if (phone.uploadRetry > 0 && !isRepeat) {
                phone.pendingUploads = phone.pendingUploads + fileName + "," + filePath + ",";
                // asynccfgsave is stamped with the current time after each change to
                // pendingUploads.
                phone.settings.asynccfgsave = PhoneEngine.now();
            }
        } catch (Throwable e) {
            phone.logError(2, "HTTPFileUpload ctor", e);
        }
    }

    /**
     * Adds call data that run uses for the CALLID, USER, CALLER and CALLED tokens and for the X-
     * request headers; isRepeat stays false here, so the file is always appended when retries are
     * enabled.
     */
    public HttpFileUploader(String sFilePath, String sFileName, PhoneEngine phoneEngine, int keepFilesMode, String sCallId, String sUserName, String sCallerId, String sCalledId) {
        try {
            phone = phoneEngine;
            setName("HTTPU4p");
            useDefaults = true;
            filePath = sFilePath;
            fileName = sFileName;
            keepMode = keepFilesMode;
            callId = sCallId;
            userName = sUserName;
            callerId = sCallerId;
            calledId = sCalledId;
            phone.lastUploadTime = PhoneEngine.now();
            if (phone.uploadRetry > 0 && !isRepeat) {
                phone.pendingUploads = phone.pendingUploads + fileName + "," + filePath + ",";
                phone.settings.asynccfgsave = PhoneEngine.now();
            }
        } catch (Throwable e) {
            phone.logError(2, "HTTPFileUpload ctor", e);
        }
    }

    /**
     * Uploads to an explicit URL; with useDefaults false there is no fallback to the engine's
     * upload URLs and no local file deletion afterwards.
     */
    public HttpFileUploader(String sUrl, String sFilePath, String sFileName, PhoneEngine phoneEngine) {
        try {
            phone = phoneEngine;
            setName("HTTPUp2");
            useDefaults = false;
            url = sUrl;
            filePath = sFilePath;
            fileName = sFileName;
            phone.lastUploadTime = PhoneEngine.now();
            if (phone.uploadRetry > 0 && !isRepeat) {
                phone.pendingUploads = phone.pendingUploads + fileName + "," + filePath + ",";
                phone.settings.asynccfgsave = PhoneEngine.now();
            }
        } catch (Throwable e) {
            phone.logError(2, "HTTPUpload ctor2", e);
        }
    }

    /**
     * Takes the engine from PhoneEngine.getInstance instead of a parameter; url stays empty and
     * useDefaults false.
     */
    public HttpFileUploader(String sFilePath, String sFileName) {
        try {
            phone = PhoneEngine.getInstance();
            setName("HTTPUp2");
            useDefaults = false;
            filePath = sFilePath;
            fileName = sFileName;
            phone.lastUploadTime = PhoneEngine.now();
            if (phone.uploadRetry > 0 && !isRepeat) {
                phone.pendingUploads = phone.pendingUploads + fileName + "," + filePath + ",";
                phone.settings.asynccfgsave = PhoneEngine.now();
            }
        } catch (Throwable e2) {
            // The engine may be missing here, so logging is attempted only when one was obtained.
            if (phone != null) {
                phone.logError(2, "HTTPUpload ctor3", e2);
            }
        }
    }

    @Override
    public void run() {
        // curStep records how far the upload got and is printed in every error log, so a failure
        // can be placed within the steps below.
        int curStep = 0;
        try {
            boolean fileUploadOk = false;
            // the entry a constructor put in pendingUploads, before the names are filled in below
            String storedEntry = fileName + "," + filePath + ",";
            try {
                phone.threadStart("HTTPFileUpload");
                // An empty path makes the file name serve as the path; if both are empty the
                // thread returns at once.
                if (filePath.length() < 1) {
                    filePath = fileName;
                }
                if (filePath.length() < 1) {
                    // This return leaves run before the pending-list and deletion step at the end,
                    // so nothing is queued or removed for an upload without a file.
                    return;
                }
                phone.trace("http9");
                // Order of preference: the version that last succeeded, then the engine's
                // configured version, then TLSv1.2 only if the static field is still empty from
                // earlier runs.
                if (savedTlsVersion.length() > 0) {
                    tlsVersion = savedTlsVersion;
                } else if (phone.tlsVersionSetting.length() > 0) {
                    tlsVersion = phone.tlsVersionSetting;
                } else if (tlsVersion.length() < 1) {
                    tlsVersion = "TLSv1.2";
                }
                // https.protocols is a JVM-wide property read by the JDK's HTTPS client, so this
                // setting also affects other HTTPS traffic in the process.
                PhoneEngine.setSystemProperty("https.protocols", tlsVersion);
                URLConnection httpConn = null;
                OutputStream request = null;
                PrintWriter writer = null;
                BufferedInputStream bufferedInput = null;
                String charset = "UTF-8";
                String param = "filename";
                // The multipart boundary is the current time in milliseconds written in hex; for
                // example, 4096 ms would give "1000".
                String boundary = Long.toHexString(System.currentTimeMillis());
                String CRLF = "\r\n";
                curStep = 2;
                int replyCode = 200;
                String serverUrlString = "";
                try {
                    curStep = 3;
                    serverUrlString = url;
                    // URL choice: the explicit url, else phone.uploadUrl, else
                    // phone.defaultUploadUrl; the two fallbacks apply only when useDefaults is
                    // true.
                    if (serverUrlString.length() < 1 && useDefaults) {
                        serverUrlString = phone.uploadUrl;
                    }
                    if (serverUrlString.length() < 1 && useDefaults) {
                        serverUrlString = phone.defaultUploadUrl;
                    }
                    // A given name is reduced through fileNameOf; an empty one is derived from the
                    // path, and if that still yields nothing, shortFileName of the path is used.
                    if (fileName.length() < 1) {
                        fileName = phone.fileNameOf(filePath);
                    } else {
                        fileName = phone.fileNameOf(fileName);
                    }
                    if (fileName.length() < 1) {
                        fileName = phone.shortFileName(filePath);
                    }
                    curStep = 4;
                    // FILENAME is looked for first and THEFILE only if it is absent; only the
                    // first occurrence is replaced, by substring.
                    int fnpos = serverUrlString.indexOf("FILENAME");
                    int fnlen = "FILENAME".length();
                    if (fnpos < 0) {
                        fnpos = serverUrlString.indexOf("THEFILE");
                        fnlen = "THEFILE".length();
                    }
                    if (fnpos >= 0) {
                        curStep = 5;
                        serverUrlString = serverUrlString.substring(0, fnpos) + fileName + serverUrlString.substring(fnpos + fnlen);
                    }
                    // DATETIME and DATE_TIME are replaced before DATE and TIME; otherwise DATE
                    // would consume part of DATETIME and leave "TIME" for the time string.
                    if (serverUrlString.indexOf("DATETIME") >= 0) {
                        serverUrlString = phone.replaceText(serverUrlString, "DATETIME", PhoneEngine.dateTimeString());
                    }
                    if (serverUrlString.indexOf("DATE_TIME") >= 0) {
                        serverUrlString = phone.replaceText(serverUrlString, "DATE_TIME", PhoneEngine.dateTimeString());
                    }
                    if (serverUrlString.indexOf("DATE") >= 0) {
                        serverUrlString = phone.replaceText(serverUrlString, "DATE", PhoneEngine.dateString());
                    }
                    if (serverUrlString.indexOf("TIME") >= 0) {
                        serverUrlString = phone.replaceText(serverUrlString, "TIME", PhoneEngine.timeString());
                    }
                    if (serverUrlString.indexOf("SERVER") >= 0) {
                        serverUrlString = phone.replaceText(serverUrlString, "SERVER", phone.formatServerAddress(phone.configValue(5343)));
                    }
                    if (serverUrlString.indexOf("DATE") >= 0) {
                        serverUrlString = phone.replaceText(serverUrlString, "DATE", PhoneEngine.dateTimeString());
                    }
                    // Call tokens are replaced only when the matching value is non-empty; with an
                    // empty value the token stays literally in the URL.
                    if (callId.length() > 0 && serverUrlString.indexOf("CALLID") >= 0) {
                        serverUrlString = phone.replaceText(serverUrlString, "CALLID", callId);
                    }
                    if (userName.length() > 0 && serverUrlString.indexOf("USER") >= 0) {
                        serverUrlString = phone.replaceText(serverUrlString, "USER", userName);
                    }
                    if (callerId.length() > 0 && serverUrlString.indexOf("CALLER") >= 0) {
                        serverUrlString = phone.replaceText(serverUrlString, "CALLER", callerId);
                    }
                    if (calledId.length() > 0 && serverUrlString.indexOf("CALLED") >= 0) {
                        serverUrlString = phone.replaceText(serverUrlString, "CALLED", calledId);
                    }
                    // The static counter is shared by all uploads and rises once for each run that
                    // reaches this point, whether or not the name contains COUNTER.
                    PhoneEngine.uploadCounter++;
                    // The file name gets the same token set as the URL, plus COUNTER; the result
                    // is what the X-filename header and the form part carry.
                    if (fileName.indexOf("COUNTER") >= 0) {
                        fileName = phone.replaceText(fileName, "COUNTER", PhoneEngine.intToString(PhoneEngine.uploadCounter));
                    }
                    if (fileName.indexOf("DATETIME") >= 0) {
                        fileName = phone.replaceText(fileName, "DATETIME", PhoneEngine.dateTimeString());
                    }
                    if (fileName.indexOf("DATE_TIME") >= 0) {
                        fileName = phone.replaceText(fileName, "DATE_TIME", PhoneEngine.dateTimeString());
                    }
                    if (fileName.indexOf("DATE") >= 0) {
                        fileName = phone.replaceText(fileName, "DATE", PhoneEngine.dateString());
                    }
                    if (fileName.indexOf("TIME") >= 0) {
                        fileName = phone.replaceText(fileName, "TIME", PhoneEngine.timeString());
                    }
                    if (fileName.indexOf("SERVER") >= 0) {
                        fileName = phone.replaceText(fileName, "SERVER", phone.formatServerAddress(phone.configValue(5343)));
                    }
                    if (fileName.indexOf("DATE") >= 0) {
                        fileName = phone.replaceText(fileName, "DATE", PhoneEngine.dateTimeString());
                    }
                    if (callId.length() > 0 && fileName.indexOf("CALLID") >= 0) {
                        fileName = phone.replaceText(fileName, "CALLID", callId);
                    }
                    if (userName.length() > 0 && fileName.indexOf("USER") >= 0) {
                        fileName = phone.replaceText(fileName, "USER", userName);
                    }
                    if (callerId.length() > 0 && fileName.indexOf("CALLER") >= 0) {
                        fileName = phone.replaceText(fileName, "CALLER", callerId);
                    }
                    if (calledId.length() > 0 && fileName.indexOf("CALLED") >= 0) {
                        fileName = phone.replaceText(fileName, "CALLED", calledId);
                    }
                    // Backslashes become slashes and quote characters become underscores in the
                    // URL before the first connection attempt.
                    if (serverUrlString.contains("\\")) {
                        serverUrlString = phone.replaceText(serverUrlString, "\\", "/");
                    }
                    if (serverUrlString.contains("'")) {
                        serverUrlString = phone.replaceText(serverUrlString, "'", "_");
                    }
                    if (serverUrlString.contains("\"")) {
                        serverUrlString = phone.replaceText(serverUrlString, "\"", "_");
                    }
                    phone.log(phone.eventLogLevel, "EVENT, http upload to: " + serverUrlString + " from file: " + filePath + " (" + fileName + ")");
                    curStep = 6;
                    // The https check is case sensitive at position 0, so only "https" or "HTTPS"
                    // prefixes trigger initHttps.
                    if (serverUrlString.indexOf("https") == 0 || serverUrlString.indexOf("HTTPS") == 0) {
                        phone.initHttps();
                    }
                    boolean tlsVersionSet = false;
                    // openFailed tracks the fallback stage. A trace with no saved TLS version:
                    // attempt 0 uses the URL as is; attempt 1 switches TLS and leaves openFailed
                    // at 1; attempt 2 passes stages 2 and 3, rewrites the path and ends at 4, so a
                    // further failure stops the loop.
                    int openFailed = 0;
                    curStep = 64310;
                    // At most five passes are allowed by tryCount, but openFailed reaching 4 ends
                    // retries earlier; with a saved TLS version only attempts 0 and 1 run, and
                    // attempt 1 goes straight to the path rewrite.
                    for (int tryCount = 0; tryCount <= 4; tryCount++) {
                        try {
                            curStep = 64311;
                            // The stream from a failed attempt is closed before a new connection
                            // is opened.
                            if (request != null) {
                                try {
                                    request.close();
                                } catch (Throwable e) {
                                }
                                request = null;
                            }
                            if (httpConn != null) {
                                httpConn = null;
                            }
                            curStep = 64000;
                            if (tryCount > 0) {
                                // each retry moves to the next fallback: other TLS version, simplified path
                                if (openFailed == 0) {
                                    // TLS toggle: an empty value, TLS, TLSv1.1 or TLSv1.0 becomes
                                    // TLSv1.2, and anything else, such as TLSv1.2, becomes plain
                                    // TLS.
                                    if (savedTlsVersion.length() < 1) {
                                        curStep = 64001;
                                        String oldTlsVersion = tlsVersion;
                                        if (tlsVersion.length() < 1 || tlsVersion.equalsIgnoreCase("TLS") || tlsVersion.equalsIgnoreCase("TLSv1.1") || tlsVersion.equalsIgnoreCase("TLSv1.0")) {
                                            tlsVersion = "TLSv1.2";
                                        } else {
                                            tlsVersion = "TLS";
                                        }
                                        // If the property cannot be set, this stage is counted as
                                        // used and the path rewrite stage is reached in the same
                                        // attempt.
                                        if (PhoneEngine.setSystemProperty("https.protocols", tlsVersion)) {
                                            phone.log(5, "EVENT, retry with TLS version: " + tlsVersion + " (old was: " + oldTlsVersion + ")");
                                            tlsVersionSet = true;
                                        } else {
                                            openFailed++;
                                        }
                                    } else {
                                        openFailed++;
                                    }
                                }
                                if (openFailed == 1) {
                                    openFailed++;
                                }
                                if (openFailed == 2) {
                                    curStep = 64002;
                                    // an https address is not retried over plain http: the recording and its call data stay encrypted
                                    openFailed++;
                                }
                                // The rewrite runs only if the URL holds one of the listed
                                // characters or ends in an audio extension; otherwise this attempt
                                // reuses the same URL.
                                if (openFailed == 3) {
                                    curStep = 64004;
                                    if (serverUrlString.contains("?") || serverUrlString.contains("|") || serverUrlString.contains("{") || serverUrlString.contains("}") || serverUrlString.contains("<") || serverUrlString.contains(">") || serverUrlString.contains("^") || serverUrlString.contains("'") || serverUrlString.contains("\"") || serverUrlString.contains("\\") || serverUrlString.contains("[") || serverUrlString.contains("]") || serverUrlString.endsWith(".wav") || serverUrlString.endsWith(".mp3") || serverUrlString.endsWith(".gsm") || serverUrlString.endsWith(".ogg")) {
                                        curStep = 64005;
                                        // If attempt 1 changed the TLS version, the same toggle is
                                        // applied again; for example, TLSv1.2 became TLS and now
                                        // returns to TLSv1.2, so this attempt changes only the
                                        // path.
                                        if (tlsVersionSet) {
                                            if (tlsVersion.length() < 1 || tlsVersion.equalsIgnoreCase("TLS") || tlsVersion.equalsIgnoreCase("TLSv1.1") || tlsVersion.equalsIgnoreCase("TLSv1.0")) {
                                                tlsVersion = "TLSv1.2";
                                            } else {
                                                tlsVersion = "TLS";
                                            }
                                            PhoneEngine.setSystemProperty("https.protocols", tlsVersion);
                                        }
                                        // The calls below rewrite every character named in the
                                        // condition above, so the URL for this attempt matches the
                                        // log line that follows.
                                        if (serverUrlString.contains("?")) {
                                            serverUrlString = phone.cutAtSeparator(serverUrlString, "?", true);
                                        }
                                        if (serverUrlString.contains("\\")) {
                                            serverUrlString = phone.replaceInPath(serverUrlString, "\\", "/", true);
                                        }
                                        if (serverUrlString.contains("[")) {
                                            serverUrlString = phone.replaceInPath(serverUrlString, "[", "_", true);
                                        }
                                        if (serverUrlString.contains("]")) {
                                            serverUrlString = phone.replaceInPath(serverUrlString, "]", "_", true);
                                        }
                                        if (serverUrlString.contains("|")) {
                                            serverUrlString = phone.replaceInPath(serverUrlString, "|", "_", true);
                                        }
                                        if (serverUrlString.contains("{")) {
                                            serverUrlString = phone.replaceInPath(serverUrlString, "{", "_", true);
                                        }
                                        if (serverUrlString.contains("}")) {
                                            serverUrlString = phone.replaceInPath(serverUrlString, "}", "_", true);
                                        }
                                        if (serverUrlString.contains("<")) {
                                            serverUrlString = phone.replaceInPath(serverUrlString, "<", "_", true);
                                        }
                                        if (serverUrlString.contains(">")) {
                                            serverUrlString = phone.replaceInPath(serverUrlString, ">", "_", true);
                                        }
                                        if (serverUrlString.contains("'")) {
                                            serverUrlString = phone.replaceInPath(serverUrlString, "'", "_", true);
                                        }
                                        if (serverUrlString.contains("\"")) {
                                            serverUrlString = phone.replaceInPath(serverUrlString, "\"", "_", true);
                                        }
                                        if (serverUrlString.contains("^")) {
                                            serverUrlString = phone.replaceInPath(serverUrlString, "^", "_", true);
                                        }
                                        if (serverUrlString.endsWith(".wav") || serverUrlString.endsWith(".mp3") || serverUrlString.endsWith(".gsm") || serverUrlString.endsWith(".ogg")) {
                                            int lastSlash = serverUrlString.lastIndexOf("/");
                                            if (lastSlash > 9) {
                                                serverUrlString = serverUrlString.substring(0, lastSlash);
                                            }
                                        }
                                        phone.log(5, "EVENT, retry with changed http path: " + serverUrlString);
                                    }
                                }
                                // Each retry advances openFailed by one after its stage logic,
                                // which is what finally blocks the continue in the catch below.
                                openFailed++;
                                curStep = 64006;
                            }
                            curStep = 65000;
                            httpConn = new URL(serverUrlString).openConnection();
                            curStep = 65001;
                            httpConn.setDoOutput(true);
                            curStep = 65002;
                            // Connecting may take up to 10 s and each read up to 20 s; because
                            // setDoOutput is true and no method is set, HttpURLConnection sends a
                            // POST.
                            httpConn.setConnectTimeout(10000);
                            httpConn.setAllowUserInteraction(false);
                            httpConn.setReadTimeout(20000);
                            // Call data and the resolved file name travel as X- headers; unset
                            // fields are sent as empty values.
                            httpConn.setRequestProperty("X-type", "fileupload");
                            httpConn.setRequestProperty("X-filename", fileName);
                            httpConn.setRequestProperty("X-user", userName);
                            httpConn.setRequestProperty("X-caller", callerId);
                            httpConn.setRequestProperty("X-called", calledId);
                            httpConn.setRequestProperty("X-callid", callId);
                            httpConn.setRequestProperty("X-server", phone.formatServerAddress(phone.configValue(5343)));
                            // The boundary declared here must match the "--" lines written into
                            // the body below.
                            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                            curStep = 65003;
                            // getOutputStream is where the connection is made, so network and TLS
                            // failures surface here, trigger the catch and lead to a retry;
                            // success leaves the loop.
                            request = httpConn.getOutputStream();
                            break;
                        } catch (Throwable e4) {
                            phone.logException(5, "upload error cannot open url oop: " + PhoneEngine.intToString(curStep) + " at trycount: " + PhoneEngine.intToString(tryCount) + " url: " + serverUrlString + " short: " + fileName, e4);
                            // Retries continue only while both counters allow and neither the
                            // application nor the engine is stopping; otherwise the error goes to
                            // the catch further down, which sends notification 233.
                            if (tryCount < 4 && openFailed < 4 && !PhoneEngine.appExiting && !phone.stopping) {
                                continue;
                            }
                            throw e4;
                        }
                    }
                    curStep = 6003;
                    // Auto-flush in PrintWriter applies only to println, printf and format, not to
                    // append, so the explicit flush calls are what keep the text headers ahead of
                    // the raw file bytes written to the same stream.
                    writer = new PrintWriter(new OutputStreamWriter(request, charset), true);
                    curStep = 6004;
                    // The first form part is named "param" and carries the literal text
                    // "filename".
                    writer.append("--" + boundary).append(CRLF);
                    writer.append("Content-Disposition: form-data; name=\"param\"").append(CRLF);
                    writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
                    writer.append(CRLF).append(param).append(CRLF).flush();
                    File uploadFile;
                    curStep = 6005;
                    uploadFile = new File(filePath);
                    String mimeType;
                    curStep = 6006;
                    writer.append("--" + boundary).append(CRLF);
                    // The second part, named "file", carries the resolved file name, which may
                    // differ from the name of the local file.
                    writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"").append(CRLF);
                    mimeType = "";
                    // indexOf > 0 matches the extension anywhere after the first character, so
                    // "a.wav.txt" is also sent as audio/x-wav.
                    if (fileName.indexOf(".wav") > 0) {
                        mimeType = "audio/x-wav";
                    } else if (fileName.indexOf(".mp3") > 0) {
                        mimeType = "audio/mpeg";
                    } else if (fileName.indexOf(".gsm") > 0) {
                        mimeType = "audio/x-gsm";
                    } else if (fileName.indexOf(".ogg") > 0) {
                        mimeType = "audio/ogg";
                    }
                    // Only names without a known audio extension go to the JDK's guess by name,
                    // which can return null; null or empty ends as application/octet-stream.
                    if (mimeType.length() < 1) {
                        try {
                            mimeType = URLConnection.guessContentTypeFromName(uploadFile.getName());
                        } catch (Throwable e) {
                        }
                    }
                    if (mimeType == null || mimeType.length() < 1) {
                        mimeType = "application/octet-stream";
                    }
                    writer.append("Content-Type: " + mimeType).append(CRLF);
                    writer.append("Content-Transfer-Encoding: binary").append(CRLF);
                    writer.append(CRLF).flush();
                    curStep = 6007;
                    try {
                        // httpUploadMode 3 requests chunked streaming only for files of at least
                        // 5242880 bytes (5 MiB), and mode 4 always; modes 0 and above 4 request
                        // nothing.
                        if (phone.httpUploadMode == 0 || phone.httpUploadMode >= 3) {
                            if (phone.httpUploadMode == 3 || phone.httpUploadMode == 4) {
                                boolean setChunked = true;
                                long fileSize = -2;
                                if (phone.httpUploadMode == 3) {
                                    fileSize = phone.fileSize(filePath);
                                    if (fileSize < 5242880) {
                                        setChunked = false;
                                    }
                                }
                                if (setChunked) {
                                    phone.log(5, "EVENT, http set chuned streaming " + PhoneEngine.longToString(fileSize));
                                    ((HttpURLConnection) httpConn).setChunkedStreamingMode(1048576);
                                } else {
                                    phone.log(5, "EVENT, http (warn) not set chuned streaming " + PhoneEngine.longToString(fileSize));
                                }
                            }
                        } else {
                            // Modes 1 and 2 and negative values request a fixed length, mode 2 for
                            // any size and the others only above 5 MiB. The size must be positive
                            // and below 2147483646 so that the int cast keeps it exact.
                            long fileSize = phone.fileSize(filePath);
                            if (fileSize > 0 && fileSize < 2147483646) {
                                if (phone.httpUploadMode == 2 || fileSize > 5242880) {
                                    phone.log(5, "EVENT, http set precalculated content length " + PhoneEngine.longToString(fileSize));
                                    ((HttpURLConnection) httpConn).setFixedLengthStreamingMode((int) fileSize);
                                }
                            } else {
                                phone.log(5, "EVENT, http (warn) content length was not preset " + PhoneEngine.longToString(fileSize));
                            }
                        }
                    } catch (Throwable e) {
                        phone.logException(5, "http apply httpuploadmode", e);
                    }
                    phone.waitForFile(filePath, 40000L);
                    // The file is opened only after the multipart headers have been written, so a
                    // missing file fails at this point with the connection already open.
                    bufferedInput = new BufferedInputStream(new FileInputStream(filePath));
                    curStep = 6008;
                    int filelength = 0;
                    int bytesRead = 0;
                    curStep = 11;
                    byte[] buffer = new byte[2048];
                    // Each 2048-byte chunk is written straight to the raw stream, and filelength
                    // counts the bytes sent.
                    while ((bytesRead = bufferedInput.read(buffer)) != -1) {
                        request.write(buffer, 0, bytesRead);
                        filelength += bytesRead;
                    }
                    curStep = 6009;
                    try {
                        request.flush();
                    } catch (Throwable e) {
                        phone.logException(5, "http upload flush a", e);
                    }
                    // The CRLF ends the file part, and "--boundary--" closes the multipart body.
                    writer.append(CRLF).flush();
                    writer.append("--" + boundary + "--").append(CRLF).flush();
                    curStep = 6010;
                    try {
                        writer.flush();
                    } catch (Throwable e) {
                        phone.logException(5, "http upload flush b", e);
                    }
                    try {
                        request.flush();
                    } catch (Throwable e) {
                        phone.logException(5, "http upload flush c", e);
                    }
                    try {
                        // Reading the response code completes the request; if it fails, the error
                        // is rethrown so it is reported by the notification in the catch below.
                        replyCode = ((HttpURLConnection) httpConn).getResponseCode();
                        phone.log(5, "EVENT, http response: " + PhoneEngine.intToString(replyCode));
                    } catch (Throwable e) {
                        phone.logException(4, "http upload cannot obtain response code", e);
                        throw e;
                    }
                    curStep = 6011;
                    // Reply codes below 400 or of 700 and above count as accepted; for example,
                    // 200 or 302 pass, while 404 or 500 send notification 230.
                    if (replyCode < 400 || replyCode >= 700) {
                        // Success also requires at least one byte to have been sent; an empty file
                        // ends with notification 232.
                        if (filelength > 0) {
                            fileUploadOk = true;
                            if (tlsVersion.length() > 0) {
                                // The working TLS version becomes the first choice for later
                                // uploads from every thread.
                                savedTlsVersion = tlsVersion;
                            }
                            if (phone.uploadRetry > 0 && phone.pendingUploads.length() > 0) {
                                // The stored entry is removed first, then any remaining "path,"
                                // and "name," pieces, so an entry is found again even when the
                                // list holds the names from before or after expansion.
                                phone.pendingUploads = phone.pendingUploads.replace(storedEntry, "");
                                phone.pendingUploads = phone.pendingUploads.replace(filePath + ",", "");
                                phone.pendingUploads = phone.pendingUploads.replace(fileName + ",", "");
                                phone.pendingUploads = phone.pendingUploads.replace(filePath + ",", "");
                                phone.pendingUploads = phone.pendingUploads.replace(fileName + ",", "");
                                phone.settings.asynccfgsave = PhoneEngine.now();
                            }
                            // Notifications start with VREC,-1,3 on success and VREC,-1,4 on every
                            // failure; the trailing number identifies which branch sent it.
                            phone.sendNotification("VREC,-1,3,3," + serverUrlString + ",uploaded " + PhoneEngine.intToString(filelength) + " bytes,AUTO", 231);
                            phone.log(phone.eventLogLevel, "EVENT, http upload finished successfully " + PhoneEngine.intToString(filelength) + " bytes for http upload to: " + serverUrlString + " from file: " + filePath + " (" + fileName + ")");
                        } else {
                            phone.sendNotification("VREC,-1,4,3," + serverUrlString + ",no upload data,AUTO", 232);
                            phone.log(phone.eventLogLevel, "WARNING, http no data uploaded " + PhoneEngine.intToString(filelength) + " bytes for http upload to: " + serverUrlString + " from file: " + filePath + " (" + fileName + ") to " + serverUrlString);
                        }
                    } else {
                        phone.sendNotification("VREC,-1,4,3," + serverUrlString + ",server response code " + PhoneEngine.intToString(replyCode) + ",AUTO", 230);
                        phone.log(phone.eventLogLevel, "WARNING, http upload server response code is " + PhoneEngine.intToString(replyCode) + " with data uploaded " + PhoneEngine.intToString(filelength) + " bytes for http upload to: " + serverUrlString + " from file: " + filePath + " (" + fileName + ")");
                    }
                } catch (Throwable e2) {
                    // Errors from URL building, connecting, writing or the response end here; the
                    // notification names the url field as given, not the expanded address.
                    if (e2 != null) {
                        phone.sendNotification("VREC,-1,4,3," + phone.escapeParam(url) + "," + phone.escapeParam("upload error7 " + e2.getMessage()) + ",AUTO", 233);
                    } else {
                        phone.sendNotification("VREC,-1,4,3," + phone.escapeParam(url) + ",upload error6,AUTO", 234);
                    }
                    phone.logError(2, "http upload error1 to " + serverUrlString + " (" + fileName + " " + PhoneEngine.intToString(curStep) + ")", e2);
                }
                try {
                    // Each stream is closed on its own, so a failing close does not stop the
                    // others.
                    if (bufferedInput != null) {
                        try {
                            bufferedInput.close();
                        } catch (Throwable e) {
                        }
                    }
                    if (request != null) {
                        try {
                            request.close();
                        } catch (Throwable e) {
                        }
                    }
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Throwable e) {
                        }
                    }
                    httpConn = null;
                    request = null;
                    bufferedInput = null;
                } catch (Throwable e2) {
                    phone.logException(5, "http upload close err " + fileName, e2);
                }
            } catch (Throwable e2) {
                // Catches failures outside the upload try, such as in threadStart or the TLS
                // setup, and reports them with notification 235.
                if (e2 != null) {
                    phone.sendNotification("VREC,-1,4,3," + phone.escapeParam(url) + "," + phone.escapeParam("upload error x " + e2.getMessage()) + ",AUTO", 235);
                } else {
                    phone.sendNotification("VREC,-1,4,3," + phone.escapeParam(url) + ",upload error x,AUTO", 236);
                }
                phone.logError(2, "http upload error4 " + fileName, e2);
            }
            try {
                // Deletion needs useDefaults and keepMode 2, plus success, or retries turned off,
                // or a repeat upload with uploadRetry of 1. For example, a repeat failure with
                // uploadRetry 2 keeps the file.
                if (useDefaults && keepMode == 2 && (fileUploadOk || phone.uploadRetry < 1 || (isRepeat && phone.uploadRetry < 2))) {
                    phone.log(5, "EVENT, removing local file " + filePath);
                    phone.deleteFile(filePath);
                    // Copies with the same base name and the extensions wav, mp3, ogg and gsm are
                    // deleted too, and lastRecordedFile is cleared.
                    phone.deleteFile(phone.changeExtension(filePath, "wav"));
                    phone.deleteFile(phone.changeExtension(filePath, "mp3"));
                    phone.deleteFile(phone.changeExtension(filePath, "ogg"));
                    phone.deleteFile(phone.changeExtension(filePath, "gsm"));
                    phone.lastRecordedFile = "";
                } else if (!fileUploadOk && phone.uploadRetry > 0 && !isRepeat) {
                    phone.log(5, "EVENT, not removing local file h on fail and later retry: " + filePath);
                    // keep the file in the pending list so that it is uploaded again later
                    String pendingEntry = fileName + "," + filePath + ",";
                    if (!phone.pendingUploads.contains(storedEntry)) {
                        phone.pendingUploads = phone.pendingUploads + pendingEntry;
                        phone.settings.asynccfgsave = PhoneEngine.now();
                    }
                } else {
                    // Every other case leaves the file and logs both keepMode and the engine's
                    // keepFilesSetting.
                    phone.log(5, "EVENT, not removing local file i on cfg keep (" + PhoneEngine.intToString(keepMode) + " / " + PhoneEngine.intToString(phone.keepFilesSetting) + ") " + filePath);
                }
            } catch (Throwable e5) {
                phone.logError(2, "http upload error5 " + fileName, e5);
            }
        } catch (Throwable e6) {
            // Last-resort catch, so no error can escape the thread; it writes only a fixed marker
            // to the fatal log.
            PhoneEngine.fatalLog("FATALCATCH: hv564ddsdhhh");
        }
    }
}
