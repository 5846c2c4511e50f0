/*
 * Wraps a native media library for a phone engine: it finds, downloads when needed, hash-checks
 * and loads the library, then exposes audio capture and playback, a speech-processing codec, port
 * mapping and window control as guarded calls. A background thread calls initNative once and then
 * idles until shutdown; initNative moves the instance through states 1 to 5, and every wrapper
 * compares state and the library's reported version before it touches a native function. The
 * static peakState records the highest state any instance has reached and decides whether later
 * instances start a loader thread at all. Wrappers feed error scores, engine references and the
 * external address back into the shared PhoneEngine host.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

/**
 * Each instance is a thread whose only job is running initNative; all other methods are called on
 * it from outside once the library is loaded.
 */
public class Mediaench extends Thread{

/**
 * Engine that receives logs, settings, error scores and the results of the port mapping; every
 * catch block writes through it.
 */
PhoneEngine host=null;
/**
 * Volatile because shutdown sets it on another thread while run polls it and loadFromWeb checks it
 * between download steps.
 */
volatile boolean stopRequested=false;
/**
 * Highest state reached by any instance: 1 loading, 2 failed or disabled, 3 library initialised, 4
 * usable version found, 5 port mapping attempted.
 */
public static int peakState=0;
/**
 * Per-instance load state using the same scale; wrappers need at least 4 (3 for the codec calls)
 * before calling native code.
 */
int state=0;
/**
 * Set by the init and open calls when the native result is 0 or below, and cleared when a later
 * init or open succeeds.
 */
boolean audioFailed=false;

/**
 * Clamped to 0 or above; used in the log tag and in the name of the cached library copy.
 */
int index=0;

public Object lock=null;


/**
 * Library version from GetVersion, 0 until loaded; features are gated by it, for example window
 * calls need 30 and speedup queries 27.
 */
public int version=0;
public static int libVersion=0;
/**
 * Holds the start time of a capture call while the native call runs and 0 otherwise, so the
 * elapsed time of a blocked call can be measured.
 */
public static long recStartTime=0;
/**
 * Same as recStartTime, for playback calls.
 */
public static long playStartTime=0;

/**
 * Port-mapping result shared by all instances: -1 not yet tried, 0 tried without success, 1 base
 * port mapped; assignUpnpPorts runs only while it is below 0.
 */
public static int upnpStatus=-1;

/**
 * Lets the output-full warning be logged once per run of full results; re-armed by the next
 * successful write.
 */
boolean outFullWarnArmed=true;

long lastCallTime=0;

/**
 * Remembers whether the previous capture read failed, so the first success after a failure is
 * logged.
 */
boolean lastReadOk=true;


/**
 * Native entry points bound by the library that initNative loads; calling one before loading
 * throws UnsatisfiedLinkError, which the wrappers avoid by checking state and catch as Throwable.
 */
public static native int GInit(int j, int sLoglevel);
public static native int GDestroy(int j);
public static native int GetVersion(int j);

public static native int GDisableCommDevice(int j);
public static native int GUPNP(int j, int port, int rate);
public static native int GSetLoglevel(int j, int sLoglevel);
public static native int GSetJittersize(int j, int msize);
public static native int GSetSpeedup(int j, int speedup);
public static native int GGetUPNPExtIp(int j, byte[] out);

public static native int GMizuSpeexInit(int j, int hmizu, int pfreq, int mode, int bufsize, int coder, float pbeth, int pbfank, int attached_filters);
public static native int GMizuSpeexDestroy(int j);
public static native int GMizuSpeexProcess(int j, byte[] outbuf, int ptrout, byte[] inbuf, int ptrin);

public static native int GAudioCheckVolume(int j);
public static native int GAudioRecInit(int j, byte[] devBytes, int devLen, int rate, int channels);

public static native int GAudioRecOpen(int j);
public static native int GAudioRecClose(int j);
public static native int GAudioRecRead(int j, byte[] buf, int off, int len);
public static native int GAudioRecDevList(int j, byte[] out, int len);

public static native int GAudioPlayInit(int j, byte[] devBytes, int devLen, int rate, int channels);

public static native int GAudioPlayOpen(int j);
public static native int GAudioPlayClose(int j);
public static native int GAudioPlayWrite(int j, byte[] buf, int len);
public static native int GAudioPlayGetQueue(int j);
public static native int GAudioPlayGetSpeedup(int j);
public static native int GAudioPlayDevList(int j, byte[] out, int len);
public static native int GDefDevIsHeadset(int j);
public static native int GGetIfIdle(int j, int isPlay);

public static native int GUTFTest(int j, byte[] dst);
public static native long GFindWindow(int j, byte[] wnameBytes, int wnameLen);
public static native int GShowWindow(int j, byte[] wnameBytes, int wnameLen, int show);
public static native int GSetParent(int j, byte[] wchildBytes, int wchildLen, byte[] wparentBytes, int wparentLen);
public static native int GSetWindowLong(int j, byte[] wnameBytes, int wnameLen, int id, int value);
public static native int GSetWindowPos(int j, byte[] wnameBytes, int wnameLen, int x, int y, int width, int height, int flags);
public static native int GMoveWindow(int j, byte[] wnameBytes, int wnameLen, int x, int y, int width, int height);
	
	/////////////////////////////////////  communication devices

	public int disableCommDevice(int j){
		// Version 5 is needed for this call; a return of 0 means skipped or failed.
		try{
			if (state<4 || version<5) return 0;
			int res=0;
			
			if (state<4) return 0;
			res=GDisableCommDevice(j);
			return res;
		}catch(Throwable e){
			host.logException(3,"mediaench.DisableCommDevice",e);
		}
		return 0;
	}
	
	/**
	 * Passes the engine's current logLevel to the library; needs version 8.
	 */
	public void setLogLevel(){
		try{
			if (state<4 || version<8) return;
			GSetLoglevel(0,host.logLevel);
		}catch(Throwable e){
			host.logException(4,"mediaench.SetLoglevel",e);
		}
	}
	
	/**
	 * Needs version 24; silently does nothing on older libraries.
	 */
	public void setJitterSize(int msize){
		try{
			if (state<4 || version<24) return;
			GSetJittersize(0,msize);
		}catch(Throwable e){
			host.logException(4,"mediaench.SetJittersize",e);
		}
	}
	
	/**
	 * Needs version 26; the current value is read back through audioPlayGetSpeedup.
	 */
	public void setSpeedup(int speedup){
		try{
			if (state<4 || version<26) return;
			GSetSpeedup(0,speedup);
		}catch(Throwable e){
			host.logException(4,"mediaench.SetSpeedup",e);
		}
	}

