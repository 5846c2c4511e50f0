/*
 * Runs one background job per thread on behalf of a phone engine. Each instance carries a task id
 * and its arguments, and most constructors start the thread at once. run() registers the job with
 * the engine by category, dispatches on taskType, leaves its outputs in result and answer or in
 * engine fields, and always ends through finish(). Other threads poll isDone() or block in
 * waitForCompletion(); that method creates lock so that finish() can wake them, while
 * requestStop() sets the volatile stopped flag checked by the wait helpers and reader loops. Video
 * jobs build ffmpeg and ffplay command lines, track the spawned processes in engine fields, and
 * chain further tasks that drain their output and stop them in two stages.
 */
package quarivia;

import java.applet.AudioClip;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import javax.swing.JOptionPane;

/**
 * Every argument field is assigned by the constructor before start() runs, so the new thread sees
 * those values when run() begins. Only stopped is volatile, because other threads change it while
 * the task is running; the other fields belong to the task thread once it has started.
 */
public class AsyncTask extends Thread
{

    /**
     * Task ids that run() dispatches on. Each has a readable name in taskName(). Ids 47 and 48
     * have no constant, so taskName reports them, like any other unlisted id, in the unknown form
     * with the number appended.
     */
    public static final int           TASK_NONE                  = 1;
    public static final int           TASK_CHECK_LICENSE         = 2;
    public static final int           TASK_CHECK_GEO             = 3;
    public static final int           TASK_HTTP_REQ              = 4;
    public static final int           TASK_API_REQ               = 5;
    public static final int           TASK_USER_LICENSE_KEY_INPUT= 6;
    public static final int           TASK_DNS_LOOKUP_SRV        = 7;
    public static final int           TASK_DNS_LOOKUP_A          = 8;
    public static final int           TASK_COMMON_INIT2          = 9;
    /**
     * The four API stop and exit tasks expect payload to be a SipStackHolder. They clear engine
     * once the holder has been handled.
     */
    public static final int           TASK_API_STOP              = 10;
    public static final int           TASK_API_FULL_STOP         = 11;
    public static final int           TASK_API_EXIT              = 12;
    public static final int           TASK_API_EXIT_EX           = 13;
    public static final int           TASK_LOCAL_IP_FROM_GOOGLE  = 14;
    public static final int           TASK_AUDIO_CLOSE_PLAYER    = 15;
    public static final int           TASK_AUDIO_CLOSE_RECORDER  = 16;
    public static final int           TASK_START_MEDIA           = 17;
    public static final int           TASK_PLAY_RINGTONE         = 18;
    public static final int           TASK_GET_AUDIO_CFG         = 19;
    public static final int           TASK_REFRESH_MIXERS        = 20;
    public static final int           TASK_LCC_ERR_DISPLAY       = 21;

    /**
     * These connection tasks are registered through registerWorkerTask in run(), together with the
     * ffmpeg and ffplay reader and stop tasks.
     */
    public static final int           TASK_WPAPI_TCP_SERVER      = 22;
    public static final int           TASK_WPAPI_TLS_SERVER      = 23;
    public static final int           TASK_WPAPI_TCP_CLIENT      = 24;
    public static final int           TASK_WPAPI_TCP_UDP         = 25;

    public static final int           TASK_WPAPI_SRV_TCP_CLIENT  = 26;
    public static final int           TASK_TLS_CERT_DOWNLOAD     = 27;
    public static final int           TASK_ASK_FOR_WHITELIST     = 28;
    public static final int           TASK_WRITE_TEXT_FILE       = 29;
    public static final int           TASK_WRITE_BINARY_FILE     = 30;

    public static final int           TASK_START_FFMPEG          = 31;
    public static final int           TASK_START_FFPLAY          = 32;
    public static final int           TASK_STOP_FFMPEG           = 33;
    public static final int           TASK_STOP_FFMPEG2          = 34;
    public static final int           TASK_STOP_FFPLAY           = 35;
    public static final int           TASK_STOP_FFPLAY2          = 36;

    /**
     * Reader tasks that drain a child process's stdout or stderr. START_FFMPEG and START_FFPLAY
     * create them once a process is alive, and STOP_FFMPEG or STOP_FFPLAY can be started from
     * them. intArg1 carries the line and, for ffplay, intArg2 carries the play type.
     */
    public static final int           TASK_FFMPEG_STDOUT         = 37;
    public static final int           TASK_FFMPEG_STDERR         = 38;
    public static final int           TASK_FFPLAY_STDOUT         = 39;
    public static final int           TASK_FFPLAY_STDERR         = 40;

    public static final int           TASK_GET_VIDEO_DEVICES     = 41;
    public static final int           TASK_CHECK_FFMPEG_BIN      = 42;
    public static final int           TASK_TEST                  = 43;
    public static final int           TASK_MAIN_LOGIC_PREINIT    = 44;

    public static final int           TASK_DNS_LOOKUP_G          = 45;
    public static final int           TASK_DELAYED_STARTUP_TASKS = 46;
    
    public static final int           TASK_GET_MIXER_INFO        = 49;
    /**
     * These two tasks take a closed-over object in payload, a BufferedReader or a Process, and act
     * on it off the calling thread.
     */
    public static final int           TASK_STOP_BUFFERED_READER  = 50;
    public static final int           TASK_PROCESS_DESTROY       = 51;
    public static final int           TASK_PROCESS_DESTROY2      = 52;

    public static final int           TASK_CHECK_FFMPEG_BIN_X    = 53;
    public static final int           TASK_STOP_AUDIO_CLIP       = 54;
    public static final int           TASK_HTTP_REQ_SCURL        = 55;

    /**
     * Shared engine that almost every case reads and writes. The API stop and exit cases set it to
     * null after their call, so the end-of-run log in run() is skipped for them.
     */
    PhoneEngine                       engine                     = null;
    /**
     * Read by waitWhileRunning, waitForCompletion, isDone and the reader loops, and written from
     * other threads through requestStop(); volatile makes the write visible to the looping thread
     * without locking.
     */
    volatile boolean                  stopped                    = false;
    /**
     * Set to true when run() begins and back to false in finish(); it tracks whether the body is
     * still executing, independently of stopped.
     */
    boolean                           running                    = false;
    int                               taskType                   = TASK_NONE;
    /**
     * Numeric outcome for callers that wait on the task. For example, DELAYED_STARTUP_TASKS sets 1
     * after its delay and 2 when it deleted a leftover log, REFRESH_MIXERS sets 1 when mixers
     * returned text, and the mixer, audio-config and media-start tasks store the value returned by
     * their call.
     */
    int                               result                     = 0;
    /**
     * Text outcome for the HTTP, API, DNS and local-address tasks. An empty reply is replaced by a
     * placeholder such as "-" or an error text, so a waiting caller never has to tell an empty
     * answer apart from a missing one.
     */
    String                            answer                     = "";
    /**
     * No constructor takes this flag, so it is false unless package code assigns it. The player
     * and recorder close tasks pass it to close(), the text-file writer passes it to
     * writeTextFile, and the ringtone task treats it as start versus stop.
     */
    boolean                           boolArg                    = false;
    /**
     * Meaning depends on the task: a delay in ms for COMMON_INIT2, a line number for the video
     * tasks, a DNS argument for the lookups, a length for the binary writer, or the marker value 5
     * for the delayed audio-clip stop.
     */
    int                               intArg1                    = 0;
    /**
     * For the ffplay tasks this is the play type: 5 is the direct local preview, 6 is the preview
     * of the outgoing stream, and any other value is treated as remote video, which START_FFPLAY
     * normalises to 2.
     */
    int                               intArg2                    = 0;
    /**
     * Main string argument, such as the request, host name, license key or file path. For
     * TASK_WRITE_TEXT_FILE it holds the text written, which is why the start log leaves it out.
     */
    String                            stringArg1                 = "";
    /**
     * Second string argument. The DNS lookups compare it with "forced", so it must not be null for
     * them; the field default is the empty string.
     */
    String                            stringArg2                 = "";
    /**
     * Object handed to the task: a handle, socket, process, reader, audio clip, media starter or
     * stack holder. Each case that uses it copies it to a local and sets the field to null, so the
     * finished thread object does not keep it reachable.
     */
    Object                            payload                    = null;
    /**
     * Created on demand by waitForCompletion and notified by finish(). It stays null when nobody
     * waits, and finish() then skips the notify and the extra registration.
     */
    Object                            lock                       = null;
    /**
     * Data written by TASK_WRITE_BINARY_FILE together with intArg1 and stringArg1. No constructor
     * sets it.
     */
    byte[]                            bytes                      = null;
    /**
     * Static, so it is shared by every ringtone task. 1 means a start is in progress, 0 means the
     * latest request was a stop, and -1 means no start is pending. A start that finds 0 after its
     * call has completed stops the ring again.
     */
    static  int                       lastRingState              = -1;
    
    /**
     * Name of this task's own type, obtained by passing a negative id to taskName.
     */
    String getCurrentTaskName()
    {
    	return taskName(-1);
    }
    
    /**
     * Maps a task id to the name used in logs and registration keys. A negative id selects the
     * task's own taskType. Any id without a case, for example 48, yields the unknown prefix
     * followed by PhoneEngine.intToStr of the id, so new constants need a case here to get a
     * readable name.
     */
    String taskName(int argTaskId)
    {
    	int taskId = argTaskId < 0 ? taskType : argTaskId;
    	switch (taskId)
    	{
        case TASK_NONE:
            return "MATASK_NONE";
        case TASK_CHECK_LICENSE:
            return "MATASK_CHECKLICENSE";
        case TASK_CHECK_GEO:
            return "MATASK_CHECKGEO";
        case TASK_HTTP_REQ:
            return "MATASK_HTTPREQ";
        case TASK_API_REQ:
            return "MATASK_APIREQ";
        case TASK_USER_LICENSE_KEY_INPUT:
            return "MATASK_USERLICENSEKEYINPUT";
        case TASK_DNS_LOOKUP_SRV:
            return "MATASK_DNSLOOKUP_SRV";
        case TASK_DNS_LOOKUP_A:
            return "MATASK_DNSLOOKUP_A";
        case TASK_COMMON_INIT2:
            return "MATASK_COMMONINIT2";
        case TASK_API_STOP:
            return "MATASK_API_Stop";
        case TASK_API_FULL_STOP:
            return "MATASK_API_FullStop";
        case TASK_API_EXIT:
            return "MATASK_API_Exit";
        case TASK_API_EXIT_EX:
            return "MATASK_API_ExitEx";
        case TASK_LOCAL_IP_FROM_GOOGLE:
            return "MATASK_LOCALIPFROMGOO";
        case TASK_AUDIO_CLOSE_PLAYER:
            return "MATASK_AUDICLOSE_PLAYER";
        case TASK_AUDIO_CLOSE_RECORDER:
            return "MATASK_AUDICLOSE_RECORDER";
        case TASK_START_MEDIA:
            return "MATASK_STARTMEDIA";
        case TASK_PLAY_RINGTONE:
            return "MATASK_PLAYRINGTONE";
        case TASK_GET_AUDIO_CFG:
            return "MATASK_GETAUDIOCFG";
        case TASK_REFRESH_MIXERS:
            return "MATASK_REFRESHMIXERS";

        case TASK_LCC_ERR_DISPLAY:
            return "MATASK_LCCERRDSPLAY";
  	      	        
        case TASK_WPAPI_TCP_SERVER:
            return "MATASK_WPAPI_TCPSERVER";
        case TASK_WPAPI_TLS_SERVER:
            return "MATASK_WPAPI_TLSSERVER";
        case TASK_WPAPI_TCP_CLIENT:
            return "MATASK_WPAPI_TCPCLIENT";
        case TASK_WPAPI_TCP_UDP:
            return "MATASK_WPAPI_TCPUDP";

 	    case TASK_WPAPI_SRV_TCP_CLIENT:
	            return "MATASK_WPAPI_SRVTCPCLIENT";
	    case TASK_TLS_CERT_DOWNLOAD:
	            return "MATASK_TLSCERTDOWNLOAD";
	    case TASK_ASK_FOR_WHITELIST:
	            return "MATASK_ASKFORWHITELIST";
 	    case TASK_WRITE_TEXT_FILE:
	            return "MATASK_WRITETEXTFILE";  
	    case TASK_WRITE_BINARY_FILE:
	    		return "MATASK_WRITEBINARYFILE"; 
   	    	
	    case TASK_START_FFMPEG:                  
	            return "MATASK_START_FFMPEG";
	    case TASK_START_FFPLAY:                  
	            return "MATASK_START_FFPLAY";
	    case TASK_STOP_FFMPEG:                  
	            return "MATASK_STOP_FFMPEG";
	    case TASK_STOP_FFMPEG2:                  
	            return "MATASK_STOP_FFMPEG2";
	    case TASK_STOP_FFPLAY:                  
	            return "MATASK_STOP_FFPLAY";
	    case TASK_STOP_FFPLAY2:                  
	            return "MATASK_STOP_FFPLAY2";
	    case TASK_FFMPEG_STDOUT:                  
	            return "MATASK_FFMPEG_STDOUT";
	    case TASK_FFMPEG_STDERR:                  
	            return "MATASK_FFMPEG_STDERR";
	    case TASK_FFPLAY_STDOUT:                  
	            return "MATASK_FFPLAY_STDOUT";
	    case TASK_FFPLAY_STDERR:                  
	            return "MATASK_FFPLAY_STDERR";
        case TASK_GET_VIDEO_DEVICES:                  
	            return "MATASK_GETVIDEODEVICES";
 	    case TASK_CHECK_FFMPEG_BIN:                  
	            return "MATASK_CHCECKFFMPEGBIN";         
 	    	case TASK_TEST:                  
            return "MATASK_TEST";
		case TASK_MAIN_LOGIC_PREINIT:
			return "MATASK_MAINLOGICPREINIT";
 	    	case TASK_DNS_LOOKUP_G:                  
                return "MATASK_DNSLOOKUP_G";
 	    case TASK_DELAYED_STARTUP_TASKS:                  
	            return "MATASK_DELAYEDSTARTUPTASKS";
 	    case TASK_GET_MIXER_INFO:                  
	            return "MATASK_GETMIXERINFO";
 	    case TASK_STOP_BUFFERED_READER:                  
	            return "MATASK_STOPBUFFEREDREADER";
 	    case TASK_PROCESS_DESTROY:                  
	            return "MATASK_PROCESSDESTROY";
 	    case TASK_PROCESS_DESTROY2:                  
	            return "MATASK_PROCESSDESTROY2";
   	    case TASK_CHECK_FFMPEG_BIN_X:                  
	            return "MATASK_CHCECKFFMPEGBINX";
   	    case TASK_STOP_AUDIO_CLIP:                  
	            return "MATASK_STOPAUDIOCLIP";
   	    case TASK_HTTP_REQ_SCURL:                  
            return "MATASK_HTTPREQ_SCURL";
	        }
    	
    	// Reached only for ids that none of the cases above returns for.
    	return "MATASK_UNKNOWN_"+PhoneEngine.intToStr(taskId);
    }

    /**
     * Prepares a task without starting its thread: taskType stays TASK_NONE unless the caller sets
     * it and the other fields before calling start() itself.
     */
    void setup(PhoneEngine argEngine)
    {
        setName("MAsyncTask");
        engine = argEngine;
        lock = null;
    }

    /**
     * Shared start path for every constructor that takes a task id. The fields are set before
     * start(), so the new thread sees engine and taskType; any argument fields assigned after
     * launch returns would race with run().
     */
    void launch(PhoneEngine argEngine, int taskToProcess)
    {
        setName("MAsyncTask");
        engine = argEngine;
        taskType = taskToProcess;
        lock = null;
        // Starts the thread at once, so the constructor returns while the job is already running;
        // callers that need its outcome must wait with waitForCompletion or poll isDone.
        start();
    }

    /**
     * The only constructor that does not start the thread.
     */
    public AsyncTask(PhoneEngine argEngine)
    {
        setup(argEngine);
    }

    public AsyncTask(PhoneEngine argEngine, int taskToProcess)
    {
        launch(argEngine, taskToProcess);
    }
    
    /**
     * The argument fields are assigned before launch() because launch starts the thread, and
     * assignments made before start() are visible to run().
     */
    public AsyncTask(PhoneEngine argEngine, int taskToProcess, Object argPayload)
    {
        payload = argPayload;
        launch(argEngine, taskToProcess);
    }

    public AsyncTask(PhoneEngine argEngine, int taskToProcess, Object argPayload, int argInt1)
    {
        intArg1 = argInt1;
        payload = argPayload;
        launch(argEngine, taskToProcess);
    }

    public AsyncTask(PhoneEngine argEngine, int taskToProcess, Object argPayload, String argString1)
    {
        stringArg1 = argString1;
        payload = argPayload;
        launch(argEngine, taskToProcess);
    }
   
    public AsyncTask(PhoneEngine argEngine, int taskToProcess, String argString1)
    {
        stringArg1 = argString1;
        launch(argEngine, taskToProcess);
    }

    public AsyncTask(PhoneEngine argEngine, int taskToProcess, String argString1, String argString2)
    {
        stringArg1 = argString1;
        stringArg2 = argString2;
        launch(argEngine, taskToProcess);
    }

    public AsyncTask(PhoneEngine argEngine, int taskToProcess, String argString1, String argString2, int argInt1)
    {
        stringArg1 = argString1;
        stringArg2 = argString2;
        intArg1 = argInt1;
        launch(argEngine, taskToProcess);
    }

    public AsyncTask(PhoneEngine argEngine, int taskToProcess, String argString1, String argString2, int argInt1, int argInt2)
    {
        stringArg1 = argString1;
        stringArg2 = argString2;
        intArg1 = argInt1;
        intArg2 = argInt2;
        launch(argEngine, taskToProcess);
    }

    public AsyncTask(PhoneEngine argEngine, int taskToProcess, int argInt1)
    {
        intArg1 = argInt1;
        launch(argEngine, taskToProcess);
    }

    public AsyncTask(PhoneEngine argEngine, int taskToProcess, int argInt1, int argInt2)
    {
        intArg1 = argInt1;
        intArg2 = argInt2;
        launch(argEngine, taskToProcess);
    }

    /**
     * Only sets the flag. The task notices it at its next check in a wait helper or reader loop,
     * or before the switch if it has not got that far. A running engine call is not interrupted.
     */
    public void requestStop()
    {
        try
        {
            stopped = true;
        }
        catch (Throwable t)
        {

        }
    }

    /**
     * Reports true when the task was stopped, the engine is exiting or the thread has ended. Any
     * exception, such as a null engine after an API stop task cleared it, also counts as done, so
     * a poller never spins on a broken task.
     */
    public boolean isDone()
    {
        try
        {
            if (stopped || engine.exiting || !isAlive())
            {
                return true;
            }

            return false;
        }
        catch (Throwable t)
        {
            return true;
        }
    }

    /**
     * Ends the task. It sets stopped so waits and loops end, wakes every thread blocked in
     * waitForCompletion on lock, clears running, and clears the engine's video-device task
     * reference for that task type. run() calls it on both its normal and its early exit. Any
     * exception is swallowed.
     */
    public void finish()
    {
        try
        {
            // The earlier value tells apart a stop from requestStop, which skips the extra
            // registration below, from a normal end.
            boolean wasStopped = stopped;
            stopped = true;

            // notifyAll requires holding the lock's monitor, hence the synchronized block; waiters
            // in waitForCompletion then return from wait(100) and see stopped.
            if (lock != null)
            {
                synchronized (lock)
                {
                    lock.notifyAll();
                }
            }

            running = false;
            // Only when another thread has waited on this task and the task was not stopped from
            // outside: the task is registered once more under its name and given up to 5000 ms
            // through waitWhileRunning while the engine is still running.
            if (lock != null && !wasStopped)
            {
                if (!engine.exiting && isAlive())
                {
                    engine.registerTask("MAsyncTask_"+taskName(taskType));
                    waitWhileRunning(5000);
                }
            }

            // The engine keeps a reference to the video-device listing task, which is released
            // here so a new listing can start.
            if (taskType == TASK_GET_VIDEO_DEVICES)
            {
                engine.videoDeviceTask = null;
            }
        }
        catch (Throwable t)
        {

        }
    }

