/*
 * Stand-in for the native media library that quarivia.Mediaench loads (libmediaench2x64.so on a
 * 64-bit Linux JVM): a plain sound device with no hardware behind it. Capture gives silence at the
 * rate asked, playback takes and counts the bytes (a closed device does neither, and no device opens
 * at a rate or channel count below 1), speex passes frames through unchanged, UPnP
 * finds no router and the window calls find no window.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define VERSION  30
#define DEVICES  8

static const char devName[]   = "Silence";
static const char utfTest[]   = "x\xe1\xf3\xe9\xed\xf3\xfa\xd1\xbf\xba";

static int  speedup           = 0;
static int  recRate[DEVICES];
static int  recChannels[DEVICES];
static int  recOpen[DEVICES];
static int  playOpen[DEVICES];
static long played[DEVICES];
static int  speexSize[DEVICES];

/* Mediaench takes a library file only from 50000 bytes on (a shorter one is a broken download); the
   real library is larger than that, this one is brought to that size. */
__attribute__((used)) static const char body[50000] = { 1 };

static int slot(jint j)
{
    return (j >= 0 && j < DEVICES) ? j : 0;
}

static jint devList(JNIEnv *env, jbyteArray out, jint len)
{
    jint n = (jint) strlen(devName);
    if (n > len) n = len;
    (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) devName);
    return n;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GInit(JNIEnv *env, jclass c, jint j, jint level)
{
    return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GDestroy(JNIEnv *env, jclass c, jint j)
{
    return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GetVersion(JNIEnv *env, jclass c, jint j)
{
    return VERSION;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GDisableCommDevice(JNIEnv *env, jclass c, jint j)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GUPNP(JNIEnv *env, jclass c, jint j, jint port, jint rate)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GSetLoglevel(JNIEnv *env, jclass c, jint j, jint level)
{
    return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GSetJittersize(JNIEnv *env, jclass c, jint j, jint msize)
{
    return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GSetSpeedup(JNIEnv *env, jclass c, jint j, jint msize)
{
    speedup = msize;
    return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GGetUPNPExtIp(JNIEnv *env, jclass c, jint j, jbyteArray out)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GMizuSpeexInit(JNIEnv *env, jclass c, jint j, jint hmizu, jint pfreq,
    jint mode, jint bufsize, jint coder, jfloat pbeth, jint pbfank, jint filters)
{
    speexSize[slot(j)] = bufsize;
    return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GMizuSpeexDestroy(JNIEnv *env, jclass c, jint j)
{
    speexSize[slot(j)] = 0;
    return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GMizuSpeexProcess(JNIEnv *env, jclass c, jint j, jbyteArray outbuf,
    jint ptrout, jbyteArray inbuf, jint ptrin)
{
    jint   n     = speexSize[slot(j)];
    jbyte *frame = malloc(n > 0 ? n : 1);
    (*env)->GetByteArrayRegion(env, inbuf, ptrin, n, frame);
    if (!(*env)->ExceptionCheck(env)) (*env)->SetByteArrayRegion(env, outbuf, ptrout, n, frame);
    free(frame);
    return n;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioCheckVolume(JNIEnv *env, jclass c, jint j)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioRecInit(JNIEnv *env, jclass c, jint j, jbyteArray devBytes,
    jint devLen, jint rate, jint channels)
{
    if (rate < 1 || channels < 1) return -1;
    recRate[slot(j)]     = rate;
    recChannels[slot(j)] = channels;
    return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioRecOpen(JNIEnv *env, jclass c, jint j)
{
    recOpen[slot(j)] = 1;
    return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioRecClose(JNIEnv *env, jclass c, jint j)
{
    recOpen[slot(j)] = 0;
    return 1;
}

/* Silence, paced like a device that delivers 16-bit samples at the rate it was set up for; nothing
   while the device is closed. */
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioRecRead(JNIEnv *env, jclass c, jint j, jbyteArray buf,
    jint off, jint len)
{
    if (!recOpen[slot(j)]) return -1;
    long   perSec = 2L * recRate[slot(j)] * (recChannels[slot(j)] > 0 ? recChannels[slot(j)] : 1);
    jbyte *zeros  = calloc(len > 0 ? len : 1, 1);
    (*env)->SetByteArrayRegion(env, buf, off, len, zeros);
    free(zeros);
    if (perSec > 0 && len > 0)
    {
        long            ns = (long) ((double) len * 1000000000.0 / perSec);
        struct timespec ts = { ns / 1000000000L, ns % 1000000000L };
        nanosleep(&ts, NULL);
    }
    return len;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioRecDevList(JNIEnv *env, jclass c, jint j, jbyteArray out, jint len)
{
    return devList(env, out, len);
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayInit(JNIEnv *env, jclass c, jint j, jbyteArray devBytes,
    jint devLen, jint rate, jint channels)
{
    if (rate < 1 || channels < 1) return -1;
    played[slot(j)] = 0;
    return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayOpen(JNIEnv *env, jclass c, jint j)
{
    playOpen[slot(j)] = 1;
    return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayClose(JNIEnv *env, jclass c, jint j)
{
    playOpen[slot(j)] = 0;
    return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayWrite(JNIEnv *env, jclass c, jint j, jbyteArray buf, jint len)
{
    if (!playOpen[slot(j)]) return -1;
    played[slot(j)] += len;
    return len;
}

/* Written bytes are played at once: nothing waits in the queue. */
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayGetQueue(JNIEnv *env, jclass c, jint j)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayGetSpeedup(JNIEnv *env, jclass c, jint j)
{
    return speedup;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayDevList(JNIEnv *env, jclass c, jint j, jbyteArray out, jint len)
{
    return devList(env, out, len);
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GDefDevIsHeadset(JNIEnv *env, jclass c, jint j)
{
    return 0;
}

/* 1 when the device is idle (not open), 0 when in use. */
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GGetIfIdle(JNIEnv *env, jclass c, jint j, jint isPlay)
{
    return (isPlay ? playOpen[slot(j)] : recOpen[slot(j)]) ? 0 : 1;
}

/* The Latin-1 test string Mediaench.getLabel() builds. */
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GUTFTest(JNIEnv *env, jclass c, jint j, jbyteArray dst)
{
    jint n = (jint) strlen(utfTest);
    (*env)->SetByteArrayRegion(env, dst, 0, n, (const jbyte *) utfTest);
    return n;
}

JNIEXPORT jlong JNICALL Java_quarivia_Mediaench_GFindWindow(JNIEnv *env, jclass c, jint j, jbyteArray wnameBytes,
    jint wnameLen)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GShowWindow(JNIEnv *env, jclass c, jint j, jbyteArray wnameBytes,
    jint wnameLen, jint show)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GSetParent(JNIEnv *env, jclass c, jint j, jbyteArray wchildBytes,
    jint wchildLen, jbyteArray wparentBytes, jint wparentLen)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GSetWindowLong(JNIEnv *env, jclass c, jint j, jbyteArray wnameBytes,
    jint wnameLen, jint id, jint value)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GSetWindowPos(JNIEnv *env, jclass c, jint j, jbyteArray wnameBytes,
    jint wnameLen, jint x, jint y, jint width, jint height, jint flags)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GMoveWindow(JNIEnv *env, jclass c, jint j, jbyteArray wnameBytes,
    jint wnameLen, jint x, jint y, jint width, jint height)
{
    return 0;
}