	/**
	 * Maps the engine's local port and the ports 2, 4 and 6 above it, then learns the external
	 * address. Runs at most once per process because upnpStatus is set to 0 before the first
	 * mapping; returns -1 when skipped and otherwise the final upnpStatus.
	 */
	public int assignUpnpPorts(){
		try{
			// Skipped when mapping was already tried, is turned off in the engine, or the library
			// is too old.
			if (upnpStatus>=0 || PhoneEngine.upnpMode<1) return -1;
			if (state<4 || version<5) return -1;
			// A base port below 7 is rejected; the extra mappings are only tried after the base
			// one returns a positive result.
			int basePort=host.getLocalPort(); if (basePort<7) return -1;
			
			upnpStatus=0;
			int res=upnpMapPort(0,basePort,0);
			if (res>0){
				upnpStatus=1;
				if (host.logLevel>=4) host.log(4,"EVENT,upnp port assigment succeed "+PhoneEngine.intToStr(res));
				upnpMapPort(0,basePort+2,0);
				upnpMapPort(0,basePort+4,0);
				upnpMapPort(0,basePort+6,0);
			}else if (host.logLevel>=4) host.log(4,"EVENT,upnp port assigment failed "+PhoneEngine.intToStr(res));
			
			// The address is kept only when it is longer than three characters, valid, and neither
			// loopback nor LAN; externalIp is replaced only for an address the engine does not
			// already know, but onExternalIp is called in both cases.
			String ext=getExternalIp(0);
			if (ext!=null && ext.length()>3 && host.isValidIp(ext) && !host.isLoopbackIp(ext) && !host.isLanIp(ext)){
				if (!host.isKnownIp(ext)) host.externalIp=ext;
				host.onExternalIp(ext);
			}
		}catch(Throwable e){
			host.logException(3,"mediaench.CheckUPNP",e);
		}
		return upnpStatus;
	}

	/**
	 * Thin guarded wrapper; returns 0 when the library is not ready or the call throws, otherwise
	 * the native result, which assignUpnpPorts treats as success when above 0.
	 */
	public int upnpMapPort(int mode, int port, int rate){
		try{
			if (state<4 || version<5) return 0;
			int res=0;
			
			if (state<4) return 0;
			res=GUPNP(mode,port,rate);
			return res;
		}catch(Throwable e){
			host.logException(3,"mediaench.GUPNP",e);
		}
		return 0;
	}
	
	/**
	 * The native call fills up to 90 bytes and returns their count; a count of 0 or below, or a
	 * failed conversion, gives an empty string rather than null.
	 */
	public String getExternalIp(int mode){
		try{
			if (state<4 || version<5) return "";
			int res=0;
			byte[] out=new byte[90];
			
			if (state<4) return "";
			res=GGetUPNPExtIp(mode,out);
			if (res<=0) return "";
			String s=PhoneEngine.bytesToString(out,0,res);
			if (s==null) return "";
			return s;
		}catch(Throwable e){
			host.logException(3,"mediaench.GetUPNPExtIp",e);
		}
		return "";
	}

	/////////////////////////////////////  mizu speex

	public int speexInit(int j, int hmizu, int pfreq, int mode, int bufsize, int coder, float pbeth, int pbfank, int attached_filters){
		try{
			if (state<3) return 0;
			int res=0;
	
			if (state<3) return 0;
			res=GMizuSpeexInit(j,hmizu,pfreq,mode,bufsize,coder,pbeth,pbfank,attached_filters);
			return res;
		}catch(Throwable e){
			host.logException(3,"mediaench.SpeexInit",e);
			return 0;
		}
	}

	/**
	 * Unlike the other wrappers there is no try block here, so a native error reaches the caller.
	 */
	public int speexDestroy(int j){
			if (state<3) return 0;
			int res=0;
	
			if (state<3) return 0;
			res=GMizuSpeexDestroy(j);
			return res;
	}

	/**
	 * Output and input positions are passed through unchanged; the native result is returned as
	 * is, 0 when the library is not initialised.
	 */
	public int speexProcess(int j, byte[] outbuf, int ptrout, byte[] inbuf, int ptrin){
			if (state<3) return 0;
			int res=0;
	
			if (state<3) return 0;
			res=GMizuSpeexProcess(j,outbuf,ptrout,inbuf,ptrin);
			return res;
	}


	/////////////////////////////////////  audior


	public int audioRecInit(int j, String devname, int rate, int channels){
		int curStep=0;

		try{
			curStep=1;
			if (state<4) return -7;
			curStep=2;
			if (devname==null) devname="";

			curStep=3;
			// A null conversion result is replaced by a one-byte zero array so the native call
			// always receives a buffer.
			byte[] devBytes=PhoneEngine.stringToBytes(devname); curStep=33; int devLen=0;
			if (devBytes==null){ devBytes=new byte[1]; devBytes[0]=0; }
			else{ devLen=devBytes.length; } 


			curStep=4;
			if (devLen<0 || devLen>5000) devLen=0;

			curStep=5;
			int res=-241;
			if (state<4) return -7;

			curStep=6;
			// Marks the native call as in progress; reset to 0 right after it returns.
			if (recStartTime==0) recStartTime=PhoneEngine.currentTimeMs();

			curStep=7;
			res=GAudioRecInit(j,devBytes,devBytes.length,rate,channels);

			curStep=8;
			// After a successful init the library's communication device is turned off again when
			// the engine does not allow it, since init may select it.
			if (!host.isCommDeviceAllowed() && res>0 && version>=5 && state>=4){ curStep=9;
				GDisableCommDevice(j);
				curStep=10;
			}
			recStartTime=0; curStep=11;
			
			// Each failed init adds 100 to the capture error score while it is under 500, so the
			// score can reach at most 599; for example 450 becomes 550 and then stays there.
			if (res<=0){ curStep=12;
				audioFailed=true;
				if (host.recErrorScore<500) host.recErrorScore+=100;
			}else{
				audioFailed=false;
			}
			return res;
		}catch(Throwable e){
			host.logException(3,"mediaench.AudioRec_Init ("+PhoneEngine.numToStr(curStep)+")",e);
		}
		return -277;
	}

	/**
	 * Returns the native result: 0 or below is a failure, 2 is logged as opened with a fallback,
	 * and -391 or -392 come from this wrapper.
	 */
	public int audioRecOpen(int j){
		try{
			if (state<4) return -391;
			int res=0;
			
			if (host.logLevel>=5) logEvent(5,"EVENT, mediaench open record "+PhoneEngine.intToStr(j));
	
			if (state<4) return 0;
			if (recStartTime==0) recStartTime=PhoneEngine.currentTimeMs();
			res=GAudioRecOpen(j);
			recStartTime=0;
			
			if (host.logLevel>=5) logEvent(5,"EVENT, mediaench open record done "+PhoneEngine.intToStr(j));
			if (res<=0){
				audioFailed=true;
				if (host.recErrorScore<500) host.recErrorScore+=100;
				
				if (host.logLevel>=5) host.log(5,"WARNING,audiorec open error: "+PhoneEngine.intToStr(res));
			}else if (res==2){
				audioFailed=false;
				if (host.logLevel>=5) host.log(5,"EVENT,audiorec opened with failback");
			}else{
				audioFailed=false;
			}
			
			return res;
		}catch(Throwable e){
			host.logException(3,"mediaench.AudioRec_Open",e);
		}
		return -392;
	}
	