    /**
     * Cancellable delay used mainly inside run(). It sleeps in 100 ms slices and returns true when
     * the time has passed while the task is still live, or false as soon as stopped, engine exit
     * or a dead thread is seen, or when an exception occurs. Callers use the boolean to decide
     * whether to go on.
     */
    private boolean waitWhileRunning(long milliSeconds)
    {
        try
        {
            // Below 100 ms no slice fits, so the delay is a single sleep with the state checked
            // before and after it. For example, waitWhileRunning(50) sleeps once and returns false
            // if a stop arrived during the sleep.
            if (milliSeconds < 100)
            {
                if (!stopped && !engine.exiting && isAlive())
                {
                    Thread.sleep(milliSeconds);
                    if (stopped || engine.exiting || !isAlive())
                    {
                        return false;
                    }

                    return true;
                }
                return false;
            }

            // The cast applies before the division, giving whole slices: 2500 ms gives 25 slices
            // and 2450 ms gives 24, so the wait can be up to 99 ms shorter than asked. The
            // elapsed-time check below ends the loop early if the sleeps overrun.
            int maxIterations = (int) milliSeconds / 100;
            long startTS = PhoneEngine.now();
            long i;
            for (i = 0; i < maxIterations; i++)
            {
                if (stopped || engine.exiting || !isAlive())
                {
                    return false;
                }

                // Ends the wait by wall clock when the sleeps took longer than asked, for example
                // under heavy load, and still reports success because no stop was seen.
                if (PhoneEngine.now() - startTS > milliSeconds)
                {
                    return true;
                }

                Thread.sleep(100);
            }

            // The state is checked once more after the final slice, so a stop during the last
            // sleep still returns false.
            if (stopped || engine.exiting || !isAlive())
            {
                return false;
            }

            return true;
        }
        catch (Throwable tInner)
        {
            if (engine != null)
            {
                engine.logException(3, "MAsyncTask Wait", tInner);
            }

            return false;
        }
    }

    /**
     * Blocks the caller for up to 10 seconds.
     */
    boolean waitForTask()
    {
        return waitForCompletion(10000);
    }

    /**
     * Called from another thread to wait for this task for up to milliSeconds. It returns false at
     * once if the task has already stopped or the engine is exiting. Otherwise it returns whether
     * at least one 100 ms wait on lock happened. A timeout also returns true, so callers should
     * check isDone() or the outputs rather than rely on the boolean alone.
     */
    boolean waitForCompletion(long milliSeconds)
    {
        boolean onceWaited = false;
        try
        {
            if (stopped || engine.exiting || !isAlive())
            {
                return false;
            }

            int maxIterations = (int) milliSeconds / 100;
            long startTS = PhoneEngine.now();
            long i = 0;
            // The lock is created before the first wait so that finish() has an object to notify.
            // Once it exists, finish() also takes the extra registration path.
            if (lock == null)
            {
                lock = new Object();
            }

            for (i = 0; i < maxIterations; i++)
            {
                // Returning onceWaited here means a task that ends before the first slice reports
                // false, and one that ends later reports true.
                if (stopped || engine.exiting || !isAlive())
                {
                    return onceWaited;
                }

                if (PhoneEngine.now() - startTS > milliSeconds)
                {
                    break;
                }

                if (lock != null)
                {
                    // wait(100) releases the monitor while waiting; a notifyAll from finish() ends
                    // it early, and the loop's next check then sees stopped.
                    synchronized (lock)
                    {
                        onceWaited = true;
                        lock.wait(100);
                    }
                }
                else
                {
                    break;
                }
            }

            if (engine != null)
            {
                if (engine.logLevel >= 3)
                {
                    // The warning is logged only for a real timeout, when the slices or the time
                    // ran out while the task is still running. A task that ended returned earlier
                    // through the check at the top of the loop.
                    if (i >= maxIterations || PhoneEngine.now() - startTS > milliSeconds)
                    {
                        if (!stopped && !engine.exiting && isAlive())
                        {
                            engine.log(3,
                                         "EVENT,(warn) thread wait timeout " + PhoneEngine.longToStr(milliSeconds) + " " + PhoneEngine.longToStr(maxIterations) + " for task: " +
                                         taskName(taskType));
                        }
                    }
                }
            }

            return onceWaited;
        }
        catch (Throwable tInner)
        {
            if (engine != null)
            {
            	// Any exception, including an InterruptedException from wait, is logged with the
            	// task name and ends the wait with whatever onceWaited holds.
            	engine.logException(3, "MAsyncTask abrupt termination "+taskName(taskType), tInner);
            }
        }
        
        return onceWaited;
    }