	/**
	 * Closes the device and, when this instance and device id are the ones the engine records for
	 * capture, clears the engine's reference.
	 */
	public int audioRecClose(int j){
        try{
			if (state<4) return 0;
			int res=-88;
			
			if (state<4) return 0;

			if (host.logLevel>=9) logEvent(9,"EVENT, close winaudio rec "+PhoneEngine.intToStr(j));
			if (recStartTime==0) recStartTime=PhoneEngine.currentTimeMs();
			res=GAudioRecClose(j);
			recStartTime=0;
			if (this==host.recEngine && j==host.recDeviceId) host.recEngine=null;
			return res;
		}catch(Throwable e){
			host.logException(3,"mediaench.AudioRec_Close",e);
		}
		return 0;
	}
	
	/**
	 * Reads captured audio into buf at off; the capture error score moves toward negative on
	 * success and toward positive on failure.
	 */
	public int audioRecRead(int j, byte[] buf, int off, int len){
		try{
			if (state<4) return -301;
			if (buf==null) return -302;
			int res=0;

			if (state<4) return -303;
			if (recStartTime==0) recStartTime=PhoneEngine.currentTimeMs();
			res=GAudioRecRead(j,buf,off,len);
			
			if (res>0){
				// On success any score above -3 drops straight to -3, and lower scores fall by 6
				// with no lower bound: 10 becomes -3, then -9, then -15.
				if (host.recErrorScore>-3){
					host.recErrorScore=-3;
				}else{
					host.recErrorScore-=6;
				}
				if (host.logLevel>8 && !lastReadOk) host.log(9,"EVENT, winaudio read succ "+PhoneEngine.intToStr(res)+" "+PhoneEngine.intToStr(host.recErrorScore)+" "+PhoneEngine.intToStr(off)+" "+PhoneEngine.intToStr(len)+" "+PhoneEngine.longToStr(PhoneEngine.currentTimeMs()-recStartTime));
				lastReadOk=true;
			}else{
				// On failure any score below -3 jumps back to -3, and from there each failure adds
				// 1: -15 becomes -3, then -2, then -1.
				if (host.recErrorScore<-3){
					host.recErrorScore=-3;
				}else{
					host.recErrorScore+=1;
				}
				if (host.logLevel>8) host.log(9,"WARNING, winaudio read failed "+PhoneEngine.intToStr(res)+" "+PhoneEngine.intToStr(host.recErrorScore)+" "+PhoneEngine.intToStr(off)+" "+PhoneEngine.intToStr(len)+" "+PhoneEngine.longToStr(PhoneEngine.currentTimeMs()-recStartTime));
				lastReadOk=false;
			}

			recStartTime=0;
			return res;
		}catch(Throwable e){
			host.logException(3,"mediaench.AudioRec_Read",e);
		}
		return -304;
	}

	/**
	 * The buffer holds 9000 bytes while the native side is told 8192, leaving headroom; the
	 * returned bytes are decoded by the engine, and any failure gives an empty string.
	 */
	public String audioRecDevList(int j){
		try{
			if (state<4 || version<5) return "";
			int res=0;
			byte[] out=new byte[9000];
			
			if (state<4) return "";
			res=GAudioRecDevList(j,out,8192);
			if (res<=0) return "";
			String sdevlist=host.decodeBytes(out,0,res);
			if (sdevlist==null) return "";
			return sdevlist;
		}catch(Throwable e){
			host.logException(3,"mediaench.AudioRecDevList",e);
		}
		return "";
	}

	/**
	 * Returns the first labelLen characters of cbuf; the index is advanced past one more slot,
	 * which stays zero and lies outside the returned range.
	 */
	public String getLabel(){
		char[] cbuf=new char[128]; int labelLen=10;
		int ii=0; cbuf[ii++]='x'; cbuf[ii++]='\u00e1'; cbuf[ii++]='\u00f3'; cbuf[ii++]='\u00e9'; cbuf[ii++]='\u00ed'; cbuf[ii++]='\u00f3'; cbuf[ii++]='\u00fa'; cbuf[ii++]='\u00d1'; cbuf[ii++]='\u00bf'; cbuf[ii++]='\u00ba'; ii++;
		String s="";
		s=new String(cbuf,0,labelLen);
		if (s!=null) return s;
		return "";
	}

	/**
	 * The bytes are decoded as ISO_8859_1, which maps each byte to one character with the same
	 * value, so the native encoding output stays visible byte for byte.
	 */
	public String getUtfTestString(){
		try{
			if (state<4 || version<5) return "";
			int res=0;
			byte[] out=new byte[128];
			
			if (state<4) return "";
			res=GUTFTest(0,out);
			if (res<=0) return "";
			String utfTest=new String(out,0,res,"ISO_8859_1");
			if (utfTest==null) return "";
			return utfTest;
		}catch(Throwable e){
			host.logException(3,"mediaench.UTFTest",e);
		}
		return "";
	}

	/**
	 * The window calls need version 30, a non-empty name, and a converted name of at most 1026
	 * bytes; otherwise they return 0 or false without calling native code.
	 */
	public long findWindow(String wname){
		try{
			if (state<4 || version<30) return 0;
			if (wname==null || wname.length()<1) return 0; 

			byte[] wnameBytes=PhoneEngine.stringToBytes(wname);
			int wnameLen=wnameBytes.length;
			if (wnameLen<0 || wnameLen>1026) return 0;

			// Returns the native value as is; 0 also stands for every rejected input.
			return GFindWindow(0,wnameBytes,wnameLen);
		}catch(Throwable e){
			host.logException(3,"mediaench.FindWindow",e);
		}
		return 0;
	}

	/**
	 * show is passed straight through to the native call; a native result of 0 or below becomes
	 * false.
	 */
	public boolean showWindow(String wname, int show){
		try{
			if (state<4 || version<30) return false;
			if (wname==null || wname.length()<1) return false; 

			byte[] wnameBytes=PhoneEngine.stringToBytes(wname);
			int wnameLen=wnameBytes.length;
			if (wnameLen<0 || wnameLen>1026) return false;
	
			int res=GShowWindow(0,wnameBytes,wnameLen,show);
			if (res<=0) return false;
			return true;
		}catch(Throwable e){
			host.logException(3,"mediaench.ShowWindow",e);
		}
		return false;
	}

	/**
	 * An empty or null child is rejected, but a null parent is turned into an empty string and
	 * still passed on.
	 */
	public boolean setParent(String wchild, String wparent){
		try{
			if (state<4 || version<30) return false;
			if (wchild==null || wchild.length()<1) return false;

			byte[] wchildBytes=PhoneEngine.stringToBytes(wchild); int wchildLen=wchildBytes.length;
			if (wchildLen<0 || wchildLen>1026) return false;

			if (wparent==null) wparent="";
			byte[] wparentBytes=PhoneEngine.stringToBytes(wparent); int wparentLen=wparentBytes.length;
			if (wparentLen>1026) return false;
			
			int res=GSetParent(0,wchildBytes,wchildLen,wparentBytes,wparentLen);
			if (res<=0) return false;
			return true;
		}catch(Throwable e){
			host.logException(3,"mediaench.SetParent",e);
		}
		return false;
	}

	/**
	 * id and value are passed through unchanged; only the name is validated.
	 */
	public boolean setWindowLong(String wname, int id, int value){
		try{
			if (state<4 || version<30) return false;
			if (wname==null || wname.length()<1) return false; 

			byte[] wnameBytes=PhoneEngine.stringToBytes(wname);
			int wnameLen=wnameBytes.length;
			if (wnameLen<0 || wnameLen>1026) return false;
	
			int res=GSetWindowLong(0,wnameBytes,wnameLen,id,value);
			if (res<=0) return false;
			return true;
		}catch(Throwable e){
			host.logException(3,"mediaench.SetWindowLong",e);
		}
		return false;
	}

	/**
	 * Position, size and flags go to the native call unchecked.
	 */
	public boolean setWindowPos(String wname, int x, int y, int width, int height, int flags){
		try{
			if (state<4 || version<30) return false;
			if (wname==null || wname.length()<1) return false; 

			byte[] wnameBytes=PhoneEngine.stringToBytes(wname);
			int wnameLen=wnameBytes.length;
			if (wnameLen<0 || wnameLen>1026) return false;
	
			int res=GSetWindowPos(0,wnameBytes,wnameLen,x,y,width,height,flags);
			if (res<=0) return false;
			return true;
		}catch(Throwable e){
			host.logException(3,"mediaench.SetWindowPos",e);
		}
		return false;
	}

	/**
	 * Same guards as setWindowPos, without the flags argument.
	 */
	public boolean moveWindow(String wname, int x, int y, int width, int height){
		try{
			if (state<4 || version<30) return false;
			if (wname==null || wname.length()<1) return false; 

			byte[] wnameBytes=PhoneEngine.stringToBytes(wname);
			int wnameLen=wnameBytes.length;
			if (wnameLen<0 || wnameLen>1026) return false;
	
			int res=GMoveWindow(0,wnameBytes,wnameLen,x,y,width,height);
			if (res<=0) return false;
			return true;
		}catch(Throwable e){
			host.logException(3,"mediaench.MoveWindow",e);
		}
		return false;
	}

	/**
	 * Mirror of audioRecInit for playback, with its own error constants (-211 to -214) and the
	 * playback error score; it does not disable the communication device.
	 */
	public int audioPlayInit(int j, String devname, int rate, int channels){
		try{
			if (state<4) return -211;

			if (devname==null) devname="";

			byte[] devBytes=PhoneEngine.stringToBytes(devname); int devLen=0;
			if (devBytes==null){ devBytes=new byte[1]; devBytes[0]=0; }
			else{ devLen=devBytes.length; } 

			if (devLen<0 || devLen>5000) devLen=0;
			int res=-212;
			if (state<4) return -213;
			// playStartTime marks the native call as in progress and is reset when it returns.
			if (playStartTime==0) playStartTime=PhoneEngine.currentTimeMs();
	
			res=GAudioPlayInit(j,devBytes,devBytes.length,rate,channels);

			playStartTime=0;
			if (res<=0){ 
				if (host.playErrorScore<500) host.playErrorScore+=100;
				audioFailed=true;
			}else{
				audioFailed=false;
			}
			return res;			
		}catch(Throwable e){
			host.logException(3,"mediaench.AudioPlay_Init",e);
		}
		return -214;
	}

	/**
	 * A result of 0 or below adds 100 to the playback error score while under 500 and marks the
	 * audio as failed.
	 */
	public int audioPlayOpen(int j){
		try{
			if (state<4) return -813;
			int res=0;

			if (host.logLevel>=5) logEvent(5,"EVENT, mediaench open playback "+PhoneEngine.intToStr(j));
	
			if (state<4) return 0;
			if (playStartTime==0) playStartTime=PhoneEngine.currentTimeMs();
			res=GAudioPlayOpen(j);
			playStartTime=0;

			if (host.logLevel>=5) logEvent(5,"EVENT, mediaench open playback done "+PhoneEngine.intToStr(j)+" "+PhoneEngine.intToStr(res));
			if (res<=0){
				if (host.playErrorScore<500) host.playErrorScore+=100;
				audioFailed=true;
			}else{
				audioFailed=false;
			}
			
			return res;
		}catch(Throwable e){
			host.logException(3,"mediaench.AudioPlay_Open",e);
		}
		return -814;
	}
	
	/**
	 * Clears the engine's playback reference only when this instance and device id match the ones
	 * it records.
	 */
	public int audioPlayClose(int j){
		try{
			if (state<4) return 0;
			int res=-88;
			
			if (state<4) return 0;

			if (host.logLevel>=9) logEvent(9,"EVENT, close winaudio playback "+PhoneEngine.intToStr(j));
			if (playStartTime==0) playStartTime=PhoneEngine.currentTimeMs();
			res=GAudioPlayClose(j);
			playStartTime=0;
			if (this==host.playEngine && j==host.playDeviceId) host.playEngine=null;
			return res;
		}catch(Throwable e){
			host.logException(3,"mediaench.AudioPlay_Close",e);
		}
		return 0;
	}
	