    ///////////////////////////////////////////////////////////////////
    // R U N
    ///////////////////////////////////////////////////////////////////
    @Override
    public void run()
    {
        // Sequence: mark running, register the task with the engine by category, log its
        // arguments, dispatch on taskType, log the duration and outputs, then call finish(). A
        // Throwable from any case is caught below and logged, and finish() still runs after it.
        try
        {
            running = true;

            if (engine != null)
            {
                // Every task with an engine is announced by name before its category registration,
                // including tasks that are not registered in any category below.
                engine.onTaskStart(taskName(taskType));

                // The category decides which engine registration is used. Tasks missing from every
                // branch, such as the DNS A and SRV lookups, the ffmpeg start and the remote-video
                // ffplay start, get no registration at all.
                if (taskType == TASK_START_MEDIA || taskType == TASK_CHECK_FFMPEG_BIN_X)
                {
                    // Media start and the forced ffmpeg binary check are registered as media
                    // tasks.
                    engine.registerMediaTask("MAsyncTask_"+taskName(taskType));
                }
                else if (taskType == TASK_STOP_BUFFERED_READER || taskType == TASK_PROCESS_DESTROY2 || taskType == TASK_CHECK_LICENSE)
                {
                    engine.registerTask("MAsyncTask_"+taskName(taskType));
                }
                else if (taskType == TASK_CHECK_GEO || taskType == TASK_HTTP_REQ || taskType == TASK_HTTP_REQ_SCURL ||taskType == TASK_API_REQ || taskType == TASK_USER_LICENSE_KEY_INPUT ||
	                     taskType == TASK_TLS_CERT_DOWNLOAD || taskType == TASK_DNS_LOOKUP_G || taskType == TASK_CHECK_FFMPEG_BIN ||
	                     taskType == TASK_DELAYED_STARTUP_TASKS)
                {
                    engine.registerTask("MAsyncTask_"+taskName(taskType));
                }
                else if (taskType == TASK_WRITE_TEXT_FILE)
                {
                    engine.registerTask("MAsyncTask_"+taskName(taskType));
                }
                else if (taskType == TASK_START_FFPLAY && intArg2 >= 5 || taskType == TASK_WPAPI_TCP_SERVER || taskType == TASK_STOP_AUDIO_CLIP ||
		                 taskType == TASK_WPAPI_TLS_SERVER || taskType == TASK_WPAPI_TCP_CLIENT || taskType == TASK_WPAPI_TCP_UDP ||
		                 taskType == TASK_FFMPEG_STDOUT || taskType == TASK_FFMPEG_STDERR || taskType == TASK_FFPLAY_STDOUT   ||
		                 taskType == TASK_FFPLAY_STDERR || taskType == TASK_STOP_FFMPEG || taskType == TASK_STOP_FFMPEG2      ||
		                 taskType == TASK_STOP_FFPLAY2)
                {
                    engine.registerWorkerTask("MAsyncTask_"+taskName(taskType));
                }

                if (engine.logLevel >= 5)
                {
                    // For text-file writes stringArg1 holds the file content, so only stringArg2,
                    // the file name, is printed.
                    if (taskType == TASK_WRITE_TEXT_FILE)
                    {
                        engine.log(5,
                                     "EVENT,async task start " + taskName(taskType) + " (pb: " + PhoneEngine.boolToStr(boolArg) + " pi1: " + PhoneEngine.intToStr(intArg1) + " pi2: " +
                                     PhoneEngine.intToStr(intArg2) + " p2: " + stringArg2 + ")");
                    }
                    else
                    {
                        engine.log(5,
                                     "EVENT,async task start " + taskName(taskType) + " (pb: " + PhoneEngine.boolToStr(boolArg) + " pi1: " + PhoneEngine.intToStr(intArg1) + " pi2: " +
                                     PhoneEngine.intToStr(intArg2) + " p1: " + stringArg1 + " p2: " + stringArg2 + ")");
                    }
                }
            }

            // Taken after registration and logging so that the duration in the end log covers only
            // the job itself.
            long startTS = PhoneEngine.now();

            // A stop requested between start() and this point skips the job. finish() is called
            // here because the return leaves the try block before the finish() call at the end of
            // run().
            if (stopped)
            {
                finish();
                return;
            }

            switch (taskType)
            {
                ////////////////////////////////////////////////////////////////////////////
                case TASK_NONE:
                    break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_CHECK_LICENSE:
                    // stringArg1 is passed through unchanged as the license value to check.
                    engine.checkLicense(stringArg1);
                    break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_CHECK_GEO:
                    engine.checkGeo(false);
                    break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_HTTP_REQ:
                {
                    // stringArg1 and stringArg2 are passed as the two request arguments. An empty
                    // reply becomes an error text so that the notification below never carries an
                    // empty result.
                    String s = engine.httpRequest(stringArg1, stringArg2);
                    if (s.length() < 1)
                    {
                        s = "ERROR: no answers";
                    }

                    answer = s;
                    // The listener receives the answer and the original request between fixed
                    // ANSWER and EOFANSWER markers with code 240; the SCURL variant below sends no
                    // notification.
                    engine.sendNotification("ANSWER,RESULT:"+s+", REQUEST:"+stringArg1+",EOFANSWER", 240);
                    if (engine.logLevel >= 5)
                    {
                        engine.log(5, "EVENT,http async api req answer is "+s);
                    }
                }
                break;
                ////////////////////////////////////////////////////////////////////////////

                case TASK_HTTP_REQ_SCURL:
                {
                    // Same request as TASK_HTTP_REQ, but the answer is only stored in answer and
                    // logged, for a caller that waits on this task.
                    String s = engine.httpRequest(stringArg1, stringArg2);
                    if (s.length() < 1)
                    {
                        s = "ERROR: no answers";
                    }

                    answer = s;
                    if (engine.logLevel >= 5)
                    {
                        engine.log(5, "EVENT,http scurl api req answer is "+s);
                    }
                }
                break;
                
                ////////////////////////////////////////////////////////////////////////////
                case TASK_API_REQ:
                {
                    // Contact existence query. An empty reply becomes "noneexists", which the
                    // contact check below then finds no entries in, so every listed contact is
                    // counted as missing.
                    String s = engine.apiRequest(stringArg1);
                    if (s.length() < 1)
                    {
                        s = "noneexists";
                    }

                    // The full reply goes to the listener with code 241 before it is cut for the
                    // log.
                    engine.sendNotification("SERVERCONTACTS,"+s, 241);

                    // Only the first 100 characters are kept in answer and in the log; the contact
                    // check below reads the whole answer.
                    String all = s;
                    if (s.length() > 100)
                    {
                        s = s.substring(0, 100);
                    }
                    answer = s;
                    if (engine.logLevel >= 5)
                    {
                        engine.log(5, "EVENT,api req answer is "+s);
                    }

                    // Uses the untruncated reply, so contacts past the first 100 characters are
                    // still classified.
                    handleContactListExistAnswer(all);
                }
                break;
                ////////////////////////////////////////////////////////////////////////////

                case TASK_USER_LICENSE_KEY_INPUT:
                {
                    // stringArg1 is passed as the key the user entered.
                    engine.licenseKeyInput(stringArg1);
                }
                break;

                ////////////////////////////////////////////////////////////////////////////
                // DNS Lookup SRV
                ////////////////////////////////////////////////////////////////////////////
                case TASK_DNS_LOOKUP_SRV:
                {
                    // Without a host nothing is counted or added to the pending list, so
                    // srvLookups and pendingLookups stay balanced.
                    if (stringArg1 == null || stringArg1.length() < 1)
                    {

                        engine.log(5, "EVENT,async task no dns lookup parameter a");

                        break;
                    }

                    // Count of SRV lookups in flight. It is decremented after the lookup and never
                    // below zero.
                    engine.srvLookups++;

                    boolean avoidDNSCache = false;
                    // "forced" in stringArg2 asks the lookup to bypass the DNS cache; any other
                    // value, including the default empty string, allows cached results.
                    if (stringArg2.equals("forced"))
                    {
                        avoidDNSCache = true;
                    }

                    // Key for the engine's pending-lookup list: "s", the thread id and the host,
                    // each joined by "+" and ended by ";". For thread 42 and host h the key is
                    // "s+42+h;". The thread id keeps concurrent lookups of the same host apart.
                    String s = "s+" + PhoneEngine.longToStr(Thread.currentThread().getId()) + "+" + stringArg1 + ";";
                    // The entry is appended only if no ";"-preceded copy of the key is already
                    // listed; it is removed again after the lookup.
                    if (!engine.pendingLookups.contains(";" + s))
                    {
                        engine.pendingLookups = engine.pendingLookups + s;
                    }

                    // intArg1 is passed through to dnsLookupSrv together with the cache choice.
                    String srvResult = engine.dnsLookupSrv(stringArg1, avoidDNSCache, intArg1);

                    if (srvResult == null || srvResult.length() < 1)
                    {
                        // "-" marks a failed or empty lookup, so callers can tell it apart from a
                        // lookup that has not finished.
                        srvResult = "-";
                    }

                    answer = srvResult;
                    if (engine.logLevel >= 5)
                    {
                        // One host is logged only at level 7 and above; every other host is logged
                        // from level 5.
                        if (engine.logLevel >= 7 || !stringArg1.equalsIgnoreCase("status.provider.example"))
                        {
                            engine.log(5, "EVENT,async task dns srv finished for " + stringArg1 + ": " + srvResult);
                        }
                    }

                    if (engine.srvLookups > 0)
                    {
                        engine.srvLookups--;
                    }

                    // The host and result fields are written before srvLookupDone is set to 1, so
                    // code that polls the flag finds the matching values already in place.
                    engine.lastSrvHost = stringArg1;
                    engine.lastSrvResult = srvResult;
                    engine.srvLookupDone = 1;
                    // Removes this lookup's key, which appended it at the end of the list.
                    engine.pendingLookups = engine.replaceStr(engine.pendingLookups, s, "");
                }
                break;
                ////////////////////////////////////////////////////////////////////////////

                case TASK_DNS_LOOKUP_G:
                {
                    // Combined lookup that can also move the SIP stack to a new server address
                    // when a server host now resolves to a different address.
                    if (stringArg1 != null && stringArg1.length() >= 1)
                    {
                        // The cached address is read before the new lookup so a change can be
                        // detected.
                        String oldAddress = engine.cachedAddress(stringArg1, false);

                        // stringArg2 names the preferred address type, which the engine turns into
                        // a number for dnsLookupG; intArg1 is passed through.
                        int typePreference = engine.addressTypePreference(stringArg2);
                        boolean fromAtask = true;

                        String newAddress = engine.dnsLookupG(stringArg1, intArg1, typePreference, fromAtask);

                        if (newAddress != null)
                        {
                            // answer keeps its previous value, the empty default, when the lookup
                            // returns null.
                            answer = newAddress;
                        }

                        // The host is removed from the comma-wrapped pending list even when the
                        // lookup failed. For example ",a,b," with host a becomes ",b,".
                        engine.pendingGLookups = engine.replaceStr(engine.pendingGLookups, ","+stringArg1+",", ",");
                        // Only a valid address longer than one character counts as resolved. The
                        // host is then appended to resolvedHosts without checking whether it is
                        // already there.
                        if (newAddress != null && newAddress.length() > 1 && engine.isValidAddress(newAddress))
                        {
                            engine.resolvedHosts = engine.resolvedHosts+stringArg1+",";
                            // A restart is considered only for a server host that had a non-empty
                            // cached address different from the new one, while the engine is not
                            // exiting in either way and a SIP core exists.
                            if (oldAddress != null && oldAddress.length() > 0 && !oldAddress.equals(newAddress) && engine.isServerHost(stringArg1) &&
                                !engine.softExiting && !engine.exiting && engine.sipCore != null)
                            {
                                if (engine.logLevel >= 2)
                                {
                                    engine.log(2,
                                                 "EVENT,server address changed for " + stringArg1 + " from " + oldAddress + " to " +
                                                 newAddress);
                                }

                                // The new address is applied before any restart, so a restart uses
                                // it.
                                engine.updateServerAddress(stringArg1, newAddress, true);

                                // The back-off exponent is the restart count from before this
                                // change is counted. Once one restart is counted, the next needs
                                // more than 60000*1*1*1 ms (1 minute) since the previous one;
                                // after two, more than 8 minutes (480000 ms); after three, more
                                // than 27 minutes. The product is long arithmetic because
                                // earlierRestarts is a long, so large counts do not overflow
                                // int.
                                long earlierRestarts = engine.restartCount;
                                // Stands in for "no earlier restart" when lastRestartTime is 0. At
                                // 9999999 ms it passes the back-off for up to five earlier
                                // restarts (60000*125 = 7500000) but not for six (60000*216 =
                                // 12960000).
                                long msecsSinceLastRestart = 9999999;

                                // lastRestartTime 0 means no restart has been recorded; otherwise
                                // the real gap is measured.
                                if (engine.lastRestartTime != 0)
                                {
                                    msecsSinceLastRestart = PhoneEngine.now() - engine.lastRestartTime;
                                }

                                // Count and time are recorded before deciding, so this address
                                // change is counted even when the back-off or a busy phone then
                                // prevents the restart.
                                engine.restartCount++;
                                engine.lastRestartTime = PhoneEngine.now();
                                engine.onServerAddressChange();

                                // The static flag and restartReason 6 tell other code why a
                                // restart may follow.
                                PhoneEngine.serverAddressChanged = true;
                                engine.restartReason = 6;

                                // A restart is attempted only when registration has progressed to
                                // state 2 or higher, no call is up, the last stack restart is at
                                // least 4000 ms old or the clock has gone backwards, and the phone
                                // is registered or registering.
                                if (engine.registrationState >= 2 && !engine.inCall() &&
                                    (engine.lastStackRestart == 0 || PhoneEngine.now() - engine.lastStackRestart >= 4000 || PhoneEngine.now() - engine.lastStackRestart < 0) &&
                                    (engine.registered || engine.registering))
                                {
                                    if (engine.registering)
                                    {
                                        // An ongoing registration is given up to 100 slices of 100
                                        // ms, 10 seconds in all, to finish before restarting, and
                                        // the wait ends early on a stop or engine exit.
                                        for (int i = 0; i < 100; i++)
                                        {
                                            if (!engine.registering || stopped || engine.exiting || !isAlive())
                                            {
                                                break;
                                            }

                                            Thread.sleep(100);
                                        }
                                    }

                                    // The conditions are checked again because up to 10 seconds
                                    // may have passed: a call may have started, or another restart
                                    // may have happened in the meantime.
                                    if ((engine.lastStackRestart == 0 || PhoneEngine.now() - engine.lastStackRestart >= 4000 || PhoneEngine.now() - engine.lastStackRestart < 0) &&
                                        !stopped && isAlive() && !engine.softExiting && !engine.exiting && engine.sipCore != null && !engine.inCall())
                                    {
                                        // back off: wait count^3 minutes between consecutive restarts
                                        if ((earlierRestarts < 1) ||
                                                (msecsSinceLastRestart > 60000*earlierRestarts*
                                                      earlierRestarts*
                                                      earlierRestarts))
                                        {
                                            if (engine.logLevel >= 2)
                                            {
                                                engine.log(2,
                                                             "EVENT,restart sipstack on server address change");
                                            }

                                            // Restarts the SIP stack with the arguments true and
                                            // 1.
                                            engine.sipCore.restart(true, 1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        engine.log(5, "EVENT,async task no dns lookup parameter g");
                    }
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                // DNS Lookup A
                ////////////////////////////////////////////////////////////////////////////
                case TASK_DNS_LOOKUP_A:
                {
                    // Same guard as the SRV lookup: with no host nothing is counted or added to
                    // the pending list.
                    if (stringArg1 == null || stringArg1.length() < 1)
                    {

                        engine.log(5, "EVENT,async task no dns lookup parameter a");

                        break;
                    }

                    // Count of A lookups in flight, decremented afterwards and never below zero.
                    engine.aLookups++;

                    boolean avoidDNSCache = false;
                    if (stringArg2.equals("forced"))
                    {
                        avoidDNSCache = true;
                    }

                    // Same key layout as the SRV lookup but with an "a" prefix, so SRV and A
                    // lookups of one host on one thread stay separate.
                    String s = "a+" + PhoneEngine.longToStr(Thread.currentThread().getId()) + "+" + stringArg1 + ";";
                    if (!engine.pendingLookups.contains(";" + s))
                    {
                        engine.pendingLookups = engine.pendingLookups + s;
                    }

                    String aResult;
                    // A non-zero dnsResolverMode sends the lookup through the engine's resolver
                    // path instead of dnsLookupA; both get the same host, cache choice and
                    // intArg1.
                    if (engine.dnsResolverMode != 0)
                    {
                        aResult = engine.dnsLookupResolver(stringArg1, avoidDNSCache, intArg1);
                    }
                    else
                    {
                        aResult = engine.dnsLookupA(stringArg1, avoidDNSCache, intArg1);
                    }

                    if (aResult == null || aResult.length() < 1)
                    {
                        // "-" marks a failed or empty lookup, as for SRV.
                        aResult = "-";
                    }

                    answer = aResult;
                    if (engine.logLevel >= 5)
                    {
                        if (engine.logLevel >= 7 || !stringArg1.equalsIgnoreCase("status.provider.example"))
                        {
                            engine.log(5, "EVENT,async task dns a finished for " + stringArg1 + ": " + aResult);
                        }
                    }

                    if (engine.aLookups > 0)
                    {
                        engine.aLookups--;
                    }

                    // As for SRV, the host and result are written before aLookupDone is set.
                    engine.lastAHost = stringArg1;
                    engine.lastAResult = aResult;
                    engine.aLookupDone = 1;
                    engine.pendingLookups = engine.replaceStr(engine.pendingLookups, s, "");
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_DELAYED_STARTUP_TASKS:
                {
                    // Startup work that is held back for 2500 ms, or for only 100 ms when port
                    // knocking is configured or the build level is below 4.
                    int delay = 2500;
                    if (PhoneEngine.portKnockA > 0 || PhoneEngine.portKnockB > 0)
                    {
                        delay = 100;
                    }
                    if (PhoneEngine.buildLevel < 4)
                    {
                        delay = 100;
                    }

                    // The whole block is skipped when a stop or engine exit happens during the
                    // delay, and result then stays 0.
                    if (waitWhileRunning(delay))
                    {
                        result = 1;

                        // Number returned by the first knocker's start(); knocking B is run only
                        // when it is below 7.
                        int knockedPorts = 0;

                        if (PhoneEngine.buildLevel < 4)
                        {
                            engine.log(5, "EVENT, "+engine.versionInfo+" "+engine.buildInfo+" txr");
                        }

                        engine.updateStatus(1, false);
                        // License messages are shown only when the license UI is enabled, a
                        // license result has been recorded and no key of at least 3 characters is
                        // set. Each known result code maps to one status text; other values show
                        // nothing.
                        if (engine.licenseUiEnabled > 0 && engine.licenseResult > 0 && (PhoneEngine.licenseKey == null || PhoneEngine.licenseKey.length() < 3))
                        {
                            // Result 1 is reported differently by demo level: below 1 as demo
                            // mode, 1 as basic features, and higher as the license being required.
                            if (engine.licenseResult == 1)
                            {
                                if (PhoneEngine.demoLevel < 1)
                                {
                                    engine.showStatus("Switched to demo mode on user abort");
                                }
                                else if (PhoneEngine.demoLevel == 1)
                                {
                                    engine.showStatus("Only basic features on user abort");
                                }
                                else
                                {
                                    engine.showStatus(PhoneEngine.licenseName+" required");
                                }
                            }
                            else if (engine.licenseResult == 2)
                            {
                                engine.showStatus(PhoneEngine.licenseKeyName+" is "+engine.licenseStatus.toLowerCase()+" or "+engine.licenseExpired);
                            }
                            else if (engine.licenseResult == 3)
                            {
                                engine.showStatus("The "+PhoneEngine.licenseKeyName+" have been set");
                            }
                            else if (engine.licenseResult == 4)
                            {
                                engine.showStatus(PhoneEngine.licenseName+" activated successfully");
                            }
                            else if (engine.licenseResult == 9)
                            {
                                engine.showStatus(engine.licenseStatus.toLowerCase()+" "+PhoneEngine.licenseKeyName);
                            }
                            else if (engine.licenseResult == 10)
                            {
                                engine.showStatus(PhoneEngine.licenseKeyName+" "+engine.licenseExpired);
                            }
                            else if (engine.licenseResult == 11)
                            {
                                engine.showStatus("The "+PhoneEngine.licenseKeyName+" is already used "+engine.licenseOwner);
                            }
                            else if (engine.licenseResult == 12)
                            {
                                engine.showStatus(PhoneEngine.licenseKeyName+" usage exceeeded");
                            }

                            // showMessageDialog is modal and blocks this task thread until the
                            // user closes it, so startupDone and everything after it wait for the
                            // dialog.
                            if (engine.canShowDialogs())
                            {
                                if (engine.licenseResult == 1)
                                {
                                    JOptionPane.showMessageDialog(null,
                                                                  "Switched to demo mode (on user abort)",
                                                                  engine.licenseStatus.toLowerCase()+" "+PhoneEngine.licenseName,
                                                                  JOptionPane.ERROR_MESSAGE);
                                }
                                else if (engine.licenseResult == 2)
                                {
                                    JOptionPane.showMessageDialog(null,
                                                                  PhoneEngine.licenseName+" error",
                                                                  PhoneEngine.licenseName+" "+engine.productName+" "+engine.productVersion,
                                                                  JOptionPane.ERROR_MESSAGE);
                                }
                                else if (engine.licenseResult == 3)
                                {
                                    JOptionPane.showMessageDialog(null,
                                                                  "Thank you. Your "+PhoneEngine.licenseKeyName+" appears to be valid at first glance and will be verified later.",
                                                                  PhoneEngine.licenseName+" Set",
                                                                  JOptionPane.INFORMATION_MESSAGE);
                                }
                                else if (engine.licenseResult == 4)
                                {
                                    JOptionPane.showMessageDialog(null,
                                                                  "Thank you. Your "+PhoneEngine.licenseKeyName+" have been applied.",
                                                                  PhoneEngine.licenseName+" Activated Successfully",
                                                                  JOptionPane.INFORMATION_MESSAGE);
                                }
                                else if (engine.licenseResult == 9)
                                {
                                    JOptionPane.showMessageDialog(null,
                                                                  engine.licenseStatus.toLowerCase()+" "+PhoneEngine.licenseKeyName,
                                                                  PhoneEngine.licenseName+" "+engine.productName+" "+engine.productVersion,
                                                                  JOptionPane.ERROR_MESSAGE);
                                }
                                else if (engine.licenseResult == 10)
                                {
                                    JOptionPane.showMessageDialog(null,
                                                                  PhoneEngine.licenseKeyName+" "+engine.licenseExpired,
                                                                  PhoneEngine.licenseName+" "+engine.productName+" "+engine.productVersion,
                                                                  JOptionPane.ERROR_MESSAGE);
                                }
                                else if (engine.licenseResult == 11)
                                {
                                    JOptionPane.showMessageDialog(null,
                                                                  PhoneEngine.licenseKeyName+" already used "+engine.licenseOwner,
                                                                  PhoneEngine.licenseName+" "+engine.productName+" "+engine.productVersion,
                                                                  JOptionPane.ERROR_MESSAGE);
                                }
                                else if (engine.licenseResult == 12)
                                {
                                    JOptionPane.showMessageDialog(null,
                                                                  PhoneEngine.licenseKeyName+" usage exceeeded",
                                                                  PhoneEngine.licenseName+" "+engine.productName+" "+engine.productVersion,
                                                                  JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        }

                        // Set after the license messages but before port knocking, registration
                        // and the video checks, so other code sees startup as done while this task
                        // is still working.
                        engine.startupDone = true;

                        // Knocking A creates a knocker in mode 14 and sends one knock message to
                        // each of three resolved hosts.
                        if (PhoneEngine.portKnockA > 0)
                        {
                            if (engine.logLevel >= 5)
                            {
                                engine.log(5,
                                             "EVENT,(portknock) init portknock A " + PhoneEngine.numToStr(PhoneEngine.portKnockInfo) + "/" +
                                             PhoneEngine.numToStr(PhoneEngine.portKnockA) + "/" + PhoneEngine.numToStr(PhoneEngine.portKnockB));
                            }

                            engine.portKnocker = new PortKnocker(engine);
                            engine.portKnocker.mode = 14;
                            int knockPort = 0;
                            // When knocking B is also configured, the first knocker starts on port
                            // 5454; otherwise start() is given 0.
                            if (PhoneEngine.portKnockB > 0)
                            {
                                knockPort = 5454;
                            }
                            knockedPorts = engine.portKnocker.start(knockPort);

                            // The knock message wraps a value from engine.decrypt between two
                            // encodings of the current time.
                            String _s1 = engine.decrypt("encrypted__5__HgM/A0gFTUwFDwcsTVxLYhs=");
                            String knockMessage = PhoneEngine.encodeTime(PhoneEngine.now())+_s1+PhoneEngine.encodeTime(PhoneEngine.now());
                            String        _host = "";
                            String        knockAddress = "";
                            // Three candidate hosts are tried in order: two built from
                            // serviceDomain and a third from engine.decrypt. Each one that
                            // resolves to a valid address gets a knock; a failed one is logged and
                            // skipped without stopping the loop.
                            for (int hostIndex = 0; hostIndex < 3; hostIndex++)
                            {
                                switch (hostIndex)
                                {
                                    case 0:
                                        _host = "host."+engine.serviceDomain;
                                        break;
                                    case 1:
                                        _host = "www."+engine.serviceDomain;
                                        break;
                                    case 2:
                                        _host = engine.decrypt("encrypted__5__FFsIF14MVhhDDg==");
                                        break;
                                }

                                // The second argument is passed unchanged to resolveHost.
                                knockAddress = engine.resolveHost(_host, 85587);

                                if (engine.isValidAddress(knockAddress))
                                {
                                    if (engine.logLevel >= 5)
                                    {
                                        engine.log(5,
                                                     "EVENT,(portknock) send portknock to " + PhoneEngine.numToStr(hostIndex) + " / " + _host + " / " +
                                                     knockAddress);
                                    }

                                    // Every knock goes to UDP-style send on port 59998 with the
                                    // same message.
                                    engine.portKnocker.send(knockAddress, 59998, knockMessage);
                                }
                                else
                                {
                                    if (engine.logLevel >= 5)
                                    {
                                        engine.log(5,
                                                     "WARNING,(portknock) send portknock failed to " + PhoneEngine.numToStr(hostIndex) + " / " + _host +
                                                     " / " + knockAddress);
                                    }
                                }
                            }
                        }

                        // Knocking B runs only when knocking A reported fewer than 7 ports,
                        // including when A was not configured and knockedPorts stayed 0.
                        if (PhoneEngine.portKnockB > 0)
                        {
                            if (knockedPorts < 7)
                            {
                                if (engine.logLevel >= 5)
                                {
                                    engine.log(5,
                                                 "EVENT,(portknock) init portknock B " + PhoneEngine.numToStr(PhoneEngine.portKnockInfo) + "/" +
                                                 PhoneEngine.numToStr(PhoneEngine.portKnockA) + "/" + PhoneEngine.numToStr(PhoneEngine.portKnockB));
                                }

                                // Knocker A is closed first: B takes its place and its port.
                                if (engine.portKnocker != null)
                                {
                                    engine.portKnocker.close();
                                }
                                engine.portKnocker = new PortKnocker(engine);
                                engine.portKnocker.mode = 14;
                                engine.portKnocker.start(5454);
                            }
                        }

                        // Gives the knocks 2400 ms before registration starts.
                        if (PhoneEngine.portKnockA > 0 || PhoneEngine.portKnockB > 0)
                        {
                            waitWhileRunning(2400);
                        }

                        if (engine.quarivia != null)
                        {
                            // Registers explicitly only when auto-registration is off, i.e. below
                            // 1.
                            if (engine.quarivia.auto_register < 1)
                            {
                                if (engine.sipCore != null)
                                {
                                    engine.sipCore.register();
                                }
                            }
                        }

                        // Each leftover stderr log from a native binary variant is deleted. result
                        // 2 tells the waiting caller that at least one was found.
                        if (engine.fileExists("quarivia_ns_lin64.bin.stderr.log"))
                        {
                            engine.deleteFile("quarivia_ns_lin64.bin.stderr.log");
                            result = 2;
                        }
                        if (engine.fileExists("quarivia_lin64.bin.stderr.log"))
                        {
                            engine.deleteFile("quarivia_lin64.bin.stderr.log");
                            result = 2;
                        }
                        if (engine.fileExists("quarivia_ns_lin32.bin.stderr.log"))
                        {
                            engine.deleteFile("quarivia_ns_lin32.bin.stderr.log");
                            result = 2;
                        }
                        if (engine.fileExists("quarivia_lin32.bin.stderr.log"))
                        {
                            engine.deleteFile("quarivia_lin32.bin.stderr.log");
                            result = 2;
                        }
                        if (engine.fileExists("quarivia_ns_lin.bin.stderr.log"))
                        {
                            engine.deleteFile("quarivia_ns_lin.bin.stderr.log");
                            result = 2;
                        }
                        if (engine.fileExists("quarivia_lin.bin.stderr.log"))
                        {
                            engine.deleteFile("quarivia_lin.bin.stderr.log");
                            result = 2;
                        }

                        boolean    continueExecution = true;

                        // The ffmpeg precheck applies only with video handling mode 2 and on
                        // platform types other than 0, 1 and 3.
                        if (engine.videoHandling == 2 && engine.platformType != 0 && engine.platformType != 1 && engine.platformType != 3)
                        {
                            // The check is skipped on platform types other than 2 and 5 unless
                            // videoPrecheckMode is above 7. Platforms 2 and 5 are always checked.
                            boolean skipCheck = engine.platformType != 2 && engine.platformType != 5 && PhoneEngine.videoPrecheckMode <= 7;

                            // The precheck runs only once per process, for desktop video, and only
                            // when the quick lookup found no ffmpeg path.
                            if (!skipCheck && !PhoneEngine.ffmpegPrechecked && PhoneEngine.isDesktopVideo() && engine.ffBinaryPath(false, true).length() < 1)
                            {
                                // wait until the phone is idle before checking the ffmpeg binaries
                                for (int i = 0; i < 600; i++)
                                {
                                    // The phone counts as idle when there has been no user
                                    // activity within 5000 ms and no call is up, and either
                                    // background checks are allowed or the engine is not busy.
                                    // With at most 600 polls of 2 seconds, the wait lasts up to 20
                                    // minutes.
                                    if ((engine.lastUserActivity == 0 || PhoneEngine.now() - engine.lastUserActivity > 5000) && !engine.inCall() &&
                                        (engine.allowBackgroundChecks || !engine.isBusy()))
                                    {
                                        continueExecution = true;
                                        break;
                                    }

                                    // Reset to false on every busy poll, so running out of polls
                                    // or stopping leaves the precheck and the device precheck
                                    // below skipped.
                                    continueExecution = false;

                                    if (stopped || engine.exiting || !isAlive())
                                    {
                                        break;
                                    }

                                    if (i == 0)
                                    {
                                        if (engine.startupLogLevel >= 7)
                                        {
                                            engine.log(7, "EVENT,will precheck ffmpeg binaries");
                                        }
                                    }

                                    Thread.sleep(2000);
                                }

                                if (continueExecution && !stopped && !engine.exiting && isAlive())
                                {
                                    if (engine.startupLogLevel >= 7)
                                    {
                                        engine.log(7, "EVENT,precheck ffmpeg binaries");
                                    }

                                    continueExecution = true;
                                    // The shared ffmpegCheckLock keeps this check from running at
                                    // the same time as TASK_CHECK_FFMPEG_BIN; without the lock
                                    // object the call runs unguarded.
                                    if (engine.ffmpegCheckLock!=null)
                                    {
                                        synchronized(engine.ffmpegCheckLock)
                                        {
                                            engine.ffBinaryPath(false, false);
                                        }
                                    }
                                    else
                                    {
                                        engine.ffBinaryPath(false, false);
                                    }
                                }
                                else
                                {
                                    continueExecution = false;
                                }
                            }
                        }

                        // Video devices are prechecked only in video handling mode 2, when the
                        // ffmpeg wait above did not give up, and when videoPrecheckMode is outside
                        // 0 to 2.
                        if (continueExecution && engine.videoHandling == 2)
                        {
                            if (PhoneEngine.videoPrecheckMode < 0 || PhoneEngine.videoPrecheckMode > 2)
                            {
                                if (PhoneEngine.isDesktopVideo())
                                {
                                    String s = engine.ffBinaryPath(true, true);
                                    // A non-empty ffmpeg path is required before asking for
                                    // devices.
                                    if (s.length() > 0)
                                    {
                                        if (engine.startupLogLevel >= 7)
                                        {
                                            engine.log(7, "EVENT,precheck video devices");
                                        }

                                        engine.precheckVideoDevices(0);
                                    }
                                }
                            }
                        }

                        // When knocking B is not used, the knocker is kept for another 4000 ms and
                        // then closed. The null check is repeated because the field is read again
                        // after the wait.
                        if (engine.portKnocker != null && PhoneEngine.portKnockB < 1)
                        {
                            waitWhileRunning(4000);
                            if (engine.portKnocker != null)
                            {
                                engine.portKnocker.close();
                                engine.portKnocker = null;
                            }
                        }
                    }
                }
                break;
                ////////////////////////////////////////////////////////////////////////////

                case TASK_COMMON_INIT2:
                {
                    // Optional delay in ms before the second init step; a stop during the delay
                    // does not skip commonInit2.
                    if (intArg1 > 0)
                    {
                        waitWhileRunning(intArg1);
                    }

                    if (engine != null)
                    {
                        engine.commonInit2();
                    }
                }
                break;
                ///////////////////////////////////////////////////////////////////////////
                case TASK_API_STOP:
                {
                    // The engine reference is cleared after the stack call, so the end-of-run log
                    // and the engine parts of finish() are skipped for this task.
                    stopSip();

                    engine = null;
                }
                break;

                case TASK_API_FULL_STOP:
                {
                    // Unlike TASK_API_STOP, this path first sets the static fullStopRequested flag
                    // inside fullStopSip.
                    fullStopSip();

                    engine = null;
                }
                break;

                ////////////////////////////////////////////////////////////////////////////

                case TASK_API_EXIT:
                {
                    // exitSip has no catch of its own, so an exception skips the engine reset and
                    // is logged by the catch at the end of run().
                    exitSip();

                    engine = null;
                }
                break;

                ////////////////////////////////////////////////////////////////////////////

                case TASK_API_EXIT_EX:
                {
                    exitSipEx();

                    engine = null;
                }
                break;

                case TASK_LOCAL_IP_FROM_GOOGLE:
                {
                    String s;

                    // Counter of local address lookups in flight. It is incremented before the
                    // call and decremented after it, but an exception from the call skips the
                    // decrement.
                    engine.localIpLookups++;

                    s = engine.localIpFromGoogle();
                    if (s == null || s.length() < 1)
                    {
                        s = "-";
                    }

                    answer = s;

                    engine.log(6, "EVENT,async task local addr from google: " + s);
                    // The engine's local address is replaced by the result, including the "-"
                    // placeholder when the lookup failed.
                    engine.localIp = s;

                    engine.localIpLookups--;
                }
                break;
                ////////////////////////////////////////////////////////////////////////////////////////////////
                case TASK_AUDIO_CLOSE_PLAYER:
                {
                    // The handle is moved to a local and the field cleared before close, so the
                    // task does not keep the player reachable; boolArg is passed to close.
                    PlayerHandle handle = (PlayerHandle) payload;

                    payload = null;

                    if (handle != null)
                    {
                        handle.close(boolArg);
                    }
                }
                break;
                ////////////////////////////////////////////////////////////////////////////////////////////////
                case TASK_AUDIO_CLOSE_RECORDER:
                {
                    RecorderHandle handle = (RecorderHandle) payload;

                    payload = null;
                    if (handle != null)
                    {
                        handle.close(boolArg);
                    }
                }
                break;
                ////////////////////////////////////////////////////////////////////////////////////////////////

                case TASK_GET_MIXER_INFO:
                {
                    // The value from getMixerInfo is exposed to a waiting caller through result.
                    result = engine.getMixerInfo();
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_WPAPI_TCP_SERVER:
                {
                    // Starts the engine's API server with argument 2; the TLS variant below passes
                    // 4. This call runs on this task thread.
                    engine.quarivia.wpapi.startServer(2);
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_WPAPI_TLS_SERVER:
                {
                    engine.quarivia.wpapi.startServer(4);
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_WPAPI_TCP_CLIENT:
                {
                    engine.quarivia.wpapi.startTcpClient();
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_WPAPI_TCP_UDP:
                {
                    engine.quarivia.wpapi.startTcpUdp();
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_WPAPI_SRV_TCP_CLIENT:
                {
                    // The task passes itself so the handler can use it, together with intArg1 and
                    // the accepted socket; the socket reference is dropped once the handler
                    // returns.
                    engine.quarivia.wpapi.handleSrvTcpClient(this, intArg1, (Socket) payload);
                    payload = null;
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_TLS_CERT_DOWNLOAD:
                {
                    engine.downloadTlsCert(false);
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_WRITE_TEXT_FILE:
                {
                    // fileTask points at this task for the duration of the write and is cleared
                    // afterwards.
                    engine.fileTask = this;
                    // stringArg1 is the content, stringArg2 the target file and boolArg a flag
                    // passed through to writeTextFile.
                    engine.writeTextFile(stringArg1, stringArg2, boolArg);
                    // The finished file name is removed from the shared pending list under
                    // pendingFilesLock, the lock guarding that list.
                    synchronized (engine.pendingFilesLock)
                    {
                        engine.pendingFiles = engine.replaceStr(engine.pendingFiles, ","+stringArg2+",", "");
                    }
                    engine.fileTask = null;
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_WRITE_BINARY_FILE:
                {
                    engine.fileTask = this;
                    // bytes and intArg1 describe the data and stringArg1 names the file; the
                    // pending entry is keyed on stringArg1 here rather than stringArg2.
                    engine.writeBinaryFile(bytes, intArg1, stringArg1);
                    synchronized (engine.pendingFilesLock)
                    {
                        engine.pendingFiles = engine.replaceStr(engine.pendingFiles, ","+stringArg1+",", "");
                    }
                    engine.fileTask = null;
                }
                break;
                ///////////////////////////////////////////////////////////////////////////
                // FFMpeg and FFPlay 
                ////////////////////////////////////////////////////////////////////////////
                case TASK_START_FFMPEG:
                {
                    // Video recording through an ffmpeg child process. It closes any previous
                    // readers and process, picks ports, fills a command template from codec,
                    // quality and platform settings, notifies the listener, then either leaves
                    // sending to an external module or starts ffmpeg and its reader tasks.
                    if (engine.logLevel >= 5)
                    {
                        engine.log(5, "EVENT,start ffmpeg on line: " + PhoneEngine.numToStr(intArg1));
                    }

                    // Readers and the process left from an earlier recording are closed first,
                    // each in its own try, so a failing close does not stop the others from being
                    // cleared.
                    if (engine.ffmpegStdout != null)
                    {
                        try
                        {
                            engine.ffmpegStdout.close();
                        }
                        catch (Throwable t)
                        {
                        }

                        engine.ffmpegStdout = null;
                    }

                    if (engine.ffmpegStderr != null)
                    {
                        try
                        {
                            engine.ffmpegStderr.close();
                        }
                        catch (Throwable t)
                        {
                        }

                        engine.ffmpegStderr = null;
                    }

                    if (engine.ffmpegProcess != null)
                    {
                        try
                        {
                            // An old process that is still alive is destroyed with true passed as
                            // the second argument; a dead one is only forgotten.
                            if (engine.isProcessAlive(engine.ffmpegProcess))
                            {
                                engine.destroyProcess(engine.ffmpegProcess, true);
                            }
                        }
                        catch (Throwable t)
                        {
                        }

                        engine.ffmpegProcess = null;
                    }

                    // Recording state: 3 while starting, 4 once ffmpeg is alive, 2 on a failed
                    // start; the stop tasks set 1 and then 0.
                    engine.ffmpegState = 3;
                    // Both numbers come from the negotiated send codec. The payload type is
                    // written into the RTP options, and the codec type selects the encoder below.
                    int payloadType = engine.payloadType(engine.sendCodec);
                    int codecType = engine.codecType(engine.sendCodec);

                    // Ports below 6 count as unset. The target port falls back to the local video
                    // port, then the configured port, then a random value between 15020 and 16000
                    // made even, so 15021 becomes 15022.
                    if (engine.videoTargetPort < 6)
                    {
                        engine.videoTargetPort = engine.localVideoPort;
                    }

                    if (engine.videoTargetPort < 6)
                    {
                        engine.videoTargetPort = engine.configVideoPort;
                    }

                    if (engine.videoTargetPort < 6)
                    {
                        engine.videoTargetPort = engine.randomInt(15020, 16000);
                        if (engine.videoTargetPort%2 != 0)
                        {
                            engine.videoTargetPort++;
                        }
                    }

                    // when the remote has same rtp port from us
                    if (engine.videoEndpoint != null && engine.videoEndpoint.remoteRtpPort == engine.localVideoPort)
                    {
                        engine.localVideoPort += 22;
                    }

                    // A port below 6 or above 65530 is replaced by a new random value in the same
                    // range; this random value is not made even.
                    if (engine.videoTargetPort < 6 || engine.videoTargetPort > 65530)
                    {
                        engine.videoTargetPort = engine.randomInt(15020, 16000);
                    }

                    // A missing video endpoint only produces a warning; the defaults below are
                    // used instead of its negotiated values.
                    if (engine.videoEndpoint == null)
                    {
                        if (engine.logLevel > 3)
                        {
                            engine.log(3, "WARNING,video ep is null on recording");
                        }
                    }

                    String sdp_ex = "";

                    // Default template of placeholders. Each one is replaced by one of the strings
                    // below, and some of those strings hold further placeholders, which is why the
                    // order of replacements matters.
                    String  control = "FFMPEGPATH VGENERAL VDEVICEALL -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";

                    // A configured camera command (recordMode 3) or screen command (recordMode 4)
                    // replaces the whole template but still goes through the same placeholder
                    // replacement.
                    if (engine.recordMode == 3 && engine.cameraCmd.length() > 0)
                    {
                        control = engine.cameraCmd;
                    }
                    else if (engine.recordMode == 4 && engine.screenCmd.length() > 0)
                    {
                        control = engine.screenCmd;
                    }

                    // Low-latency input flags; LOGLEVEL inside is filled from the engine log level
                    // below.
                    String general = "-loglevel LOGLEVEL -fflags nobuffer -flags low_delay -fflags discardcorrupt -flags2 fast -rtbufsize 1000k -max_delay 60 -avioflags direct -y -re -an";
                    String  device_all = "-f VDEVICETYPE VDEVICEINPUT";
                    // The scale filter limits the width to VWIDTH without upscaling. The height
                    // part is "-2" unless a height is configured; in ffmpeg, -2 keeps the aspect
                    // ratio with an even value.
                    String  processing = "-framerate VFPS -r VFPS -vf \"scale='min(VWIDTH,iw)':VHEIGHSTR\" -preset ultrafast -max_muxing_queue_size 0 -bufsize 0 -tcp_nodelay 1 -deadline realtime";
                    String  sdp = "-f rtp";
                    // The RTP target becomes address and port through formatAddress; packetization
                    // mode 0 prefixes this with h264_mode0 below.
                    String  rtp = "-payload_type VPAYLOAD rtp://VTARGETADDRESS";
                    // dshow is the default input type, used on Windows; macOS and Linux replace it
                    // below.
                    String  device_type = "dshow";
                    String  device_input = "-i video=\"VDEVICENAME\"";
                    String  device_name = engine.videoDevice;

                    String targetip = engine.videoTargetIp;
                    int        target_rtp_port = engine.videoTargetPort;
                    String  codecparams = "";
                    String  codec = "h264";

                    String h264_extra = "";
                    String h264_level;
                    String h264_profile;
                    String h264_pixelformat;
                    int        h264_crf;
                    int        h264_maxrate;
                    int        h264_qscale;

                    int        fps;

                    int        width;
                    int        height;
                    String  height_str = "-2";

                    String  loglevel = "warning";

                    String  client_conf = "";

                    // With external video handling in mode 3 and indirect video, the target comes
                    // from the endpoint's remote sender URI, and the port from that URI defaults
                    // to the current target port.
                    if (engine.videoHandling == 3  && engine.videoDirect==0 && engine.videoEndpoint != null)
                    {
                        String remoteSenderURI = engine.videoEndpoint.remoteSenderUri();
                        targetip = engine.hostFromUri(remoteSenderURI);
                        target_rtp_port = engine.portFromUri(remoteSenderURI, target_rtp_port);
                    }

                    if (engine.videoEndpoint != null)
                    {
                        client_conf = engine.videoEndpoint.client.codecConfig(payloadType);
                    }

                    // ffmpeg writes the session description to video_rec.sdp in the data
                    // directory; TASK_START_FFPLAY type 6 waits for this file to build the stream
                    // preview.
                    sdp_ex = sdp+" -sdp_file \""+engine.dataDir+engine.el+"video_rec.sdp\"";

                    // Test video and a non-empty engine.ip both replace the device input with a
                    // file: "true" selects movie.mkv, and any other value is used as the input
                    // path itself.
                    if (engine.testVideo > 0)
                    {
                        device_all = "-i movie.mkv";
                    }

                    if (engine.ip.length() > 0)
                    {
                        if (engine.ip.equalsIgnoreCase("true"))
                        {
                            device_all = "-i movie.mkv";
                        }
                        else
                        {
                            device_all = "-i "+engine.ip;
                        }
                    }

                    if (engine.gopSize > -1)
                    {
                        if (engine.gopSize < 0)
                        {
                            general = general+" -g 60";
                        }
                        else
                        {
                            processing = processing+" -g "+PhoneEngine.numToStr(engine.gopSize);
                        }
                    }
                    

                    // The codec type selects encoder and parameters: -1020 h264, -1029 libx265,
                    // -1025 vp8, -1028 vp9, -1022 h263, -1023 h261, -1024 theora, -1021 libxvid
                    // and -1027 mpeg2video. Any other value keeps h264 with empty codec
                    // parameters.
                    if (codecType == -1020)
                    {
                        codec = "h264";
                        // H264_LEVELH264_EXTRA is two placeholders written together, so the extra
                        // profile text follows the level with no separator.
                        codecparams = "-profile:v H264_PROFILE -pix_fmt H264_PIXELFORMAT -level:v H264_LEVELH264_EXTRA -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";

                        // The endpoint's packetization mode defaults to 1 when it cannot be
                        // parsed. Mode 0 makes ffmpeg send single NAL unit packets through the
                        // h264_mode0 RTP flag.
                        int packetizationMode = PhoneEngine.parseIntDef(engine.packetizationMode(engine.videoEndpoint, payloadType), 1);
                        if (packetizationMode == 0)
                        {
                            rtp = "-rtpflags h264_mode0 "+rtp;
                        }
                    }
                    else if (codecType == -1029)
                    {
                        codec = "libx265";
                        codecparams = "-profile:v main -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
                    }
                    else if (codecType == -1025)
                    {
                        codec = "vp8";
                        codecparams = "-crf VCRF -b:v VBANDWIDTHk";
                    }
                    else if (codecType == -1028)
                    {
                        codec = "vp9";
                        codecparams = "-crf VCRF -b:v VBANDWIDTHk";
                    }
                    else if (codecType == -1022)
                    {
                        codec = "h263";
                        codecparams = "";
                    }
                    else if (codecType == -1023)
                    {
                        codec = "h261";
                        codecparams = "";
                    }
                    else if (codecType == -1024)
                    {
                        codec = "theora";
                        codecparams = "";
                    }
                    else if (codecType == -1021)
                    {
                        codec = "libxvid";
                        codecparams = "-qscale:v VQSCALE";
                    }
                    else if (codecType == -1027)
                    {
                        codec = "mpeg2video";
                        codecparams = "-qscale:v VQSCALE";
                    }

                    // The quality level picks a preset of bitrate, size, quality factors, frame
                    // rate and h264 profile and level. Values below 1 and 7 to 9 get the HD
                    // preset, 10 gets HIGH, and 18 and above get 4K.
                    int        qualityLevel = engine.videoQuality(engine.videoEndpoint, payloadType);

                    if (qualityLevel<1 || qualityLevel==7 || qualityLevel==8 || qualityLevel==9)
                    {
                        // HD
                        h264_maxrate = 2000;
                        width = 1280;
                        height = 720;
                        h264_crf = 28;
                        h264_qscale = 14;
                        fps = 24;
                        h264_pixelformat = "yuv420p";
                        h264_profile = "high";
                        // h264ProfileMode 7 forces baseline and 8 forces main, only within the HD
                        // preset.
                        if (engine.h264ProfileMode == 7)
                        {
                            h264_profile = "baseline";
                        }
                        else if (engine.h264ProfileMode == 8)
                        {
                            h264_profile = "main";
                        }
                        h264_level = "4.1";
                    }
                    else
                    {
                        if (qualityLevel <= 2) // allowed values from 1 to 2 included
                        {
                            // VERY LOW
                            h264_maxrate = 192;
                            width = 176;
                            height = 144;
                            h264_crf = 40;
                            h264_qscale = 20;
                            fps = 5;
                            h264_pixelformat = "yuv420p";
                            h264_profile = "baseline";
                            h264_level = "1.1";
                        }
                        else if (qualityLevel <= 4) // allowed values from 3 to 4 included
                        {
                            // LOW
                            h264_maxrate = 192;
                            width = 320;
                            height = 240;
                            h264_crf = 38;
                            h264_qscale = 18;
                            fps = 10;
                            h264_pixelformat = "yuv420p";
                            h264_profile = "baseline";
                            h264_level = "1.2";
                        }
                        else if (qualityLevel < 9) // allowed values from 5 to 6 included
                        {
                            // MEDIUM
                            h264_maxrate = 800;
                            width = 640;
                            height = 480;
                            h264_crf = 35;
                            h264_qscale = 16;
                            fps = 18;
                            h264_pixelformat = "yuv420p";
                            h264_profile = "baseline";
                            h264_level = "2.2";
                        }
                        else if (qualityLevel <= 10) // value 10
                        {
                            // HIGH
                            h264_maxrate = 3000;
                            width = 1600;
                            height = 1200;
                            h264_crf = 24;
                            h264_qscale = 10;
                            fps = 25;
                            h264_pixelformat = "yuv420p";
                            h264_profile = "high";
                            h264_level = "4.2";
                        }
                        else if (qualityLevel <= 12) // allowed values from 11 to 12 included
                        {
                            // FULL HD
                            h264_maxrate = 5000;
                            width = 1920;
                            height = 1080;
                            h264_crf = 22;
                            h264_qscale = 8;
                            fps = 30;
                            h264_pixelformat = "yuv420p";
                            h264_profile = "high";
                            h264_level = "4.2";
                        }
                        else if (qualityLevel <= 17) // allowed values from 13 to 17 included
                        {
                            // QHD
                            h264_maxrate = 8000;
                            width = 2560;
                            height = 1440;
                            h264_crf = 20;
                            h264_qscale = 6;
                            fps = 30;
                            h264_pixelformat = "yuv420p";
                            h264_profile = "high";
                            h264_level = "5.1";
                        }
                        else // from 18
                        {
                            // 4K
                            h264_maxrate = 11000;
                            width = 3840;
                            height = 2160;
                            h264_crf = 18;
                            h264_qscale = 4;
                            fps = 30;
                            h264_pixelformat = "yuv420p";
                            h264_profile = "high";
                            h264_level = "6.2";
                        }
                    }

                    // For h264 the negotiated profile-level-id, when it parses, replaces the
                    // preset's profile, pixel format and level and adds extra text. Non-empty
                    // overrides then win over both.
                    if (codecType == -1020)
                    {
                        String profileLevelId = engine.profileLevelId(engine.videoEndpoint, payloadType, false);
                        if (engine.parseProfileLevelId(profileLevelId))
                        {
                            h264_profile = engine.parsedProfile;
                            h264_pixelformat = engine.parsedPixelFormat;
                            h264_level = engine.parsedLevel;
                            h264_extra = engine.parsedExtra;
                        }

                        if (engine.h264ProfileOverride.length() > 0)
                        {
                            h264_profile = engine.h264ProfileOverride;
                        }
                        if (engine.pixelFormatOverride.length() > 0)
                        {
                            h264_pixelformat = engine.pixelFormatOverride;
                        }
                        if (engine.h264LevelOverride.length() > 0)
                        {
                            h264_level = engine.h264LevelOverride;
                        }
                    }

                    // A positive negotiated maximum only lowers the preset. For example HD's 2000
                    // with a maximum of 1500 gives -maxrate 1500k and -bufsize 3000k, because
                    // VBUFFSIZE is twice the rate.
                    int  maxrate_conf = engine.maxBitrate(engine.videoEndpoint, payloadType);
                    if (maxrate_conf > 0 && maxrate_conf < h264_maxrate)
                    {
                        h264_maxrate = maxrate_conf;
                    }

                    // A negotiated frame rate of at least 3 lowers the preset rate but never
                    // raises it; MEDIUM's 18 with a maximum of 15 becomes 15.
                    int  fps_conf = engine.maxFps(engine.videoEndpoint,  payloadType);
                    if (fps_conf>=3 && fps_conf<fps)
                    {
                        fps = fps_conf;
                    }

                    // Configured width and height replace the preset. A height also switches the
                    // scale height to min(VHEIGH,ih), so the frame is never scaled up.
                    if (engine.videoWidth > 0)
                    {
                        width = engine.videoWidth;
                    }

                    if (engine.videoHeight > 0)
                    {
                        height = engine.videoHeight;
                        height_str = "'min(VHEIGH,ih)'";
                    }

                    // ffmpeg log verbosity follows the engine level: above 10 debug, 9 to 10
                    // verbose, 6 to 8 info, 5 info only with test video and warning otherwise, 4
                    // warning, 2 to 3 error, and quiet at 1 or below.
                    if (engine.logLevel > 10)
                    {
                        loglevel = "debug";
                    }
                    else if (engine.logLevel > 8)
                    {
                        loglevel = "verbose";
                    }
                    else if (engine.logLevel > 5)
                    {
                        loglevel = "info";
                    }
                    else if (engine.logLevel >= 5)
                    {
                        if (engine.testVideo > 0)
                        {
                            loglevel = "info";
                        }
                        else
                        {
                            loglevel = "warning";
                        }
                    }
                    else if (engine.logLevel > 3)
                    {
                        loglevel = "warning";
                    }
                    else if (engine.logLevel > 1)
                    {
                        loglevel = "error";
                    }
                    else
                    {
                        loglevel = "quiet";
                    }

                    if (engine.isMac())
                    {
                        device_type = "avfoundation";
                    }
                    else if (PhoneEngine.isLinux())
                    {
                        device_type = "v4l2";
                    }

                    // Screen recording uses a fixed capture device per platform: on Linux x11grab
                    // with display :0.0 offset by 100,200, on macOS device 0, and on Windows the
                    // named screen recorder device.
                    if (engine.recordMode == 4)
                    {
                        if (PhoneEngine.isWindows())
                        {
                            device_name = "screen-capture-recorder";
                        }
                        else if (engine.isMac())
                        {
                            device_name = "0";
                        }
                        else
                        {
                            device_type = "x11grab";
                            device_name = ":0.0+100,200";
                        }
                    }
                    else if ((device_name.length() < 1 || device_name.equalsIgnoreCase("default")) && engine.testVideo < 1)
                    {
                        if (PhoneEngine.isWindows())
                        {
                            String s = engine.getVideoDeviceList(1, false);
                            String firstDevice = engine.firstToken(s, "\r\n", true);
                            firstDevice = firstDevice.trim();
                            if (engine.logLevel >= 5)
                            {
                                engine.log(5,
                                             "EVENT,"+"video device found as "+firstDevice+" ("+
                                             engine.replaceAllStr(s, "\r\n", ",", true)+")");
                            }
                            if (firstDevice.length() > 0)
                            {
                                device_name = firstDevice;
                            }

                            if (device_name.length() < 1 || device_name.equalsIgnoreCase("default"))
                            {
                                device_all = "-f vfwcap -i 0";
                            }
                        }
                        else if (engine.isMac())
                        {
                            device_name = "default";
                        }
                        else
                        {
                            device_input = "-i /dev/video0";
                        }
                    }

                    // Order matters. VDEVICEALL is expanded before VDEVICETYPE, VDEVICEINPUT and
                    // VDEVICENAME, which it contains. VCODECPARAMS comes before VCODEC, which is
                    // its prefix, VHEIGHSTR before VHEIGH, and VTARGETADDRESS before VTARGETIP.
                    // Moving a longer placeholder after its prefix would leave a corrupted
                    // argument.
                    String  cmdline = control
                          .replace("FFMPEGPATH", engine.ffBinaryPath(true, false))
                          .replace("VGENERAL", general)
                          .replace("VDEVICEALL", device_all)
                          .replace("VCODECPARAMS", codecparams)
                          .replace("VPROCESSING", processing)
                          .replace("VSDP", sdp_ex)
                          .replace("VRTP", rtp)
                          .replace("VDEVICETYPE", device_type)
                          .replace("VDEVICEINPUT", device_input)
                          .replace("VDEVICENAME", device_name)
                          .replace("VCODECPARAMS", codecparams)
                          .replace("VTARGETADDRESS", engine.formatAddress(targetip, target_rtp_port))
                          .replace("VTARGETIP", targetip)
                          .replace("VTARGETPORT", PhoneEngine.intToStr(target_rtp_port))
                          .replace("VCODEC", codec)
                          .replace("VPAYLOAD", PhoneEngine.intToStr(payloadType))
                          .replace("H264_PROFILE", h264_profile)
                          .replace("H264_PIXELFORMAT", h264_pixelformat)
                          .replace("H264_LEVEL", h264_level)
                          .replace("H264_EXTRA", h264_extra)
                          .replace("VFPS", PhoneEngine.intToStr(fps))
                          .replace("VCRF", PhoneEngine.intToStr (h264_crf))
                          .replace("VQSCALE", PhoneEngine.intToStr (h264_qscale))
                          .replace("VBANDWIDTH", PhoneEngine.intToStr (h264_maxrate))
                          .replace("VBUFFSIZE", PhoneEngine.intToStr(h264_maxrate*2))
                          .replace("VWIDTH", PhoneEngine.intToStr(width))
                          .replace("VHEIGHSTR", height_str)
                          .replace("VHEIGH", PhoneEngine.intToStr(height))
                          .replace("LOGLEVEL", loglevel)
                    ;

                    engine.log(5, "EVENT,ffmpeg video cmd: " + cmdline);

                    // Without an explicit line in intArg1, the endpoint's line is used for the
                    // notification.
                    int line = intArg1;
                    if (engine.videoEndpoint != null)
                    {
                        if (intArg1 < 1)
                        {
                            line = engine.videoEndpoint.line;
                        }
                        engine.log(5, "EVENT,video endpoint is line: " + PhoneEngine.intToStr(line) + " call-id: " + engine.videoEndpoint.callId);
                    }
                    else
                    {
                        engine.log(5, "EVENT,video endpoint is null");
                    }

                    // The notification reports recording mode 3 (camera) or 4 (screen); any other
                    // recordMode is reported as 3.
                    int recmode = engine.recordMode;
                    if (recmode != 3 && recmode != 4)
                    {
                        recmode = 3;
                    }
                    // fmtp "in-band-parameter-sets=1" on its own is reported as empty.
                    String fmtp = engine.fmtpParams(engine.videoEndpoint, payloadType);
                    if (fmtp.equals("in-band-parameter-sets=1"))
                    {
                        fmtp = "";
                    }
                    // Comma-separated VIDEO,START record for the listener with mode, line,
                    // addresses, codec, quality, rates, frame rates, size and h264 parameters. The
                    // values are not escaped, so commas inside them would shift fields.
                    String s = "VIDEO,START,"+PhoneEngine.intToStr(recmode) +","+PhoneEngine.intToStr(line) +","+
                               engine.tx +","+
                               targetip +","+PhoneEngine.intToStr(target_rtp_port) +","+
                               engine.codecName(codecType) +","+PhoneEngine.intToStr(payloadType) +","+
                               PhoneEngine.intToStr(qualityLevel) +","+PhoneEngine.intToStr(h264_maxrate) +","+
                               PhoneEngine.intToStr(engine.maxBitrate(engine.videoEndpoint, payloadType)) +","+
                               PhoneEngine.intToStr(fps) +","+
                               PhoneEngine.intToStr(engine.maxFps(engine.videoEndpoint, payloadType)) +","+
                               PhoneEngine.intToStr(width) +","+PhoneEngine.intToStr(height) +","+
                               engine.profileLevelId(engine.videoEndpoint, payloadType, false) +","+
                               h264_profile +","+
                               h264_pixelformat +","+
                               h264_level +","+
                               engine.packetizationMode(engine.videoEndpoint, payloadType) +","+
                               fmtp +",";
                    // Without an endpoint, or with direct video, the agent, platform and
                    // manufacturer fields are left empty but kept, so the field count stays the
                    // same.
                    if (engine.videoEndpoint == null || engine.videoDirect >= 1)
                    {
                        s = s + ",,,";
                    }
                    else
                    {
                        s = s +
                            engine.videoEndpoint.userAgent +","+engine.videoEndpoint.platform +","+engine.videoEndpoint.client.manufacturer +",";
                    }
                    s += device_name+","+client_conf;

                    engine.sendNotification(s, 242);

                    // The first video call is remembered in the "wasvideocall" setting. The stored
                    // value is loaded only while the cached one is still -1, and is saved only
                    // when it is below 1.
                    if ((engine.videoHandling != 3 || engine.videoDirect == 1) && engine.wasVideoCall < 1)
                    {
                        if (engine.wasVideoCall < 0)
                        {
                            engine.wasVideoCall = engine.loadSetting("wasvideocall", -1);
                        }

                        if (engine.wasVideoCall < 1)
                        {
                            engine.wasVideoCall = 1;
                            engine.saveSetting("wasvideocall", engine.wasVideoCall);
                        }
                    }

                    // In mode 3 an external module sends the video; only the sending flag is set,
                    // and no process is started.
                    if (engine.videoHandling == 3)
                    {
                        engine.videoSending = true;
                        engine.log(5, "EVENT,suppressing ffmpeg recording. handled from external module");
                    }
                    else
                    {
                        // The command line is split into an argument array for exec, so quoted
                        // device names and titles stay single arguments as far as splitCommandLine
                        // keeps them together.
                        String[] commands = engine.splitCommandLine(cmdline);

                        engine.ffmpegProcess = Runtime.getRuntime().exec(commands);

                        // The process must be alive straight after exec to count as started; it is
                        // then recorded as the current recording endpoint, which the stream
                        // preview waits for.
                        if (engine.isProcessAlive(engine.ffmpegProcess))
                        {
                            engine.recordingEndpoint = engine.videoEndpoint;
                            engine.ffmpegState = 4;

                            engine.videoSending = true;

                            if (engine.logLevel >= 5)
                            {
                                engine.log(5, "EVENT,ffmpeg video recording started");

                                // The constructor starts each reader thread, so no reference is
                                // kept.
                                new AsyncTask(engine, TASK_FFMPEG_STDOUT, intArg1);
                                new AsyncTask(engine, TASK_FFMPEG_STDERR, intArg1);
                            }
                        }
                        else
                        {
                            // A process that died at once is destroyed and forgotten, and the
                            // state becomes 2.
                            if (engine.ffmpegProcess != null)
                            {
                                try
                                {
                                    engine.ffmpegProcess.destroy();
                                }
                                catch (Throwable t)
                                {
                                }

                                engine.ffmpegProcess = null;
                            }

                            engine.ffmpegState = 2;

                            if (engine.logLevel >= 2)
                            {
                                engine.log(2, "WARNING,ffmpeg failed to start video record");
                            }
                        }
                    }
                }
                break;

                ////////////////////////////////////////////////////////////////////////////
                // FFPLAY
                ////////////////////////////////////////////////////////////////////////////

                case TASK_START_FFPLAY:
                {
                    // Video playback through ffplay. intArg2 selects the direct local preview (5),
                    // the preview of the outgoing stream (6) or remote video. Old readers and
                    // process of that type are closed, a command is built, and ffplay is started
                    // unless an external module handles the video.
                    if (engine.videoEndpoint == null)
                    {
                        if (engine.logLevel > 3)
                        {
                            engine.log(3, "EVENT,video ep is null on playback");
                        }
                    }
                    // Without an explicit line, the endpoint's line is stored into intArg1, and
                    // the reader and stop tasks started later receive that value.
                    if (intArg1 < 1 && engine.videoEndpoint != null)
                    {
                        intArg1 = engine.videoEndpoint.line;
                    }
                    if (engine.logLevel >= 5)
                    {
                        engine.log(5, "EVENT,start ffplay on line: " + PhoneEngine.numToStr(intArg1) + " type: " + engine.playTypeName(intArg2));
                    }

                    // Both values are written into the ffplay templates: the reorder queue for the
                    // RTP input and the value passed to -max_delay.
                    int reorderQueueSize = 40;
                    int maxDelay = 1000000;

                    // Each play type has its own state, readers and process fields on the engine,
                    // so only the slot for intArg2 is reset; state 1 marks it as being restarted.
                    switch (intArg2)
                    {
                        ////////////////////////////////////////////
                        case 5:
                        {
                            engine.previewState = 1;

                            if (engine.previewStdout != null)
                            {
                                try
                                {
                                    engine.previewStdout.close();
                                }
                                catch (Throwable t)
                                {
                                }

                                engine.previewStdout = null;
                            }

                            if (engine.previewStderr != null)
                            {
                                try
                                {
                                    engine.previewStderr.close();
                                }
                                catch (Throwable t)
                                {
                                }

                                engine.previewStderr = null;
                            }

                            if (engine.previewProcess != null)
                            {
                                try
                                {
                                    if (engine.isProcessAlive(engine.previewProcess))
                                    {
                                        engine.destroyProcess(engine.previewProcess, true);
                                    }
                                }
                                catch (Throwable t)
                                {
                                }

                                engine.previewProcess = null;
                            }
                        }
                        break;
                        ////////////////////////////////////////////
                        case 6:
                        {
                            engine.streamPreviewState = 1;

                            if (engine.streamPreviewStdout != null)
                            {
                                try
                                {
                                    engine.streamPreviewStdout.close();
                                }
                                catch (Throwable t)
                                {
                                }

                                engine.streamPreviewStdout = null;
                            }

                            if (engine.streamPreviewStderr != null)
                            {
                                try
                                {
                                    engine.streamPreviewStderr.close();
                                }
                                catch (Throwable t)
                                {
                                }

                                engine.streamPreviewStderr = null;
                            }

                            if (engine.streamPreviewProcess != null)
                            {
                                try
                                {
                                    if (engine.isProcessAlive(engine.streamPreviewProcess))
                                    {
                                        engine.destroyProcess(engine.streamPreviewProcess, true);
                                    }
                                }
                                catch (Throwable t)
                                {
                                }

                                engine.streamPreviewProcess = null;
                            }
                        }
                        break;
                        ////////////////////////////////////////////
                        default:
                        {
                            engine.remoteVideoState = 1;

                            if (engine.remoteStdout != null)
                            {
                                try
                                {
                                    engine.remoteStdout.close();
                                }
                                catch (Throwable t)
                                {
                                }

                                engine.remoteStdout = null;
                            }

                            if (engine.remoteStderr != null)
                            {
                                try
                                {
                                    engine.remoteStderr.close();
                                }
                                catch (Throwable t)
                                {
                                }

                                engine.remoteStderr = null;
                            }

                            if (engine.remoteVideoProcess != null)
                            {
                                try
                                {
                                    if (engine.isProcessAlive(engine.remoteVideoProcess))
                                    {
                                        engine.destroyProcess(engine.remoteVideoProcess, true);
                                    }
                                }
                                catch (Throwable t)
                                {
                                }

                                engine.remoteVideoProcess = null;
                            }
                        }
                        break;
                        ////////////////////////////////////////////
                    }

                    String  targetip = engine.videoTargetIp;
                    int        target_port = engine.remoteVideoPort;

                    // Only for remote video handled externally in mode 3: the target comes from
                    // the endpoint's receiver URI, and the endpoint's own receiver is stopped and
                    // closed before playback is handed over.
                    if (engine.videoHandling == 3  && engine.videoDirect==0 && engine.videoEndpoint != null && intArg2 < 5)
                    {
                        String remoteReceiverURI = engine.videoEndpoint.remoteReceiverUri();
                        targetip = engine.hostFromUri(remoteReceiverURI);
                        target_port = engine.portFromUri(remoteReceiverURI, target_port);
                        if (engine.videoEndpoint.receiver != null)
                        {
                            try
                            {
                                engine.videoEndpoint.stopReceiving();
                                engine.videoEndpoint.receiver.close();
                                engine.videoEndpoint.receiver = null;
                            }
                            catch (Throwable t)
                            {
                            }
                        }
                    }

                    String  device_name = engine.videoDevice;
                    String  loglevel = "warning";

                    // Same mapping as for ffmpeg, except that level 5 without test video falls
                    // through to the level-above-3 branch and also gets warning.
                    if (engine.logLevel > 10)
                    {
                        loglevel = "debug";
                    }
                    else if (engine.logLevel > 8)
                    {
                        loglevel = "verbose";
                    }
                    else if (engine.logLevel > 5)
                    {
                        loglevel = "info";
                    }
                    else if (engine.logLevel >= 5 && engine.testVideo > 0)
                    {
                        loglevel = "info";
                    }
                    else if (engine.logLevel > 3)
                    {
                        loglevel = "warning";
                    }
                    else if (engine.logLevel > 1)
                    {
                        loglevel = "error";
                    }
                    else
                    {
                        loglevel = "quiet";
                    }

                    String  command;

                    // The direct preview reads the camera itself instead of an RTP stream.
                    if (intArg2 == 5)
                    {
                        // The two placeholders are written together because device_type ends in a
                        // space on Windows and is empty elsewhere, so no stray space appears on
                        // other platforms.
                        String  device_all = "VDEVICETYPEVDEVICEINPUT";
                        String  device_input = "-i video=\"VDEVICENAME\"";
                        String  device_type = "-f dshow ";
                        if (!PhoneEngine.isWindows())
                        {
                            device_type = "";
                        }

                        if ((device_name.length() < 1 || device_name.equalsIgnoreCase("default")))
                        {
                            if (PhoneEngine.isWindows())
                            {
                                String s = engine.getVideoDeviceList(1, false);
                                String firstDevice = engine.firstToken(s, "\r\n", true);
                                firstDevice = firstDevice.trim();
                                if (engine.logLevel >= 5)
                                {
                                    engine.log(5,
                                                 "EVENT,"+"video device found as "+firstDevice+" ("+
                                                 engine.replaceAllStr(s, "\r\n", ",", true)+")");
                                }
                                if (firstDevice.length() > 0)
                                {
                                    device_name = firstDevice;
                                }

                                if (device_name.length() < 1 || device_name.equalsIgnoreCase("default"))
                                {
                                    device_all = "-f vfwcap -i 0";
                                }
                            }
                            else if (engine.isMac())
                            {
                                device_name = "default";
                            }
                            else
                            {
                                device_input = "-i /dev/video0";
                            }
                        }

                        // The window title is stored on the engine so TASK_STOP_FFPLAY can find
                        // the window; a configured title replaces the default.
                        engine.previewTitle = engine.appTitle()+" -Local video preview direct";

                        if (engine.previewTitleSetting.length() > 0)
                        {
                            engine.previewTitle = engine.previewTitleSetting;
                        }

                        // EXTRAPARAMS sits directly before -hide_banner, so every extra option
                        // added below ends in a space.
                        String  control = "FFPLAYPATH VDEVICEALL -loglevel LOGLEVEL -flags low_delay -vf setpts=0 -deadline realtime -fflags nobuffer -flags2 fast -max_delay "+PhoneEngine.numToStr(maxDelay)+" -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 EXTRAPARAMS-hide_banner -window_title \""+engine.previewTitle+"\" -an -preset ultrafast -tune zerolatency";

                        if (engine.previewCmd.length() > 0)
                        {
                            control = engine.previewCmd;
                        }

                        if (engine.ip.length() > 0)
                        {
                            if (engine.ip.equalsIgnoreCase("true"))
                            {
                                device_all = "-i movie.mkv";
                            }
                            else
                            {
                                device_all = "-i "+engine.ip;
                            }
                        }

                        // Only the device placeholders are filled here; EXTRAPARAMS, LOGLEVEL and
                        // FFPLAYPATH are filled after the branches for all three types.
                        command = control
                              .replace("VDEVICEALL", device_all)
                              .replace("VDEVICETYPE", device_type)
                              .replace("VDEVICEINPUT", device_input)
                              .replace("VDEVICENAME", device_name)
                        ;
                    }
                    else if (intArg2 == 6)
                    {
                        // The stream preview needs the SDP that ffmpeg writes when recording
                        // starts. It waits up to 30 slices of 100 ms, 3 seconds in all, for the
                        // recording endpoint to match and the file to appear, plus 1 more second
                        // if the file is still missing.
                        String        sdpFileName = engine.dataDir+engine.el+"video_rec.sdp";
                        if (engine.recordingEndpoint != engine.videoEndpoint || !engine.fileExists(sdpFileName))
                        {
                            if (engine.logLevel >= 9)
                            {
                                if (engine.recordingEndpoint != engine.videoEndpoint)
                                {
                                    engine.log(9, "EVENT,wait for ffmpeg process A");
                                }
                                if (!engine.fileExists(sdpFileName))
                                {
                                    engine.log(9, "EVENT,wait for ffmpeg process B");
                                }
                            }

                            for (int i = 0; i < 30; i++)
                            {
                                waitWhileRunning(100);
                                if (engine.recordingEndpoint == engine.videoEndpoint && engine.fileExists(sdpFileName))
                                {
                                    break;
                                }
                            }

                            if (!engine.fileExists(sdpFileName))
                            {
                                waitWhileRunning(1000);
                            }

                            if (engine.logLevel >= 9)
                            {
                                engine.log(9, "EVENT,wait for ffmpeg process finished");
                            }
                        }

                        // Falls back to a video_rec.sdp in the working directory when the
                        // data-directory copy is missing.
                        String s = "";
                        if (engine.fileExists(sdpFileName))
                        {
                            s = engine.readFile(sdpFileName, false);
                        }
                        else if (engine.fileExists("video_rec.sdp"))
                        {
                            s = engine.readFile("video_rec.sdp", false);
                        }

                        // Fewer than 10 characters counts as no SDP. The break leaves the whole
                        // TASK_START_FFPLAY case, so no process is started and the preview state
                        // stays 1.
                        if (s.length() < 10)
                        {
                            if (engine.logLevel >= 5)
                            {
                                engine.log(5, "WARNING,ffplay preview stream failed because no sdp found: "+sdpFileName);
                            }
                            break;
                        }

                        // The preview port is derived once: the target port minus 20 (15022 gives
                        // 15002), otherwise random between 13020 and 14020, made even. It is moved
                        // down by 22 when it clashes with the media, local video or endpoint
                        // ports, and redrawn if it ends up out of range.
                        if (engine.previewPort < 6)
                        {
                            engine.previewPort = engine.videoTargetPort-20;
                            if (engine.previewPort < 6)
                            {
                                engine.previewPort = engine.randomInt(13020, 14020);
                            }
                            if (engine.previewPort%2 != 0)
                            {
                                engine.previewPort++;
                            }

                            if (engine.mediaRtpPort == engine.previewPort || engine.localVideoPort == engine.previewPort)
                            {
                                engine.previewPort -= 22;
                            }
                            if (engine.videoEndpoint != null)
                            {
                                if (engine.videoEndpoint.remoteRtpPort == engine.previewPort || engine.videoEndpoint.localPort == engine.previewPort)
                                {
                                    engine.previewPort -= 22;
                                }
                            }
                            if (engine.previewPort < 6 || engine.previewPort > 65530)
                            {
                                engine.previewPort = engine.randomInt(13020, 14020);
                            }
                        }

                        // The recorder's SDP is copied with the m=video port replaced by the
                        // preview port and the c= address replaced by the target IP, then written
                        // as video_preview.sdp for ffplay.
                        s = engine.replaceBetween(s, "\nm=video ", " RTP", PhoneEngine.numToStr(engine.previewPort));
                        s = engine.replaceBetween(s, "\nc=IN IP4 ", "\r", engine.videoTargetIp);

                        sdpFileName = engine.dataDir+engine.el+"video_preview.sdp";
                        engine.writeFile(s, sdpFileName);
                        // The written file is checked before use; when it is missing the case ends
                        // like the no-SDP path above.
                        if (!engine.fileExists(sdpFileName))
                        {
                            engine.log(5, "WARNING,ffplay preview stream failed because no sdp2 found: "+sdpFileName);
                            break;
                        }

                        device_name = "rtp";

                        engine.streamPreviewTitle = engine.appTitle()+" -Local video preview stream";

                        if (engine.streamPreviewTitleSetting.length() > 0)
                        {
                            engine.streamPreviewTitle = engine.streamPreviewTitleSetting;
                        }

                        String  control = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay "+PhoneEngine.numToStr(maxDelay)+" -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \""+engine.streamPreviewTitle+"\" -an -preset ultrafast -tune zerolatency -reorder_queue_size "+PhoneEngine.intToText(reorderQueueSize)+" -protocol_whitelist file,rtp,udp -i SDPFILE";

                        if (engine.streamPreviewCmd.length() > 0)
                        {
                            control = engine.streamPreviewCmd;
                        }

                        command = control
                              .replace("SDPFILE", sdpFileName)
                        ;
                    }
                    else
                    {
                        // Remote video plays from the engine's remote SDP file, which is created
                        // through createSdp when missing; if it is still missing, nothing is
                        // started.
                        device_name = "rtp";
                        String sdpFileName = engine.dataDir+engine.el+engine.remoteSdpFile;
                        if (sdpFileName.length() < 2 || !engine.fileExists(sdpFileName))
                        {
                            engine.createSdp(null, 2, "", "play_selfcamera");
                            sdpFileName = engine.dataDir+engine.el+engine.remoteSdpFile;
                            if (sdpFileName.length() < 2 || !engine.fileExists(sdpFileName))
                            {
                                engine.log(5, "WARNING,ffplay failed because no sdp found");
                                break;
                            }
                        }

                        String remoteVideoWindowTitle = engine.appTitle()+" -Remote video";
                        if (engine.remotePeer.length() > 0)
                        {
                            remoteVideoWindowTitle = remoteVideoWindowTitle+" from: "+engine.remotePeer;
                        }

                        if (engine.remoteTitleSetting.length() > 0)
                        {
                            remoteVideoWindowTitle = engine.remoteTitleSetting;
                        }

                        // Stored for TASK_STOP_FFPLAY, which uses it to find the remote window.
                        engine.remoteTitle = remoteVideoWindowTitle;
                        String  control = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay "+PhoneEngine.numToStr(maxDelay)+" -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \""+remoteVideoWindowTitle+"\" -an -preset ultrafast -tune zerolatency -reorder_queue_size "+PhoneEngine.intToText(reorderQueueSize)+" -protocol_whitelist file,rtp,udp -i SDPFILE";
                        if (engine.remoteCmd.length() > 0)
                        {
                            control = engine.remoteCmd;
                        }

                        command = control
                              .replace("SDPFILE", sdpFileName)
                        ;
                    }

                    /////////////////////////////////////////////////////////////////////
                    // CONTROLS
                    /////////////////////////////////////////////////////////////////////

                    String  extra_params = "";

                    if (engine.windowBorder == 0)
                    {
                        extra_params = extra_params+"-noborder ";
                    }

                    // Window options come from the remote settings, or from the preview settings
                    // for types 5 and 6, where an unset size of -1 becomes 480 by 360.
                    int         alwaysontop = engine.remoteOnTop;
                    if (intArg2 >= 5)
                    {
                        alwaysontop = engine.previewOnTop;
                    }
                    int        x = engine.remoteWidth;
                    int        y = engine.remoteHeight;
                    int        left = engine.remoteLeft;
                    int        top = engine.remoteTop;

                    if (intArg2 >= 5)
                    {
                        x = engine.previewWidth;
                        y = engine.previewHeight;
                        if (x == -1)
                        {
                            x = 480;
                        }
                        if (y == -1)
                        {
                            y = 360;
                        }
                        left = engine.previewLeft;
                        top = engine.previewTop;
                    }

                    // With automatic placement and no left position configured for either window,
                    // previews go to x 1 and remote video to x 482, next to a 480-wide preview.
                    // The top becomes 28 only when no left or top is configured for either window.
                    if (engine.autoPlaceWindows != 0)
                    {
                        if (engine.remoteLeft == -1 && engine.previewLeft == -1)
                        {
                            if (intArg2 >= 5)
                            {
                                left = 1;
                            }
                            else
                            {
                                left = 482;
                            }
                        }
                        if (engine.remoteTop == -1 && engine.previewTop == -1 && engine.remoteLeft == -1 && engine.previewLeft == -1)
                        {
                            top = 28;
                        }
                    }

                    if (alwaysontop > 0)
                    {
                        extra_params = extra_params+"-alwaysontop ";
                    }
                    // Only positive values become options, so 0 and -1 leave placement to ffplay.
                    if (x > 0)
                    {
                        extra_params = extra_params+"-x "+PhoneEngine.numToStr(x)+" ";
                    }
                    if (y > 0)
                    {
                        extra_params = extra_params+"-y "+PhoneEngine.numToStr(y)+" ";
                    }
                    if (left > 0)
                    {
                        extra_params = extra_params+"-left "+PhoneEngine.numToStr(left)+" ";
                    }
                    if (top > 0)
                    {
                        extra_params = extra_params+"-top "+PhoneEngine.numToStr(top)+" ";
                    }

                    // These three placeholders are filled for every play type; a custom command
                    // that lacks them is left as it is.
                    String  cmdline = command
                          .replace("EXTRAPARAMS", extra_params)
                          .replace("LOGLEVEL", loglevel)
                          .replace("FFPLAYPATH", engine.ffBinaryPath(false, false))
                    ;

                    if (engine.logLevel >= 5)
                    {
                        engine.log(5, "EVENT,ffplay video cmd: " + cmdline);
                    }

                    // The notification describes the receive codec, with the same profile-level-id
                    // parsing and overrides as recording, starting from main, 4.1 and yuv420p.
                    int payloadType = engine.payloadType(engine.receiveCodec);
                    int codecType = engine.codecType(engine.receiveCodec);
                    int qualityLevel = engine.videoQuality(engine.videoEndpoint, payloadType);

                    String  h264_profile = "main";
                    String  h264_level = "4.1";
                    String  h264_pixelformat = "yuv420p";

                    if (codecType == -1020)
                    {
                        String profileLevelId = engine.profileLevelId(engine.videoEndpoint, payloadType, false);
                        if (engine.parseProfileLevelId(profileLevelId))
                        {
                            h264_profile = engine.parsedProfile;
                            h264_pixelformat = engine.parsedPixelFormat;
                            h264_level = engine.parsedLevel;
                        }

                        if (engine.h264ProfileOverride.length() > 0)
                        {
                            h264_profile = engine.h264ProfileOverride;
                        }
                        if (engine.pixelFormatOverride.length() > 0)
                        {
                            h264_pixelformat = engine.pixelFormatOverride;
                        }
                        if (engine.h264LevelOverride.length() > 0)
                        {
                            h264_level = engine.h264LevelOverride;
                        }
                    }

                    String client_conf = "";
                    if (engine.videoEndpoint != null)
                    {
                        client_conf = engine.videoEndpoint.client.codecConfig(payloadType);
                    }

                    int line_id = -1;
                    if (engine.videoEndpoint != null)
                    {
                        line_id = engine.videoEndpoint.line;
                    }

                    // Types below 5 are normalised to 2 and written back to intArg2, so the state
                    // switches below and the reader tasks see 2 for remote video.
                    int          playType = 2;
                    if (intArg2 >= 5)
                    {
                        playType = intArg2;
                    }
                    intArg2 = playType;

                    String fmtp = engine.fmtpParams(engine.videoEndpoint, payloadType);
                    if (fmtp.equals("in-band-parameter-sets=1"))
                    {
                        fmtp = "";
                    }

                    // Play variant of the VIDEO,START record. Its size fields carry the window
                    // size, and two empty fields keep the field count equal to the recording
                    // record.
                    String  s = "VIDEO,START,"+PhoneEngine.intToStr(playType) +","+PhoneEngine.intToStr(line_id) +","+
                               engine.tx +","+
                               targetip +","+PhoneEngine.intToStr (target_port) +","+
                               engine.codecName(codecType) +","+PhoneEngine.intToStr(payloadType) +","+
                               PhoneEngine.intToStr(qualityLevel) +","+PhoneEngine.intToStr(engine.maxBitrate(engine.videoEndpoint, payloadType)) +","+
                               ","+PhoneEngine.intToStr(engine.maxFps (engine.videoEndpoint, payloadType)) +","+
                               ","+PhoneEngine.intToStr(x) +","+PhoneEngine.intToStr(y) +","+
                               engine.profileLevelId(engine.videoEndpoint, payloadType, false) +","+
                               h264_profile +","+
                               h264_pixelformat +","+
                               h264_level +","+
                               engine.packetizationMode(engine.videoEndpoint, payloadType) +","+
                               fmtp +",";
                    if (engine.videoEndpoint == null || engine.videoDirect >= 1)
                    {
                        s = s +
                            ",,,";
                    }
                    else
                    {
                        s = s +
                            engine.videoEndpoint.userAgent +","+engine.videoEndpoint.platform +","+engine.videoEndpoint.client.manufacturer +",";
                    }
                    s += device_name+","+client_conf+",";

                    // Only remote playback is reported to the listener; previews are not.
                    if (intArg2 < 5)
                    {
                        engine.sendNotification(s, 243);
                    }

                    // ffplay is started only when no external module handles the video and no test
                    // play is set; otherwise the slot is just marked running below.
                    if (engine.videoHandling != 3 && engine.testPlay <= 0)
                    {
                        if (engine.logLevel >= 7)
                        {
                            engine.log(7, "EVENT,ffplay process starting...");
                        }

                        String[] commands = engine.splitCommandLine(cmdline);

                        Process p = null;
                        boolean readerr = false;
                        if (!readerr)
                        {
                            p = Runtime.getRuntime().exec(commands);
                        }

                        if (readerr)
                        {
                            engine.log(1, "EVENT,"+"FFPLAY");
                        }
                        else if (engine.isProcessAlive(p))
                        {
                            if (engine.logLevel >= 5)
                            {
                                engine.log(5, "EVENT,ffplay video playback started. type: " + engine.playTypeName(intArg2));
                            }
                            switch (intArg2)
                            {
                                ////////////////////////////////////////////
                                case 5:
                                {
                                    engine.previewState = 4;
                                    engine.previewProcess = p;
                                    engine.previewRunning = true;
                                }
                                break;
                                ////////////////////////////////////////////
                                case 6:
                                {
                                    engine.streamPreviewState = 4;
                                    engine.streamPreviewProcess = p;
                                    engine.streamPreviewRunning = true;
                                }
                                break;
                                ////////////////////////////////////////////
                                default:
                                {
                                    engine.remoteVideoState = 4;
                                    engine.remoteVideoProcess = p;
                                    engine.remoteVideoRunning = true;
                                }
                                break;
                                ////////////////////////////////////////////
                            }

                            // The reader tasks get the line and the normalised play type so that
                            // they read the right slot.
                            if (engine.logLevel > 1 || !loglevel.equalsIgnoreCase("quiet"))
                            {
                                new AsyncTask(engine, TASK_FFPLAY_STDOUT, intArg1, intArg2);
                                new AsyncTask(engine, TASK_FFPLAY_STDERR, intArg1, intArg2);
                            }
                        }
                        else
                        {
                            if (engine.logLevel >= 2)
                            {
                                engine.log(2, "WARNING,ffplay failed to start video play. type: " + engine.playTypeName(intArg2));
                            }

                            // A failed start marks the slot with state 2 and destroys whatever
                            // exec returned.
                            switch (intArg2)
                            {
                                ////////////////////////////////////////////
                                case 5:
                                {
                                    engine.previewState = 2;
                                }
                                break;
                                ////////////////////////////////////////////
                                case 6:
                                {
                                    engine.streamPreviewState = 2;
                                }
                                break;
                                ////////////////////////////////////////////
                                default:
                                {
                                    engine.remoteVideoState = 2;
                                }
                                break;
                                ////////////////////////////////////////////
                            }

                            if (p != null)
                            {
                                try
                                {
                                    p.destroy();
                                }
                                catch (Throwable t)
                                {
                                }

                                p = null;
                            }
                        }
                    }
                    else
                    {
                        // The slot is marked running even though no local process exists, so the
                        // stop path still runs for it later.
                        switch (intArg2)
                        {
                            ////////////////////////////////////////////
                            case 5:
                            {
                                engine.previewRunning = true;
                            }
                            break;
                            ////////////////////////////////////////////
                            case 6:
                            {
                                engine.streamPreviewRunning = true;
                            }
                            break;
                            ////////////////////////////////////////////
                            default:
                            {
                                engine.remoteVideoRunning = true;
                            }
                            break;
                            ////////////////////////////////////////////
                        }

                        // With test play the command is written to playtest.bat in the app
                        // directory for manual start instead of being executed.
                        if (engine.testPlay > 0)
                        {
                            engine.writeFile(cmdline, engine.appDir+"playtest.bat");
                            if (engine.logLevel >= 5)
                            {
                                engine.log(5, "EVENT,video test play should be started from " + engine.appDir+"playtest.bat");
                            }
                        }
                        else
                        {
                            if (engine.logLevel >= 5)
                            {
                                engine.log(5, "EVENT,suppressing ffplay playback type " + engine.playTypeName(intArg2)+". handled from external module");
                            }
                        }
                    }
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_STOP_FFMPEG:
                {
                    // First-stage stop. It reports the stop, asks ffmpeg to quit through stdin,
                    // hands the readers to closer tasks and destroys the process if it is still
                    // tracked. A TASK_STOP_FFMPEG2 task started beside it cleans up whatever is
                    // left.
                    engine.ffmpegState = 1;
                    engine.ffmpegQuitSent = false;
                    engine.videoSending = false;
                    int recmode = engine.recordMode;
	                // As at start, the mode reported is 3 unless recordMode is 4.
	                if (recmode != 3 && recmode != 4)
	                {
	                    recmode = 3;
	                }
                    String s = "VIDEO,STOP,"+
		                		PhoneEngine.intToStr(recmode) +","+ PhoneEngine.intToStr(intArg1) +","+
                               engine.tx +",";
                    // The stop is reported with code 244 before any process work, including in
                    // external mode.
                    engine.sendNotification(s, 244);

                    Process p = engine.ffmpegProcess;

                    if (engine.videoHandling == 3)
                    {
                        if (engine.logLevel >= 5)
                        {
                            engine.log(5, "EVENT,video recording stop on line: " + PhoneEngine.numToStr(intArg1));
                        }
                    }
                    else
                    {
                        if (engine.logLevel >= 5 && engine.ffmpegProcess != null)
                        {
                            engine.log(5, "EVENT,ffmpeg video recording stop on line: " + PhoneEngine.numToStr(intArg1));
                        }

                        if (engine.isProcessAlive(engine.ffmpegProcess))
                        {
                            try
                            {
                                // The second-stage task is started before quit is written, so it
                                // runs even if writing to stdin throws.
                                new AsyncTask(engine, TASK_STOP_FFMPEG2);

                                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(engine.ffmpegProcess.getOutputStream()));
                                if (bw != null)
                                {
                                    // "q" asks ffmpeg to end cleanly; ESC (27) and the byte 3 are
                                    // written after it, each flushed on its own.
                                    bw.write("q");
                                    engine.ffmpegQuitSent = true;

                                    if (engine.logLevel >= 9)
                                    {
                                        engine.log(9,
                                                     "EVENT,video recording quite on line: " + PhoneEngine.numToStr(intArg1) + " type: " +
                                                     PhoneEngine.numToStr(intArg2));
                                    }
                                    bw.flush();

                                    bw.write(27);
                                    bw.flush();

                                    bw.write(3);
                                    bw.flush();

                                    bw.close();
                                    bw = null;
                                    // Clearing the field after a quit marks the process as
                                    // released; the second stage and the destroy check below both
                                    // read this field.
                                    engine.ffmpegProcess = null;
                                }
                            }
                            catch (Throwable t)
                            {
                            }
                        }

                        // Each reader is moved out of the engine before being handed to a
                        // TASK_STOP_BUFFERED_READER task, so the close happens on that task's
                        // thread and the reader loops see a null field.
                        BufferedReader stdoutReader = engine.ffmpegStdout;
                        engine.ffmpegStdout = null;

                        if (stdoutReader != null)
                        {
                            new AsyncTask(engine, TASK_STOP_BUFFERED_READER, stdoutReader);
                            stdoutReader = null;
                        }

                        BufferedReader stderrReader = engine.ffmpegStderr;
                        engine.ffmpegStderr = null;

                        if (stderrReader != null)
                        {
                            new AsyncTask(engine, TASK_STOP_BUFFERED_READER, stderrReader);
                            stderrReader = null;
                        }

                        engine.ffmpegState = 0;

                        // After a quit, ffmpeg gets 2000 ms. Because the quit path already cleared
                        // ffmpegProcess, the destroy runs only when no quit was written; the
                        // second stage then finds no process and, after another second, kills by
                        // name.
                        if (p != null)
                        {
                            try
                            {
                                if (engine.ffmpegQuitSent)
                                {
                                    waitWhileRunning(2000);
                                }
                                if (engine.ffmpegProcess != null)
                                {
                                    engine.destroyProcess(p, engine.ffmpegKillTree);
                                    if (engine.logLevel >= 9)
                                    {
                                        engine.log(9, "EVENT,ffmpeg video recording stopped");
                                    }
                                }
                            }
                            catch (Throwable t)
                            {
                            }

                            p = null;
                        }
                    }
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_STOP_FFMPEG2:
                {
                    // Second-stage stop. After 700 ms, plus 1200 ms if quit was sent, it takes
                    // over any remaining readers and process, destroys a process that is still
                    // alive, and kills every process named ffmpeg when none is tracked a second
                    // later.
                    if (engine.logLevel >= 5 && engine.ffmpegProcess != null)
                    {
                        engine.log(5, "EVENT,ffmpeg video recording stop2");
                    }

                    waitWhileRunning(700);

                    if (engine.ffmpegQuitSent)
                    {
                        waitWhileRunning(1200);
                    }

                    BufferedReader stdoutReader = engine.ffmpegStdout;
                    engine.ffmpegStdout = null;

                    BufferedReader stderrReader = engine.ffmpegStderr;
                    engine.ffmpegStderr = null;

                    // Process and readers are moved into locals and their fields cleared first, so
                    // the two stop stages never both act on the same reference.
                    Process p = engine.ffmpegProcess;
                    engine.ffmpegProcess = null;

                    engine.ffmpegState = 0;

                    if (p != null)
                    {
                        if (engine.isProcessAlive(p))
                        {
                            try
                            {
                                if (engine.ffmpegQuitSent)
                                {
                                    waitWhileRunning(1200);
                                }
                                engine.destroyProcess(p, engine.ffmpegKillTree);
                                if (engine.logLevel >= 9)
                                {
                                    engine.log(9, "EVENT,ffmpeg video recording stopped2");
                                }
                            }
                            catch (Throwable t)
                            {
                            }
                        }

                        p = null;
                    }

                    if (stdoutReader != null)
                    {
                        new AsyncTask(engine, TASK_STOP_BUFFERED_READER, stdoutReader);
                        stdoutReader = null;
                    }

                    if (stderrReader != null)
                    {
                        new AsyncTask(engine, TASK_STOP_BUFFERED_READER, stderrReader);
                        stderrReader = null;
                    }

                    // Killing by name applies when no new recording has registered a process
                    // during the extra second.
                    if (engine.ffmpegProcess == null)
                    {
                        waitWhileRunning(1000);
                        if (engine.ffmpegProcess == null)
                        {
                            engine.killByName("ffmpeg");
                        }
                    }
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_STOP_FFPLAY:
                {
                    // Without an explicit type, the engine's last play type is used, and anything
                    // other than 2, 5 or 6 is treated as remote video.
                    if (intArg2 < 1)
                    {
                        intArg2 = engine.lastPlayType;
                    }
                    if (intArg2 != 2 && intArg2 != 5 && intArg2 != 6)
                    {
                        intArg2 = 2;
                    }

                    Process p = null;

                    String windowTitle = "";
                    // The slot is marked as stopping (state 1) with its quit and running flags
                    // cleared, and its process and window title are read for the steps below.
                    switch (intArg2)
                    {
                        ////////////////////////////////////////////
                        case 5:
                        {
                            engine.previewState = 1;
                            engine.previewQuitSent = false;
                            engine.previewRunning = false;
                            p = engine.previewProcess;
                            windowTitle = engine.previewTitle;
                        }
                        break;
                        ////////////////////////////////////////////
                        case 6:
                        {
                            engine.streamPreviewState = 1;
                            engine.streamPreviewQuitSent = false;
                            engine.streamPreviewRunning = false;
                            p = engine.streamPreviewProcess;
                            windowTitle = engine.streamPreviewTitle;
                        }
                        break;
                        ////////////////////////////////////////////
                        default:
                        {
                            engine.remoteVideoState = 1;
                            engine.remoteQuitSent = false;
                            engine.remoteVideoRunning = false;
                            p = engine.remoteVideoProcess;
                            windowTitle = engine.remoteTitle;
                        }
                        break;
                        ////////////////////////////////////////////
                    }

                    String s = "VIDEO,STOP,"+PhoneEngine.intToStr(intArg2) +","+PhoneEngine.intToStr(intArg1) +","+
                               engine.tx +",";
                    // The stop is reported with code 245 for every play type.
                    engine.sendNotification(s, 245);

                    // The stored window title is passed to the window closer with 0.
                    if (windowTitle.length() > 0 && engine.windowCloser != null)
                    {
                        engine.windowCloser.showWindow(windowTitle, 0);
                    }

                    if (engine.videoHandling == 3)
                    {
                        if (engine.logLevel >= 5)
                        {
                            engine.log(5,
                                         "EVENT,video play stop on line: " + PhoneEngine.numToStr(intArg1) + " type: " +
                                         PhoneEngine.numToStr(intArg2));
                        }
                    }
                    else
                    {
                        if (engine.logLevel >= 5 && p != null)
                        {
                            engine.log(5,
                                         "EVENT,ffplay video play stop on line: " + PhoneEngine.numToStr(intArg1) + " type: " +
                                         PhoneEngine.numToStr(intArg2));
                        }

                        if (engine.isProcessAlive(p))
                        {
                            try
                            {
                                // As with ffmpeg, the second stage is started before writing to
                                // stdin, so it runs even if the writes throw.
                                new AsyncTask(engine, TASK_STOP_FFPLAY2, intArg1, intArg2);

                                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
                                if (bw != null)
                                {
                                    // After "q", the slot's quit flag is set so that the waits
                                    // further on give ffplay time to close; ESC and byte 3 follow.
                                    bw.write("q");
                                    switch (intArg2)
                                    {
                                        ////////////////////////////////////////////
                                        case 5:
                                        {
                                            engine.previewQuitSent = true;
                                        }
                                        break;
                                        ////////////////////////////////////////////
                                        case 6:
                                        {
                                            engine.streamPreviewQuitSent = true;
                                        }
                                        break;
                                        ////////////////////////////////////////////
                                        default:
                                        {
                                            engine.remoteQuitSent = true;
                                        }
                                        break;
                                        ////////////////////////////////////////////
                                    }
                                    if (engine.logLevel >= 9)
                                    {
                                        engine.log(9,
                                                     "EVENT,video play quite on line: " + PhoneEngine.numToStr(intArg1) + " type: " +
                                                     PhoneEngine.numToStr(intArg2));
                                    }
                                    bw.flush();

                                    bw.write(27);
                                    bw.flush();

                                    bw.write(3);
                                    bw.flush();

                                    bw.close();
                                    bw = null;
                                    // After a successful quit, the slot's process field is
                                    // cleared, and for the direct preview also its window.
                                    switch (intArg2)
                                    {
                                        ////////////////////////////////////////////
                                        case 5:
                                        {
                                            engine.previewProcess = null;
                                            engine.previewWindow = null;
                                        }
                                        break;
                                        ////////////////////////////////////////////
                                        case 6:
                                        {
                                            engine.streamPreviewProcess = null;
                                        }
                                        break;
                                        ////////////////////////////////////////////
                                        default:
                                        {
                                            engine.remoteVideoProcess = null;
                                        }
                                        break;
                                        ////////////////////////////////////////////
                                    }
                                }
                            }
                            catch (Throwable t)
                            {
                            }
                        }
                        else
                        {
                            if (engine.logLevel >= 9)
                            {
                                engine.log(9,
                                             "EVENT,video play stop on line: " + PhoneEngine.numToStr(intArg1) + " type: " +
                                             PhoneEngine.numToStr(intArg2) + " but process is not alive anymore");
                            }
                        }

                        BufferedReader stdoutReader = null;

                        BufferedReader stderrReader = null;

                        // The slot's readers are moved out and closed on their own tasks, which
                        // ends the reader loops of this type.
                        switch (intArg2)
                        {
                            ////////////////////////////////////////////
                            case 5:
                            {
                                stdoutReader = engine.previewStdout;
                                engine.previewStdout = null;

                                stderrReader = engine.previewStderr;
                                engine.previewStderr = null;
                            }
                            break;
                            ////////////////////////////////////////////
                            case 6:
                            {
                                stdoutReader = engine.streamPreviewStdout;
                                engine.streamPreviewStdout = null;

                                stderrReader = engine.streamPreviewStderr;
                                engine.streamPreviewStderr = null;
                            }
                            break;
                            ////////////////////////////////////////////
                            default:
                            {
                                stdoutReader = engine.remoteStdout;
                                engine.remoteStdout = null;

                                stderrReader = engine.remoteStderr;
                                engine.remoteStderr = null;
                            }
                            break;
                            ////////////////////////////////////////////
                        }

                        if (stdoutReader != null)
                        {
                            new AsyncTask(engine, TASK_STOP_BUFFERED_READER, stdoutReader);
                            stdoutReader = null;
                        }
                        if (stderrReader != null)
                        {
                            new AsyncTask(engine, TASK_STOP_BUFFERED_READER, stderrReader);
                            stderrReader = null;
                        }

                        // State 0 marks the slot stopped before the process is destroyed below.
                        switch (intArg2)
                        {
                            ////////////////////////////////////////////
                            case 5:
                            {
                                engine.previewState = 0;
                            }
                            break;
                            ////////////////////////////////////////////
                            case 6:
                            {
                                engine.streamPreviewState = 0;
                            }
                            break;
                            ////////////////////////////////////////////
                            default:
                            {
                                engine.remoteVideoState = 0;
                            }
                            break;
                            ////////////////////////////////////////////
                        }

                        // A quit flag that is still set gives ffplay 2500 ms to exit; the flag is
                        // cleared so the second stage does not wait again.
                        if (p != null)
                        {
                            try
                            {
                                switch (intArg2)
                                {
                                    ////////////////////////////////////////////
                                    case 5:
                                    {
                                        if (engine.previewQuitSent)
                                        {
                                            engine.previewQuitSent = false;
                                            waitWhileRunning(2500); // wait for preview close
                                        }
                                    }
                                    break;
                                    ////////////////////////////////////////////
                                    case 6:
                                    {
                                        if (engine.streamPreviewQuitSent)
                                        {
                                            engine.streamPreviewQuitSent = false;
                                            waitWhileRunning(2500); // wait for preview close
                                        }
                                    }
                                    break;
                                    ////////////////////////////////////////////
                                    default:
                                    {
                                        if (engine.remoteQuitSent)
                                        {
                                            engine.remoteQuitSent = false;
                                            waitWhileRunning(2500); // wait for player close
                                        }
                                    }
                                    break;
                                    ////////////////////////////////////////////
                                }

                                if (p != null)
                                {
                                    // The local process reference is destroyed even after a quit,
                                    // since p was read before the field was cleared; the kill-tree
                                    // flag comes from ffplayKillTree.
                                    engine.destroyProcess(p, engine.ffplayKillTree);
                                    switch (intArg2)
                                    {
                                        ////////////////////////////////////////////
                                        case 5:
                                        {
                                            engine.previewProcess = null;
                                            engine.previewWindow = null;
                                        }
                                        break;
                                        ////////////////////////////////////////////
                                        case 6:
                                        {
                                            engine.streamPreviewProcess = null;
                                        }
                                        break;
                                        ////////////////////////////////////////////
                                        default:
                                        {
                                            engine.remoteVideoProcess = null;
                                        }
                                        break;
                                        ////////////////////////////////////////////
                                    }
                                    if (engine.logLevel >= 9)
                                    {
                                        engine.log(9,
                                                     "EVENT,video play stopped on line: " + PhoneEngine.numToStr(intArg1) + " type: " +
                                                     PhoneEngine.numToStr(intArg2));
                                    }
                                }
                            }
                            catch (Throwable t)
                            {
                            }
                            p = null;
                        }
                    }
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_STOP_FFPLAY2:
                {
                    // Second-stage stop for one play type. After 1 second, plus 3.2 seconds if
                    // quit is still pending, it takes over the slot's process and readers,
                    // destroys a live process, marks the slot stopped and closes the readers.
                    waitWhileRunning(1000);

                    BufferedReader stdoutReader = null;

                    BufferedReader stderrReader = null;

                    Process p = null;
                    switch (intArg2)
                    {
                        ////////////////////////////////////////////
                        case 5:
                        {
                            if (engine.previewQuitSent)
                            {
                                waitWhileRunning(3200); // wait for preview close
                            }
                            p = engine.previewProcess;
                            stdoutReader = engine.previewStdout;
                            stderrReader = engine.previewStderr;
                            engine.previewWindow = null;
                            engine.previewProcess = null;
                            engine.previewStdout = null;
                            engine.previewStderr = null;
                        }
                        break;
                        ////////////////////////////////////////////
                        case 6:
                        {
                            if (engine.streamPreviewQuitSent)
                            {
                                waitWhileRunning(3200); // wait for preview close
                            }
                            p = engine.streamPreviewProcess;
                            stdoutReader = engine.streamPreviewStdout;
                            stderrReader = engine.streamPreviewStderr;
                            engine.streamPreviewProcess = null;
                            engine.streamPreviewStdout = null;
                            engine.streamPreviewStderr = null;
                        }
                        break;
                        ////////////////////////////////////////////
                        default:
                        {
                            if (engine.remoteQuitSent)
                            {
                                waitWhileRunning(3200); // wait for player close
                            }
                            p = engine.remoteVideoProcess;
                            stdoutReader = engine.remoteStdout;
                            stderrReader = engine.remoteStderr;
                            engine.remoteVideoProcess = null;
                            engine.remoteStdout = null;
                            engine.remoteStderr = null;
                        }
                        break;
                        ////////////////////////////////////////////
                    }

                    if (engine.logLevel >= 5)
                    {
                        if (p != null)
                        {
                            engine.log(5,
                                         "EVENT,ffplay video play stop2 line " + PhoneEngine.numToStr(intArg1) + " type " +
                                         engine.playTypeName(intArg2));
                        }
                        else
                        {
                            if (engine.logLevel >= 9)
                            {
                                engine.log(9,
                                             "EVENT,ffplay video play stop2 line " + PhoneEngine.numToStr(intArg1) + " type " +
                                             engine.playTypeName(intArg2) + " but process does not exists anymore");
                            }
                        }
                    }

                    // A live process gets another 2000 ms if quit is still pending, then the slot
                    // is set to state 0 and the process destroyed.
                    if (p != null)
                    {
                        if (engine.isProcessAlive(p))
                        {
                            try
                            {
                                switch (intArg2)
                                {
                                    ////////////////////////////////////////////
                                    case 5:
                                    {
                                        if (engine.previewQuitSent)
                                        {
                                            engine.previewQuitSent = false;
                                            waitWhileRunning(2000); // wait for preview close
                                        }
                                    }
                                    break;
                                    ////////////////////////////////////////////
                                    case 6:
                                    {
                                        if (engine.streamPreviewQuitSent)
                                        {
                                            engine.streamPreviewQuitSent = false;
                                            waitWhileRunning(2000); // wait for preview close
                                        }
                                    }
                                    break;
                                    ////////////////////////////////////////////
                                    default:
                                    {
                                        if (engine.remoteQuitSent)
                                        {
                                            engine.remoteQuitSent = false;
                                            waitWhileRunning(2000); // wait for player close
                                        }
                                    }
                                    break;
                                    ////////////////////////////////////////////
                                }

                                switch (intArg2)
                                {
                                    ////////////////////////////////////////////
                                    case 5:
                                    {
                                        engine.previewState = 0;
                                    }
                                    break;
                                    ////////////////////////////////////////////
                                    case 6:
                                    {
                                        engine.streamPreviewState = 0;
                                    }
                                    break;
                                    ////////////////////////////////////////////
                                    default:
                                    {
                                        engine.remoteVideoState = 0;
                                    }
                                    break;
                                    ////////////////////////////////////////////
                                }

                                engine.destroyProcess(p, engine.ffplayKillTree);

                                if (engine.logLevel >= 9)
                                {
                                    engine.log(9,
                                                 "EVENT,ffplay video play stopped2 line " + PhoneEngine.numToStr(intArg1) + " type " +
                                                 engine.playTypeName(intArg2));
                                }
                            }
                            catch (Throwable t)
                            {
                            }
                        }
                        else
                        {
                            if (engine.logLevel >= 9)
                            {
                                engine.log(9,
                                             "EVENT,ffplay video play stop2 line " + PhoneEngine.numToStr(intArg1) + " type " +
                                             engine.playTypeName(intArg2) + " but process is not alive anymore");
                            }
                        }
                        p = null;
                    }

                    // The slot is set to state 0 again whatever happened above, so it ends stopped
                    // even when there was no process.
                    switch (intArg2)
                    {
                        ////////////////////////////////////////////
                        case 5:
                        {
                            engine.previewState = 0;
                        }
                        break;
                        ////////////////////////////////////////////
                        case 6:
                        {
                            engine.streamPreviewState = 0;
                        }
                        break;
                        ////////////////////////////////////////////
                        default:
                        {
                            engine.remoteVideoState = 0;
                        }
                        break;
                        ////////////////////////////////////////////
                    }

                    if (stdoutReader != null)
                    {
                        new AsyncTask(engine, TASK_STOP_BUFFERED_READER, stdoutReader);
                        stdoutReader = null;
                    }
                    if (stderrReader != null)
                    {
                        new AsyncTask(engine, TASK_STOP_BUFFERED_READER, stderrReader);
                        stderrReader = null;
                    }

                    // Killing every process named ffplay applies only when none of the three slots
                    // holds a process, both now and one second later.
                    if (engine.remoteVideoProcess == null && engine.previewProcess == null && engine.streamPreviewProcess == null)
                    {
                        waitWhileRunning(1000);
                        if (engine.remoteVideoProcess == null && engine.previewProcess == null && engine.streamPreviewProcess == null)
                        {
                            engine.killByName("ffplay");
                        }
                    }

                    if (engine.logLevel >= 9)
                    {
                        engine.log(9,
                                     "EVENT,ffplay video play stop2 done on line " + PhoneEngine.numToStr(intArg1) + " type " +
                                     engine.playTypeName(intArg2));
                    }
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_FFMPEG_STDOUT:
                {
                    // Drains ffmpeg's stdout into the log at level 7. Storing the reader on the
                    // engine lets the stop tasks close it, which ends the blocking readLine.
                    String s;

                    if (engine.isProcessAlive(engine.ffmpegProcess))
                    {
                        if (engine.logLevel >= 5)
                        {
                            engine.log(5, "EVENT,ffmpeg video start reading stdout on line: " + PhoneEngine.numToStr(intArg1));
                        }

                        engine.ffmpegStdout = new BufferedReader(new InputStreamReader(engine.ffmpegProcess.getInputStream()));
                        try
                        {
                            while (true)
                            {
                                // The loop ends on a task stop, a soft exit, a cleared reader
                                // field, a dead process or end of stream.
                                if (stopped || engine.softExiting || !isAlive() || engine.ffmpegStdout == null)
                                {
                                    break;
                                }

                                if (!engine.isProcessAlive(engine.ffmpegProcess))
                                {
                                    break;
                                }

                                s = engine.ffmpegStdout.readLine();
                                if (s == null)
                                {
                                    break;
                                }

                                if (engine.logLevel >= 7)
                                {
                                    engine.log(7, "EVENT,ffmpeg: " + s);
                                }
                            }
                        }
                        catch (Throwable t)
                        {
                            if (engine != null)
                            {
                                engine.logException(3, "MAsyncTask ffmpeg stdout", t);
                            }
                        }

                        // A reader that is still set is handed to a closer task and the field
                        // cleared.
                        if (engine.ffmpegStdout != null)
                        {
                            new AsyncTask(engine, TASK_STOP_BUFFERED_READER, engine.ffmpegStdout);
                            engine.ffmpegStdout = null;
                        }

                        // State 4 with a process still tracked means ffmpeg ended without a stop
                        // request, so a stop task is started with this task's line and type.
                        if (engine.ffmpegState == 4 && engine.ffmpegProcess != null)
                        {
                            if (engine.logLevel >= 5)
                            {
                                engine.log(5, "EVENT,stop ffmpeg on stdout close " + PhoneEngine.numToStr(engine.ffmpegState));
                            }
                            new AsyncTask(engine, TASK_STOP_FFMPEG, intArg1, intArg2);
                        }
                    }
                    else if (engine.ffmpegState == 4 && engine.ffmpegProcess != null)
                    {
                        if (engine.logLevel >= 5)
                        {
                            engine.log(5, "EVENT,stop ffmpeg on stdout " + PhoneEngine.numToStr(engine.ffmpegState));
                        }
                        new AsyncTask(engine, TASK_STOP_FFMPEG, intArg1, intArg2);
                    }
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_FFMPEG_STDERR:
                {
                    // Same loop for stderr, but the reader is closed on this thread, and an ended
                    // stream starts no stop task.
                    String s;

                    if (engine.isProcessAlive(engine.ffmpegProcess))
                    {
                        if (engine.logLevel >= 5)
                        {
                            engine.log(5, "EVENT,ffmpeg video start reading stde on line: " + PhoneEngine.numToStr(intArg1));
                        }

                        engine.ffmpegStderr = new BufferedReader(new InputStreamReader(engine.ffmpegProcess.getErrorStream()));
                        try
                        {
                            while (true)
                            {
                                if (stopped || engine.softExiting || !isAlive() || engine.ffmpegStderr == null)
                                {
                                    break;
                                }

                                if (!engine.isProcessAlive(engine.ffmpegProcess))
                                {
                                    break;
                                }

                                s = engine.ffmpegStderr.readLine();
                                if (s == null)
                                {
                                    break;
                                }

                                if (engine.logLevel >= 7)
                                {
                                    engine.log(7, "EVENT,ffmpege: " + s);
                                }
                            }
                        }
                        catch (Throwable t)
                        {
                            if (engine != null)
                            {
                                engine.logException(3, "MAsyncTask ffmpeg stde", t);
                            }
                        }

                        if (engine.ffmpegStderr != null)
                        {
                            try
                            {
                                engine.ffmpegStderr.close();
                            }
                            catch (Throwable t)
                            {
                            }

                            engine.ffmpegStderr = null;
                        }
                    }
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_FFPLAY_STDOUT:
                {
                    // Drains one play slot's stdout. The slot's process and reader are read again
                    // on every pass, so a stop task that clears them ends the loop at the next
                    // line.
                    String s;

                    Process p = null;
                    switch (intArg2)
                    {
                        ////////////////////////////////////////////
                        case 5:
                        {
                            p = engine.previewProcess;
                        }
                        break;
                        ////////////////////////////////////////////
                        case 6:
                        {
                            p = engine.streamPreviewProcess;
                        }
                        break;
                        ////////////////////////////////////////////
                        default:
                        {
                            p = engine.remoteVideoProcess;
                        }
                        break;
                        ////////////////////////////////////////////
                    }

                    BufferedReader stdoutReader = null;
                    if (engine.isProcessAlive(p))
                    {
                        if (engine.logLevel >= 7)
                        {
                            engine.log(7,
                                         "EVENT,ffplay video start reading stdout on line: " + PhoneEngine.numToStr(intArg1) + " type: " +
                                         engine.playTypeName(intArg2));
                        }

                        // The reader is published in the slot before the loop, so the stop tasks
                        // can close it.
                        stdoutReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        if (stdoutReader != null)
                        {
                            try
                            {
                                switch (intArg2)
                                {
                                    ////////////////////////////////////////////
                                    case 5:
                                    {
                                        engine.previewStdout = stdoutReader;
                                    }
                                    break;
                                    ////////////////////////////////////////////
                                    case 6:
                                    {
                                        engine.streamPreviewStdout = stdoutReader;
                                    }
                                    break;
                                    ////////////////////////////////////////////
                                    default:
                                    {
                                        engine.remoteStdout = stdoutReader;
                                    }
                                    break;
                                    ////////////////////////////////////////////
                                }

                                while (true)
                                {
                                    if (stopped || engine.softExiting || !isAlive())
                                    {
                                        break;
                                    }

                                    switch (intArg2)
                                    {
                                        ////////////////////////////////////////////
                                        case 5:
                                        {
                                            p = engine.previewProcess;
                                            stdoutReader = engine.previewStdout;
                                        }
                                        break;
                                        ////////////////////////////////////////////
                                        case 6:
                                        {
                                            p = engine.streamPreviewProcess;
                                            stdoutReader = engine.streamPreviewStdout;
                                        }
                                        break;
                                        ////////////////////////////////////////////
                                        default:
                                        {
                                            p = engine.remoteVideoProcess;
                                            stdoutReader = engine.remoteStdout;
                                        }
                                        break;
                                        ////////////////////////////////////////////
                                    }

                                    if (stdoutReader == null || !engine.isProcessAlive(p))
                                    {
                                        break;
                                    }
                                    s = stdoutReader.readLine();
                                    if (s == null)
                                    {
                                        break;
                                    }

                                    if (engine.logLevel >= 7)
                                    {
                                        engine.log(7, "EVENT,ffplay ("+engine.playTypeName(intArg2)+"): "+s);
                                    }
                                }
                            }
                            catch (Throwable t)
                            {
                                if (engine != null)
                                {
                                    engine.logException(3, "MAsyncTask ffplay stdout", t);
                                }
                            }

                            // After the loop the reader is closed here, and the slot's reader
                            // field is then cleared below.
                            if (stdoutReader != null)
                            {
                                try
                                {
                                    stdoutReader.close();
                                }
                                catch (Throwable t)
                                {
                                }

                                stdoutReader = null;
                            }

                            // A player state of 4 with a process still
                            // tracked means the player ended by itself, so a stop task is started
                            // for this type.
                            int playerState = 0;

                            switch (intArg2)
                            {
                                ////////////////////////////////////////////
                                case 5:
                                {
                                    engine.previewStdout = null;
                                    playerState = engine.previewState;
                                    p = engine.previewProcess;
                                }
                                break;
                                ////////////////////////////////////////////
                                case 6:
                                {
                                    engine.streamPreviewStdout = null;
                                    playerState = engine.streamPreviewState;
                                    p = engine.streamPreviewProcess;
                                }
                                break;
                                ////////////////////////////////////////////
                                default:
                                {
                                    engine.remoteStdout = null;
                                    playerState = engine.remoteVideoState;
                                    p = engine.remoteVideoProcess;
                                }
                                break;
                                ////////////////////////////////////////////
                            }

                            // A slot still in state 4 with a process means ffplay exited without a
                            // stop request, so a stop task for this type is started.
                            if (playerState == 4 && p != null)
                            {
                                if (engine.logLevel >= 5)
                                {
                                    engine.log(5, "EVENT,stop ffplay on stdout close " + PhoneEngine.numToStr(playerState));
                                }
                                new AsyncTask(engine, TASK_STOP_FFPLAY, intArg1, intArg2);
                            }
                        }
                    }
                    else if (p != null)
                    {
                        int playerState = 0;
                        switch (intArg2)
                        {
                            ////////////////////////////////////////////
                            case 5:
                            {
                                playerState = engine.previewState;
                            }
                            break;
                            ////////////////////////////////////////////
                            case 6:
                            {
                                playerState = engine.streamPreviewState;
                            }
                            break;
                            ////////////////////////////////////////////
                            default:
                            {
                                playerState = engine.remoteVideoState;
                            }
                            break;
                            ////////////////////////////////////////////
                        }
                        if (playerState == 4)
                        {
                            if (engine.logLevel >= 5)
                            {
                                engine.log(5, "EVENT,stop ffplay on stdout " + PhoneEngine.numToStr(playerState));
                            }
                            new AsyncTask(engine, TASK_STOP_FFPLAY, intArg1, intArg2);
                        }
                    }
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_FFPLAY_STDERR:
                {
                    // Same structure as the stdout reader, for stderr, but it starts no stop task.
                    String s;

                    Process p = null;
                    switch (intArg2)
                    {
                        ////////////////////////////////////////////
                        case 5:
                        {
                            p = engine.previewProcess;
                        }
                        break;
                        ////////////////////////////////////////////
                        case 6:
                        {
                            p = engine.streamPreviewProcess;
                        }
                        break;
                        ////////////////////////////////////////////
                        default:
                        {
                            p = engine.remoteVideoProcess;
                        }
                        break;
                        ////////////////////////////////////////////
                    }

                    BufferedReader stderrReader = null;

                    if (engine.isProcessAlive(p))
                    {
                        if (engine.logLevel >= 5)
                        {
                            engine.log(5,
                                         "EVENT,ffplay video start reading stde on line: " + PhoneEngine.numToStr(intArg1) + " type: " +
                                         engine.playTypeName(intArg2));
                        }
                        stderrReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));

                        if (stderrReader != null)
                        {
                            try
                            {
                                switch (intArg2)
                                {
                                    ////////////////////////////////////////////
                                    case 5:
                                    {
                                        engine.previewStderr = stderrReader;
                                    }
                                    break;
                                    ////////////////////////////////////////////
                                    case 6:
                                    {
                                        engine.streamPreviewStderr = stderrReader;
                                    }
                                    break;
                                    ////////////////////////////////////////////
                                    default:
                                    {
                                        engine.remoteStderr = stderrReader;
                                    }
                                    break;
                                    ////////////////////////////////////////////
                                }

                                while (true)
                                {
                                    if (stopped || engine.softExiting || !isAlive())
                                    {
                                        break;
                                    }

                                    switch (intArg2)
                                    {
                                        ////////////////////////////////////////////
                                        case 5:
                                        {
                                            p = engine.previewProcess;
                                            stderrReader = engine.previewStderr;
                                        }
                                        break;
                                        ////////////////////////////////////////////
                                        case 6:
                                        {
                                            p = engine.streamPreviewProcess;
                                            stderrReader = engine.streamPreviewStderr;
                                        }
                                        break;
                                        ////////////////////////////////////////////
                                        default:
                                        {
                                            p = engine.remoteVideoProcess;
                                            stderrReader = engine.remoteStderr;
                                        }
                                        break;
                                        ////////////////////////////////////////////
                                    }

                                    if (stderrReader == null || !engine.isProcessAlive(p))
                                    {
                                        break;
                                    }

                                    s = stderrReader.readLine();
                                    if (s == null)
                                    {
                                        break;
                                    }

                                    if (engine.logLevel >= 7)
                                    {
                                        engine.log(7, "EVENT,ffplay ("+engine.playTypeName(intArg2)+"_e): "+s);
                                    }
                                }
                            }
                            catch (Throwable t)
                            {
                                if (engine != null)
                                {
                                    engine.logException(3, "MAsyncTask ffplay stde", t);
                                }
                            }

                            // The slot field is cleared only after closing, in this branch.
                            if (stderrReader != null)
                            {
                                try
                                {
                                    stderrReader.close();
                                }
                                catch (Throwable t)
                                {
                                }

                                stderrReader = null;
                                switch (intArg2)
                                {
                                    ////////////////////////////////////////////
                                    case 5:
                                    {
                                        engine.previewStderr = null;
                                    }
                                    break;
                                    ////////////////////////////////////////////
                                    case 6:
                                    {
                                        engine.streamPreviewStderr = null;
                                    }
                                    break;
                                    ////////////////////////////////////////////
                                    default:
                                    {
                                        engine.remoteStderr = null;
                                    }
                                    break;
                                    ////////////////////////////////////////////
                                }
                            }
                        }
                    }
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_PROCESS_DESTROY:
                {
                    // Destroys the process with false as the second argument, off the calling
                    // thread.
                    Process p = (Process) payload;
                    payload = null;
                    if (p == null)
                    {
                        break;
                    }

                    engine.destroyProcess(p, false);
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_PROCESS_DESTROY2:
                {
                    // Delayed forced termination. A process other than the engine's kept process
                    // gets 5000 ms to exit; if it is still alive, processes named by stringArg1
                    // are killed when a name is given, and the process is destroyed with true
                    // passed.
                    Process p = (Process) payload;
                    payload = null;
                    if (p == null)
                    {
                        break;
                    }

                    try
                    {
                        if (p != null)
                        {
                            if (engine.keptProcess != p && engine.isProcessAlive(p))
                            {
                                waitWhileRunning(5000);
                                if (p != null)
                                {
                                    if (engine.keptProcess != p && engine.isProcessAlive(p))
                                    {
                                        if (engine.logLevel >= 9)
                                        {
                                            engine.log(9, "EVENT,force terminate process "+stringArg1);
                                        }

                                        if (stringArg1.length() > 0)
                                        {
                                            engine.killByName(stringArg1);
                                        }
                                        engine.destroyProcess(p, true);
                                    }
                                }
                            }
                        }
                    }
                    catch (Throwable t)
                    {
                    }

                    // The engine's kept process is released when it is this one, whether or not it
                    // was destroyed.
                    if (engine.keptProcess == p)
                    {
                        engine.keptProcess = null;
                    }

                    p=null;
                }
                break;

                case TASK_GET_AUDIO_CFG:
                {
                    // The value from getAudioConfig is returned through result.
                    result = engine.getAudioConfig();
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_CHECK_FFMPEG_BIN_X:
                case TASK_CHECK_FFMPEG_BIN:
                {
                    // Both check variants take the shared ffmpegCheckLock when it exists, so they
                    // never run alongside the startup precheck. A positive intArg1 calls
                    // ffBinaryPath(false, false), anything else calls ffBinaryPath(true, false).
                    if (engine.ffmpegCheckLock != null)
                    {
                        synchronized (engine.ffmpegCheckLock)
                        {
                        	if (intArg1 > 0)
                            {
                                engine.ffBinaryPath(false, false);
                            }
                            else
                            {
                                engine.ffBinaryPath(true, false);
                            }
                        }
                    }
                    else
                    {
                    	if (intArg1 > 0)
                        {
                            engine.ffBinaryPath(false, false);
                        }
                        else
                        {
                            engine.ffBinaryPath(true, false);
                        }
                    }
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_GET_VIDEO_DEVICES:
                {
                    // Lists video devices; finish() then clears the engine's reference to this
                    // task.
                    engine.listVideoDevices();
                }
                break;

                ////////////////////////////////////////////////////////////////////////////
                case TASK_TEST:
                {
                    // Load sequence: 10 calls 300 ms apart, a 12-second wait, then three hang-ups
                    // with -2, 100 ms apart.
                    for (int i = 0; i < 10; i++)
                    {
                        engine.log(3, "EVENT, starting call " + PhoneEngine.intToStr(i));
                        engine.quarivia.API_Call(-1, "testivr3");
                        Thread.sleep(300);
                    }

                    Thread.sleep(12000);

                    for (int i = 0; i < 3; i++)
                    {
                        engine.quarivia.API_Hangup(-2);
                        Thread.sleep(100);
                    }
                }
                break;

                ////////////////////////////////////////////////////////////////////////////
                case TASK_MAIN_LOGIC_PREINIT:
                {
                    if (engine.sipCore != null)
                    {
                        // preInit runs on this task thread only when a SIP core exists.
                        engine.sipCore.preInit();
                    }
                }
                break;

                ////////////////////////////////////////////////////////////////////////////
                case TASK_REFRESH_MIXERS:
                {
                    String s = "";

                    // result becomes 1 only when refreshMixers returns non-empty text.
                    s = engine.refreshMixers();
                    if (s.length() > 0)
                    {
                        result = 1;
                    }
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_LCC_ERR_DISPLAY:
                {
                    engine.displayLccError();
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                
                case TASK_STOP_AUDIO_CLIP:
                {
                    // Stops an AudioClip with a watchdog. The first task marks the clip as
                    // stopping, starts a second task with intArg1 5 and calls stop(). The second
                    // task waits 3 seconds, and if the same clip is still marked, clears the
                    // marker and calls stop() again.
                    AudioClip clip = null;
                    
                    if (intArg1 == 5)
                    {
                        // delayed check: only clear the marker if this clip is still the one being stopped
                        if (!waitWhileRunning(3000) || payload == null || engine.stoppingClip == null || engine.stoppingClip != payload)
                        {
                            break;
                        }

                        engine.stoppingClip = null;
                    }
                    
                    // The marker is cleared after stop() returns, or in the catch when stop()
                    // throws and the marker still names this clip.
                    if (payload != null)
                    {
                    	try
                    	{
                            clip = (AudioClip)payload;
                            if (clip != null)
                            {
                                if (intArg1 != 5)
                                {
                                    engine.stoppingClip = payload;
                                    new AsyncTask(engine, TASK_STOP_AUDIO_CLIP, payload, 5);
                                }
                                clip.stop();
                                engine.stoppingClip = null;
                            }
                    	}
                    	catch(Throwable t)
                    	{
                            if (payload == engine.stoppingClip)
                            {
                                engine.stoppingClip = null;
                            }
                            
                    	}
                        payload = null;
                    }
                }
                break;
                
                ////////////////////////////////////////////////////////////////////////////
                case TASK_STOP_BUFFERED_READER:
                {
                    // Closing the reader here keeps the requesting task from waiting on the close;
                    // errors are ignored and the reference is dropped.
                    if (payload != null)
                    {
                        try
                        {
                            ((BufferedReader) payload).close();
                        }
                        catch (Throwable t)
                        {
                        }
                        payload = null;
                    }
                }
                break;

                ////////////////////////////////////////////////////////////////////////////
                case TASK_PLAY_RINGTONE:
                {
                    // A start request is turned into a stop when ringing is disabled, so the
                    // static state below records 0.
                    if (boolArg == true)
                    {
                        if (engine.ringDisabled == true)
                        {
                            boolArg = false;
                        }
                    }

                    if (boolArg == true)
                    {
                        lastRingState = 1;
                    }
                    else
                    {
                        lastRingState = 0;
                    }

                    boolean outgoing = false;

                    // Only "outgoingcall", in any case, marks the ring as outgoing.
                    if (stringArg2.length() > 0)
                    {
                        if (stringArg2.equalsIgnoreCase("outgoingcall"))
                        {
                            outgoing = true;
                        }
                    }

                    if (engine.quarivia != null)
                    {
                        // A stop that arrives while this start is inside PlayRingToneInner sets
                        // lastRingState to 0, so the start then stops the ring again and resets
                        // the state to -1.
                        engine.quarivia.PlayRingToneInner(boolArg, intArg1, outgoing);

                        if (boolArg == true)
                        {
                            if (lastRingState == 0)
                            {
                                if (engine.logLevel >= 5)
                                {
                                    engine.log(5, "EVENT,ring stopped while start finished. Stopping again");
                                }
                                engine.quarivia.PlayRingToneInner(false, intArg1, outgoing);
                            }

                            lastRingState = -1;
                        }
                    }
                }
                break;
                ////////////////////////////////////////////////////////////////////////////
                case TASK_START_MEDIA:
                {
                    // The payload is a MediaStarter; the task registers as "startmedia" a second
                    // time and stores the value from start() in result.
                    MediaStarter starter = (MediaStarter) payload;
                    payload = null;
                    if (starter != null)
                    {
                        engine.registerMediaTask("startmedia");
                        result = starter.start(intArg1, stringArg1);
                    }
                }
                break;
            }

            // Skipped when engine is null, as after the API stop and exit tasks. The text-file log
            // again leaves out the content in stringArg1.
            if (engine != null)
            {
                if (engine.logLevel >= 5)
                {
                    if (taskType == TASK_WRITE_TEXT_FILE)
                    {
                        engine.log(5,
                                     "EVENT,async task " + taskName(taskType) + " finished in " +
                                     PhoneEngine.longToStr(PhoneEngine.now() - startTS) +
                                     " msec with " + PhoneEngine.intToStr(result) + " " + answer+" (pb: "+PhoneEngine.boolToStr(boolArg)+" pi2: "+PhoneEngine.intToStr(intArg2)+" pi1: "+PhoneEngine.intToStr(intArg1) +" p1: "+stringArg2+")");
                    }
                    else
                    {
                        engine.log(5,
                                     "EVENT,async task " + taskName(taskType) + " finished in " + PhoneEngine.longToStr(PhoneEngine.now() - startTS) +
                                     " msec with " + PhoneEngine.intToStr(result) + " " + answer +" (pb: "+PhoneEngine.boolToStr(boolArg)+" pi1: "+PhoneEngine.intToStr(intArg1)+" pi2: "+PhoneEngine.intToStr(intArg2)+" p1: "+stringArg1 + " p2: "+stringArg2+")");
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // Any Throwable from the job is logged here and execution continues to finish().
            if (engine != null)
            {
                engine.logError(2, "MAsyncTask", e);
            }
        }

        // Reached after both normal completion and a caught error, so waiters are always woken and
        // running cleared, except on the early-stop path, which calls finish() itself.
        finish();

    }

    /**
     * Splits the engine's comma-separated contact list and files each entry under existingContacts
     * when the API answer holds "entry:" and under missingContacts otherwise. For the answer
     * "alice:1,bob:0", both alice and bob count as existing, since only presence is tested. Both
     * lists are kept comma-wrapped, and contact event 27 is posted afterwards.
     */
    void handleContactListExistAnswer(String answer)
    {
        try
        {
            // Wrapping both strings in commas lets every entry, including the first and last, be
            // matched as ",entry:" or ",entry,".
            String answerList = ","+answer+",";
            String rest = ","+engine.contactList+",";

            // At most 5000 entries are processed; the loop ends earlier once fewer than 2
            // characters are left.
            for (int i = 0; i < 5000; i++)
            {
                String entry = engine.firstToken(rest, ",", false);
                rest = engine.removeFirstToken(rest, ",", false);

                if (entry.length() > 0)
                {
                    if (answerList.contains(','+entry+":"))
                    {
                        // An entry is added only once; an empty list is first set to "," so every
                        // entry sits between commas.
                        if (!engine.existingContacts.contains(','+entry+","))
                        {
                            if (engine.existingContacts.length() < 1)
                            {
                                engine.existingContacts = ",";
                            }
                            engine.existingContacts = engine.existingContacts + entry + ",";
                        }
                    }
                    else
                    {
                        if (!engine.missingContacts.contains(','+entry+","))
                        {
                            if (engine.missingContacts.length() < 1)
                            {
                                engine.missingContacts = ",";
                            }
                            engine.missingContacts = engine.missingContacts + entry + ",";
                        }
                    }
                }

                if (rest.length() < 2)
                {
                    break;
                }
            }
        }
        catch(Throwable t)
        {
            engine.logException(3, "HandleContactlistExistAnswera", t);
        }

        try
        {
            // The engine is told to re-check contacts only when contact checking is enabled, a
            // server address is set and a SIP core exists.
            if (engine.contactCheckEnabled)
            {
                if (engine.serverAddress.length() > 1)
                {
                    if (engine.sipCore!=null)
                    {
                        engine.sipCore.postEvent(27, null, -1, "", "");
                    }
                }
            }
        }
        catch (Throwable t)
        {
            engine.logException(3, "HandleContactlistExistAnswerb", t);
        }
    }

    /**
     * Sets the static fullStopRequested flag before anything else, so it is set even when the
     * holder or its phone is missing and the stop itself is skipped.
     */
    public void fullStopSip()
    {
        SipStackHolder  holder;

        try
        {
            PhoneEngine.fullStopRequested = true;

            // The holder is taken out of payload at once; when it or its phone is null nothing is
            // stopped.
            holder = (SipStackHolder) payload;
            payload = null;

            if (holder == null)
            {
                return;
            }
            if (holder.phone == null)
            {
                return;
            }

            // The stop mode comes from the static PhoneEngine.stopMode; errors are logged as a SIP
            // stack full stop.
            holder.phone.API_Stop(PhoneEngine.stopMode);
        }
        catch (Throwable t)
        {
            engine.logError(2, "SIPStack FullStop", t);
        }
    }

    /**
     * Same as fullStopSip without setting the full-stop flag.
     */
    public void stopSip()
    {
        SipStackHolder  holder;

        try
        {
            holder = (SipStackHolder) payload;
            payload = null;

            if (holder == null)
            {
                return;
            }
            if (holder.phone == null)
            {
                return;
            }

            holder.phone.API_Stop(PhoneEngine.stopMode);
        }
        catch (Throwable t)
        {
            engine.logError(2, "SIPStack Stop", t);
        }
    }

    /**
     * Exits the phone in the holder and then clears holder.core. There is no catch here, so a
     * failure reaches the catch in run().
     */
    public void exitSip()
    {
        SipStackHolder  holder;

        holder = (SipStackHolder) payload;
        payload = null;

        if (holder == null)
        {
            return;
        }
        if (holder.phone == null)
        {
            return;
        }

        holder.phone.API_Exit();

        holder.core = null;
    }

    /**
     * Like exitSip but calls API_ExitEx; holder.core is cleared only after that call returns.
     */
    public void exitSipEx()
    {
        SipStackHolder  holder;

        holder = (SipStackHolder) payload;
        payload = null;

        if (holder == null)
        {
            return;
        }
        if (holder.phone == null)
        {
            return;
        }

        holder.phone.API_ExitEx();

        holder.core = null;
    }
}