	/**
	 * Writes len bytes of buf; accepted lengths are 1 to 3840, and libraries older than version 10
	 * also reject lengths from 3000 up, so 3200 bytes pass on version 12 but return 0 on version
	 * 9.
	 */
	public int audioPlayWrite(int j, byte[] buf, int len){
		try{
			if (state<4) return 0;
			
			if (len<1 || len>3840 || (len>=3000 && version<10)){
				if (host.logLevel>=5) logEvent(5,"ERROR, audio write buffer size is "+PhoneEngine.intToStr(len));
				return 0;
			}
			int res=0;

			if (state<4) return 0;
			if (playStartTime==0) playStartTime=PhoneEngine.currentTimeMs();
			res=GAudioPlayWrite(j,buf,len);
			playStartTime=0;
			
			// A native result of -105 is logged as the output being full; it is logged once and
			// not logged again until a write succeeds, and it leaves the error score unchanged.
			if (res==-105){
				if (outFullWarnArmed){
					outFullWarnArmed=false;
					if (host.logLevel>=5) host.log(5,"EVENT,(warn) audio out is full");
				}
			}else if (res>0){
				outFullWarnArmed=true;
				// Success pulls the score to -3 if it is higher, otherwise lowers it by 6 while
				// above -500, so it settles between -505 and -3.
				if (host.playErrorScore>-3){
					host.playErrorScore=-3;
				}else if (host.playErrorScore>-500){
					host.playErrorScore-=6;
				}
			}else{
				// Failure resets a score below -3 to -3, otherwise adds 1 while under 500.
				if (host.playErrorScore<-3){
					host.playErrorScore=-3;
				}else if (host.playErrorScore<500){
					host.playErrorScore+=1;
				}
				if (host.logLevel>8) host.log(9,"WARNING, winaudio write failed "+PhoneEngine.intToStr(res));
			}
			return res;
		}catch(Throwable e){
			host.logException(3,"mediaench.AudioPlay_Write",e);
		}
		return 0;
	}
	
	/**
	 * Returns the native queue value, or -1 when the library is not ready or the call throws.
	 */
	public int audioPlayGetQueue(int j){
		try{
			if (state<4) return -1;
			int res=-1; 

			if (state<4) return -1;
			res=GAudioPlayGetQueue(j);
			return res;
		}catch(Throwable e){
			host.logException(3,"mediaench.AudioPlay_GetQueue",e);
		}
		return -1;
	}
	
	/**
	 * Wrapper codes are -3 not ready, -2 library older than 27, -4 exception; other values come
	 * from the native call.
	 */
	public int audioPlayGetSpeedup(int j){
		try{
			if (state<4) return -3;
			if (version<27) return -2;
			int res=-1; 

			if (state<4) return -3;
			res=GAudioPlayGetSpeedup(j);
			return res;
		}catch(Throwable e){
			host.logException(3,"mediaench.AudioPlayGetSpeedup",e);
		}
		return -4;
	}

	/**
	 * Turns the speedup code into a short name; a code with no case, such as 5, gives "unknown"
	 * followed by the number.
	 */
	public String getSpeedupName(int j){
		int speedup=audioPlayGetSpeedup(j);
		switch (speedup){
			case -4: return "err";
			case -3: return "noinit";
			case -2: return "novers";
			case -1: return "notsupported";
			case 0: return "normal";
			case 1: return "fast";
		}
		return "unknown"+PhoneEngine.intToStr(speedup);
	}

	public String audioPlayDevList(int j){
		try{
			if (state<4 || version<5) return "";
			int res=0;
			byte[] out=new byte[9000];
			
			if (state<4) return "";
			res=GAudioPlayDevList(j,out,8192);
			if (res<=0) return "";
			String sdevlist=host.decodeBytes(out,0,res);
			if (sdevlist==null) return "";
			return sdevlist;
		}catch(Throwable e){
			host.logException(3,"mediaench.AudioPlayDevList",e);
		}
		return "";
	}
	
	
	/**
	 * Messages above the engine's debugLevel are dropped unless their level is 0 or 1; low levels
	 * are logged plain while debugLevel is at most 5, and every other message gets the instance
	 * index appended.
	 */
	private void logEvent(int level, String msg){
		if (host==null) return;
		
		if (level>1 && level>host.debugLevel) return;
		
		if (level<2 && host.debugLevel<=5){
			host.log(level,msg);
		}else{
			host.log(level,msg+" [mediaench "+PhoneEngine.intToStr(index)+"]");
		}
	}

	/**
	 * The loader thread is started only when start is true and no instance has yet reached any
	 * state, so later instances reuse the library loaded by the first.
	 */
	public Mediaench(PhoneEngine ph, int i, boolean start){
		try{
			host=ph; index=i;
			if (index<0) index=0;
			lock=new Object();
			
			if (peakState<1 && start) start();
		}catch(Throwable e){
			host.logException(3,"mediaench.ctor",e);
		}
	}

	/**
	 * Also raises the shared peakState, which never goes down, even when shutdown sets state back
	 * to 1.
	 */
	void setState(int s){
		state=s;
		if (state>peakState) peakState=state;
	}

	/**
	 * Time the last load attempt began; a load stuck in state 1 for more than 10 seconds is
	 * treated as failed by the checks below.
	 */
	static long loadStartTime=0;

	/**
	 * Allows loading when native code is enabled and either a library is already initialised or no
	 * attempt has failed or stalled; for example peakState 1 with a load begun 12 seconds ago
	 * gives false.
	 */
	static boolean isNativeLoadAllowed(){
		if (PhoneEngine.nativeEnabled==0) return false;
		
		if (peakState>=3) return true;
		if (peakState==2) return false;
		if (peakState==1 && loadStartTime!=0 && PhoneEngine.currentTimeMs()-loadStartTime>10000) return false;
		
		return true;
	}

	/**
	 * Checks the host's useNativeAudio level: below 1 never, below 2 also not during a call or
	 * while capture score is over 30 or playback score over 5, above 2 always on Windows.
	 * Otherwise it follows peakState, refusing states 2 and 3 and a load stalled for over 10
	 * seconds.
	 */
	static boolean canLoadForHost(PhoneEngine ph){
		if (PhoneEngine.nativeEnabled==0) return false;
		if (ph.useNativeAudio<2 && (ph.activeCallCount>0 || ph.recErrorScore>30 || ph.playErrorScore>5)) return false;
		if (ph.useNativeAudio<1) return false;
		if (!PhoneEngine.isWindows()) return false;
		if (ph.useNativeAudio>2) return true;
		
		if (peakState>=4) return true;
		if (peakState==2) return false;
		if (peakState==3) return false;
		if (peakState==1 && loadStartTime!=0 && PhoneEngine.currentTimeMs()-loadStartTime>10000) return false;
		
		return true;
	}

	/**
	 * Shared by all instances so the volume check runs only once per process unless
	 * volumeCheckMode is 2 or more.
	 */
	static boolean volumeChecked=false;

	public void checkVolume(){
		try{
			// The flag is set before the state check, so a call made before the library is ready
			// still uses up the single check.
			if (volumeChecked && PhoneEngine.volumeCheckMode<2) return;
			volumeChecked=true;
			if (state<4) return;
			if (PhoneEngine.volumeCheckMode<1) return;
			GAudioCheckVolume(0);
		}catch(Throwable e){
		}
	}
	
	/**
	 * Cached headset answer shared by all instances; -2 means not yet queried, and the first
	 * native answer is returned from then on.
	 */
	static int headsetCache=-2;
	
	/**
	 * Returns -1 for libraries older than version 7 or before loading; otherwise the cached native
	 * answer.
	 */
	public int isHeadsetDevice(){
		try{
			if (version<7) return -1;
			if (state<4) return -1;
			if (headsetCache>-2) return headsetCache;
			headsetCache=GDefDevIsHeadset(0);
		}catch(Throwable e){
		}
		return headsetCache;
	}

	/**
	 * Not cached: each call asks the library again, with isPlay passed through.
	 */
	public int getDeviceIdleState(int isPlay){
		try{
			if (version<7) return -1;
			if (state<4) return -1;
			return GGetIfIdle(0,isPlay);
		}catch(Throwable e){
		}
		return -1;
	}

	/**
	 * Loads by library name through the JVM search path; any error is logged at debug levels above
	 * 3 and gives false.
	 */
	boolean loadFromSystemPath(String libname){
		try{
			System.loadLibrary(libname);
			return true;
		}catch(Throwable e){
			if (host.debugLevel>3) host.logWarning(3,"loadlib from local m",e);
		}
		return false;
	}

	/**
	 * Tries absolute file names in order: next to the code base, in its native subfolder, in the
	 * app directory, in user.dir, and finally the bare file name. The first load that succeeds
	 * returns true; each failure falls through to the next candidate.
	 */
	boolean loadFromLocalPath(String libname){
		try{

			String epath=host.getCodeBase();
			if (epath.length()>1){
				if (epath.indexOf("file:")==0){
					epath=epath.substring(6);
					for (int i=0;i<6;i++){
						if (epath.length()<=0) break;
						if (epath.charAt(0)!='/' && epath.charAt(0)!='\\') break;
						epath=epath.substring(1);
					}
				}else if (epath.indexOf("http")==0){
					epath="";
				}else{
					if (epath.charAt(1)!=':' && PhoneEngine.isWindows()){
						epath="";
					}
				}
			}else{
				epath="";
			}

			if (epath.length()>0){
				// Forward slashes are replaced by the platform separator before file names are
				// built.
				epath=host.replaceText(epath,"/",host.fileSeparator,true);
				
				if (host.logLevel>=5) logEvent(5,"EVENT,checking exact file path "+epath);

				String fn=epath+libname+"."+host.libExtension();
				if (host.fileExists(fn,50000)){
					try{
						System.load(fn);
						if (host.logLevel>=5) logEvent(5,"EVENT,mediaench loaded from file b5 "+libname);
						return true;
					}catch(Throwable e){
					}
				}

				fn=epath+"native"+host.fileSeparator+libname+"."+host.libExtension();
				if (host.fileExists(fn,50000)){
					try{
						System.load(fn);
						if (host.logLevel>=5) logEvent(5,"EVENT,mediaench loaded from file b6 "+libname);
						return true;
					}catch(Throwable e){
					}
				}
			}

			epath=host.getAppDir();
			if (epath.length()>0){

				epath=host.addSeparator(epath);

				String fn=epath+libname+"."+host.libExtension();
				if (epath.length()>0 && host.fileExists(fn,50000)){
					if (host.logLevel>=6) logEvent(6,"EVENT,checking exact file path bb "+fn);
					try{
						System.load(fn);
						if (host.logLevel>=5) logEvent(5,"EVENT,mediaench loaded from file b7b "+fn);
						return true;
					}catch(Throwable e){
					}				
				}
			}

			epath=PhoneEngine.sysProperty("user.dir");

			if (epath.length()>0){
				
				epath=host.addSeparator(epath);

				String fn=epath+libname+"."+host.libExtension();
				if (epath.length()>0 && host.fileExists(fn,50000)){
					if (host.logLevel>=6) logEvent(6,"EVENT,checking exact file path b "+fn);
					try{
						System.load(fn);
						if (host.logLevel>=5) logEvent(5,"EVENT,mediaench loaded from file b7 "+fn);
						return true;
					}catch(Throwable e){
					}				
				}
			}


			if (host.logLevel>=6) logEvent(6,"EVENT,checking exact system file path b");

			String fn=libname+"."+host.libExtension();

			try{
				System.load(fn);
				if (host.logLevel>=5) logEvent(5,"EVENT,mediaench loaded from file b8 "+libname);
				return true;
			}catch(Throwable e){
			}


		}catch(Throwable e){
			if (host.debugLevel>3) host.logWarning(3,"loadlib from local exact path m",e);
		}
		return false;
	}

	/**
	 * Loads and initialises the library once; synchronized so concurrent callers cannot start two
	 * loads. Returns 1 if already initialised, -1 while another load is running or has failed, -11
	 * if native code is disabled, -2 if the host refuses, -3 on failure and 2 on success.
	 */
	public synchronized int initNative(){ int curStep=0;
		try{
			curStep=1;
			if (PhoneEngine.nativeEnabled==0){
				setState(2);
				return -11;
			}

			if (state>=3) return 1;
			if (state>=1) return -1;

			loadStartTime=PhoneEngine.currentTimeMs();
			setState(1);

			// A refusal records reason 5 only if no earlier reason is saved, and turns native
			// audio off in the engine.
			if (!host.canUseNative()){ curStep=2;
				setState(2);
				if (host.nativeOffReason==0){
					host.nativeOffReason=5;
					host.saveSetting("usenativeaudioturnedoffat",host.nativeOffReason);
				}
				host.useNativeAudio=0;
				return -2;
			}else{ curStep=3;
				// 64-bit JVMs use a differently named library, which also changes the cached file
				// names in loadFromWeb.
				String libname="mediaench"; if (!PhoneEngine.is32Bit()) libname+="2x64";

				int loadedFrom=0;

				// With the web setting enabled the web is tried first and only the system path
				// after it; otherwise the order is system path, local files, then web.
				if (host.isEnabled(host.webLoadSetting)){ curStep=4;
					if (host.logLevel>=5) logEvent(5,"EVENT,mediaench and aec load from web "+host.webLoadSetting);
					if (!loadFromWeb(libname)){
						if (host.logLevel>=5) logEvent(5,"EVENT,mediaench and aec load from web failed. load from local...");
						if (!loadFromSystemPath(libname)){
							if (host.logLevel>=5) logEvent(5,"EVENT,mediaench and aec load from local failed");
							setState(2);
						}else{ loadedFrom=10; }
					}else{ loadedFrom=11; }

				}else{ curStep=5;
					if (host.logLevel>=5) logEvent(5,"EVENT,mediaench and aec load from system "+libname);
					if (!loadFromSystemPath(libname)){
						if (host.logLevel>=5) logEvent(5,"EVENT,mediaench and aec load from system failed. load from local path...");
						if (!loadFromLocalPath(libname)){
							if (host.logLevel>=5) logEvent(5,"EVENT,mediaench and aec load from local failed. load from web...");
							if (!loadFromWeb(libname)){
								if (host.logLevel>=5) logEvent(5,"EVENT,mediaench and aec load from web failed");
								setState(2);
							}else{ loadedFrom=12; }
						}else{ loadedFrom=13; }
					}else{ loadedFrom=14; 
						if (host.logLevel>=5) logEvent(5,"EVENT,mediaench and aec load from system finished");
					}
				}

				curStep=6;
				// loadedFrom above 0 means some loader succeeded; its value only records which
				// one.
				if (loadedFrom>0){
					try{
						curStep=7;
						// GInit must run before GetVersion; state 3 is set right after it, so a
						// version below 2 leaves the instance at state 3 and the codec calls
						// usable.
						GInit(0,host.debugLevel);
						setState(3);
						
						curStep=8;
						version=GetVersion(0); libVersion=version;
						if (version>=2){
							
							curStep=9; 
							
							setState(4);
							
							if (host.logLevel>=5) logEvent(5,"EVENT,mediaench vx found "+PhoneEngine.intToStr(version));
							// The calls below check state and version themselves, so state 4 has
							// to be set before them.
							if (version>=8){ curStep=999;
								setLogLevel();
							}
							curStep=97;
							if (!host.isCommDeviceAllowed()){ curStep=98;
								disableCommDevice(0); 	
							}
							// State 5 is only reached on libraries with version 5 or above, after
							// port mapping has been attempted.
							if (version>=5){ curStep=99;
								assignUpnpPorts(); 
								setState(5);
							}
						}
					}catch(Throwable e){
						host.logError(3,"mediaench.initlib "+PhoneEngine.intToStr(curStep),e);
					}
				}else{
					// No loader succeeded: reason 6 is saved if none was, and native audio is
					// switched off in the engine.
					if (host.nativeOffReason==0){
						host.nativeOffReason=6;
						host.saveSetting("usenativeaudioturnedoffat",host.nativeOffReason);
					}					
				
					host.useNativeAudio=0;
				}
			}
			
			// State 2 or lower here means loading failed, including a GInit that threw after the
			// file loaded.
			if (state<=2) return -3;
		}catch(Throwable e){
			host.logException(3,"mediaench.loadlib "+PhoneEngine.intToStr(curStep),e);
			setState(2);
			if (host.nativeOffReason==0){
				host.nativeOffReason=7;
				host.saveSetting("usenativeaudioturnedoffat",host.nativeOffReason);
			}					
			
			host.useNativeAudio=0;
			return -3;
		}
		return 2;
	}

	/**
	 * Loads the library from the temp cache or downloads it; any file loaded here must pass
	 * loadVerified. Cached copies are tried first, and the download only happens when they are
	 * missing, stale or rejected.
	 */
	private boolean loadFromWeb(String libname){
		int curStep=0;
		String epath="";
		String wpath="";
		try{
			if (host.logLevel>=5) logEvent(5,"EVENT,mediaench load from web starting...");

			curStep=1; String fn=""; 
			if (host.libExtensionOverride.length()>0){
				fn=libname+"."+host.libExtensionOverride;
			}else{
				fn=libname+"."+host.libExtension();
			}
			// fn32 gets "x32" inserted when fn has no "64" after its first character, and always
			// uses libExtension(), even when fn uses the override.
			String fn32=libname;
			if (fn.indexOf("64")<1) fn32+="x32";
			fn32+="."+host.libExtension();

			epath=host.tempDir;
			if (epath.length()<1) epath=System.getProperty("java.io.tmpdir");
			epath=host.addSeparator(epath);

			// The per-instance copy name adds the build and instance numbers; with libBuild 12 and
			// index 0 on 64-bit it is "mediaench2x64" then "120" then the extension.
			String fnCopy=libname;
			if (fn.indexOf("64")<1){
				fnCopy+="x32";
			}
			fnCopy+=PhoneEngine.intToStr(host.libBuild)+PhoneEngine.intToStr(index)+"."+host.libExtension();

			if (host.logLevel>=5) logEvent(5,"EVENT,mediaench load from web checking file cache1 "+epath+fnCopy);
			// First choice: the per-instance copy, when present and not stale.
			if (host.fileExists(epath+fnCopy,50000) && !host.isStaleFile(epath+fnCopy)){
				try{
					logEvent(5,"EVENT,mediaench load from web load from file cache1 "+epath+fnCopy);
					loadVerified(epath+fnCopy);
					logEvent(5,"EVENT,mediaench loaded1 from "+epath+fnCopy);
					return true;
				}catch(Throwable e){
					host.logWarning(3,"loadlib0 from "+epath+fnCopy,e);
				}
			}

			if (host.logLevel>=5) logEvent(5,"EVENT,mediaench load from web checking file cache2 "+epath+fn32);
			// Second choice: copy the shared cache file to the per-instance name and load the
			// copy; if that copy or load fails, the shared file is loaded directly.
			if (host.fileExists(epath+fn32,50000) && !host.isStaleFile(epath+fn32)){
				if (host.logLevel>=5) logEvent(5,"EVENT,mediaench load from web copy file cache2 "+epath+fn32);
				if (host.copyFile(epath+fn32,epath+fnCopy)){
					try{
						if (host.logLevel>=5) logEvent(5,"EVENT,mediaench load from web load file cache2 "+epath+fn32);
						loadVerified(epath+fnCopy);
						if (host.logLevel>=5) logEvent(5,"EVENT,mediaench loaded2 from "+epath+fnCopy);
						return true;
					}catch(Throwable e){
						host.logWarning(3,"loadlib1 from "+epath+fnCopy,e);
					}
				}

				try{
					if (host.logLevel>=5) logEvent(5,"EVENT,mediaench load from web load file cache3 "+epath+fn32);
					loadVerified(epath+fn32);
					if (host.logLevel>=5) logEvent(5,"EVENT,mediaench loaded3 from "+epath+fn32);
					return true;
				}catch(Throwable e){
					host.logWarning(3,"loadlib2 from "+epath+fn32,e);
				}
			}

			if (stopRequested) return false;
			
			curStep=2;
			InputStream is=null;
			if (host.logLevel>=5) logEvent(5,"EVENT,mediaench load from web 3");
			curStep=510;
			wpath=host.getCodeBase();
			if (host.logLevel>=5) logEvent(5,"EVENT,mediaench load from web4  "+wpath+" ("+fn+")");
			// Code bases that are too short, local files or drive paths are replaced by the server
			// URL.
			if (wpath.length()<3 || wpath.indexOf("file")==0 || wpath.charAt(1)==':') wpath=host.serverUrl+"/";
			if (wpath.length()>0 && wpath.charAt(wpath.length()-1)!='/'){
				// A trailing separator is added: '/' when the path has a forward slash or no
				// backslash after its first character, otherwise a backslash.
				if (wpath.indexOf('/')>=0 || wpath.indexOf('\\')<=0){
					wpath+="/";
				}else{
					wpath+="\\";
				}
			}

			wpath+=fn;

			curStep=511;
			if (wpath.indexOf("https")==0 || wpath.indexOf("HTTPS")==0){
				host.prepareHttps();
			}
            URL url=host.createUrl(wpath);
			URLConnection conn=null;
			if (url!=null){ conn=url.openConnection(); curStep=512; }
			if (conn!=null){
				conn.setAllowUserInteraction(false);
				// Connect and read timeouts of 6 and 14 seconds keep a stalled server from
				// blocking the loader thread indefinitely.
				conn.setConnectTimeout(6000);
				conn.setReadTimeout(14000);
	
				curStep=513; if (host.logLevel>=5) logEvent(5,"EVENT,mediaench load from web5 "+wpath);

				try{
					curStep=514; is=conn.getInputStream();
				}catch(Throwable e){
					host.logWarning(3,"loadlib from d "+wpath,e);
				}
			}

			curStep=515;
			// If the code base download failed, the server URL is tried once, unless stop was
			// requested, fallback is off, or the failed path already pointed at it.
			if (is==null && host.allowServerFallback>0 && !stopRequested && !wpath.contains(host.serverUrl)){
				if (host.logLevel>=5) logEvent(5,"EVENT,mediaench load from web61");
				curStep=516;
				conn=null;
	
				wpath=host.serverUrl;
				wpath+="/"+fn;
	
				if (wpath.indexOf("https")==0 || wpath.indexOf("HTTPS")==0){
					host.prepareHttps();
				}
	
				url=new URL(wpath);
				curStep=517; conn=url.openConnection();
				conn.setConnectTimeout(6000);
				conn.setReadTimeout(14000);

				curStep=518; is=conn.getInputStream();
			}
			
			curStep=519;
			if (is==null){
				if (host.logLevel>=3) logEvent(3,"WARNING,cannot download "+wpath);
				return false;
			}else{
				if (host.logLevel>=5) logEvent(5,"EVENT,mediaench download from "+wpath);
			}

			curStep=520; DataInputStream dis=new DataInputStream(new BufferedInputStream(is));
			
			if (host.logLevel>=5) logEvent(5,"EVENT,mediaench load from web62");

			// The download is written to the shared fn32 name in the temp directory, then handled
			// like the second cache case.
			curStep=3; File file=new File(epath+fn32);
			curStep=4; OutputStream os=new FileOutputStream(file);
			
			curStep=5; byte[] dblock=new byte[1024]; int dread=0;
			
			// Copies in 1024-byte blocks until read returns 0 or -1; the finally block closes both
			// streams even when a write throws.
			try{
				while ((dread=dis.read(dblock))>0) os.write(dblock,0,dread);
			}finally{
				try{
					curStep=6; dis.close(); is.close(); curStep=66; os.close();
				}catch(Throwable e){
				}
			}

			curStep=7; if (host.logLevel>=5) logEvent(5,"EVENT,mediaench load from web7 from "+epath+fn32+" to "+epath+fnCopy);
			// The per-instance copy is loaded first; when it cannot be made or loaded, the
			// downloaded file itself is tried.
			if (host.copyFile(epath+fn32,epath+fnCopy)){
				try{
					if (host.logLevel>=5) logEvent(5,"EVENT,mediaench load from web8");
					loadVerified(epath+fnCopy);
					if (host.logLevel>=5) logEvent(5,"EVENT,mediaench loaded5 from "+epath+fnCopy);
					return true;
				}catch(Throwable e){
					host.logWarning(3,"loadlib5 from "+epath+fnCopy,e);
				}
			}

			try{
				if (host.logLevel>=5) logEvent(5,"EVENT,mediaench load from web9");
				loadVerified(epath+fn32);
				if (host.logLevel>=5) logEvent(5,"EVENT,mediaench loaded6 from "+epath+fn32);
				return true;
			}catch(Throwable e){
				host.logWarning(3,"loadlib6 from "+epath+fn32,e);
			}
			
			if (host.logLevel>=5) logEvent(5,"EVENT,mediaench load from web ready");

			curStep=77;

		}catch(Throwable e){
			if (host.debugLevel>3) host.logError(3,"loadlib from e "+epath+" ("+PhoneEngine.intToStr(curStep)+") "+wpath,e);
		}
		return false;
	}

	/**
	 * Loads a library file that came from the web or its cache only when its SHA-256 is the setting
	 * libhash: a download or a file in the shared temp directory may have been changed or placed by
	 * another. Throws, as System.load does, when it is not loaded.
	 */
	private void loadVerified(String path) throws Exception{
		// The whole file is read and hashed; the hex form is padded to 64 digits so leading zero
		// bytes still compare, and case is ignored.
		byte[] digest=MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(path)));
		// An empty libHash setting rejects every file, so web and cache loading only work when a
		// hash is configured.
		if (host.libHash.length()<1 || !host.libHash.equalsIgnoreCase(String.format("%064x",new BigInteger(1,digest)))){
			throw new SecurityException("library hash is not libhash: "+path);
		}
		System.load(path);
	}

	@Override
	public void run(){
		try{
			try{
				host.setThreadName("mediaench");

				host.markStart("mediaench1");
				if (host.logLevel>=5) logEvent(5,"EVENT,mediaench thread start");

				int resstart=initNative();
				if (resstart>0){
					if (host.logLevel>=5) logEvent(5,"EVENT,mediaench thread stop with succ "+PhoneEngine.intToStr(version));
				}else{
					if (host.logLevel>=5) logEvent(5,"EVENT,mediaench thread stop with fail "+PhoneEngine.intToStr(resstart));
				}
			}catch(Throwable e){
				host.logException(3,"mediaench.run",e);
			}
			
			// Errors during the idle loop, such as an interrupt, end the loop and let the thread
			// finish.
			try{
				host.markRunning("mediaench122");
				while (!stopRequested) sleep(100);
			}catch(Throwable e){
			}
		}catch(Throwable fatal){ 
			PhoneEngine.logFatal("FATALCATCH: gf45t44");
		}
	}

	/**
	 * Stops the idle loop and resets this instance to state 1; the library is torn down when any
	 * instance ever initialised it, while peakState keeps its old value.
	 */
	public synchronized void shutdown(){
		try{
			stopRequested=true;
			setState(1);
			if (peakState>=3) GDestroy(0);
		}catch(Throwable e){
		}
	}

}
