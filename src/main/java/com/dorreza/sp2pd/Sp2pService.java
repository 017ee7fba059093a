package com.dorreza.sp2pd;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import org.freedesktop.gstreamer.GStreamer;

/**
 * Started and bound service that owns the core thread and the audio poller thread. Its forwarding
 * methods return a default value when there is no core thread.
 */
public class Sp2pService extends Service {

    public class LocalBinder extends Binder {
        Sp2pService getService() {
            // Return this instance of Sp2pService so clients can call public methods
            Dpf.dpf("service getService");
            // Hands out this same object, so callers must be in the same process.
            return Sp2pService.this;
        }
    }

    public class PollerThread extends Thread {
        int core_flags = 0;
        boolean quit = false;
        boolean has_quit = false;
        public void run() {

            // Waits for the core to come up before polling.
            while (!quit && !CoreHasInitialised()) {
                SystemClock.sleep(10);
            }

            do {
                FetchFlagsFromCore();
                PollFlags();

                if (!quit) {
                    SystemClock.sleep(50);
                }
            } while (!quit);

            has_quit = true;
            Dpf.dpf("poller_thread has quit");
        }

        // call this from any thread to terminate this thread
        public void TimeToDie() {
            quit = true;
            poller_thread = null; // allows a new poller thread to be created later
        }

        private void FetchFlagsFromCore() {
            int ff = GetCoreVarsFlags(Defines.SERVICE_FLAGS_SLOT);
            // Bits 0xe0 hold only what the latest fetch reported. Other bits accumulate.
            core_flags &= ~0xe0; // the audio flags are refreshed on every fetch
            core_flags |= ff;
        }

        private void PollFlags() {
            // stop and start the audio player when requested
            if (audio_stop_required) {
                audio_stop_required = false;
                ReallyStopAudioPlayer();
            }
            if (audio_start_required) {
                // An unfinished start stays pending and is retried every 50 ms.
                if (ReallyStartAudioPlayer()) {
                    audio_start_required = false;
                }
            }
        }

    } // end of PollerThread





    private long native_custom_data; // storage for the native code's data pointer
    volatile boolean gstreamer_initialised = false; // set from native code once the pipeline is ready
    private Sp2pThread core_thread;
    private PollerThread poller_thread;


    public Sp2pService() {
        core_thread = null;
        poller_thread = null;

        // Field initializers run before this body, so core_flags already exists here even though
        // it is declared further down.
        int ii = core_flags.length;
        while ((ii--) != 0) {
            core_flags[ii] = 0;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Dpf.dpf("service onBind");
        return mBinder;
    }

    @Override
    public void onCreate() {
        Dpf.dpf("service onCreate");
    }

    public void onStart(Intent intent, int startId) {
        Dpf.dpf("service onStart");
    }

    // whenever startService is called ----------
    public int onStartCommand(Intent intent, int flags, int startId) {
        Dpf.dpf("service onStartCommand intent=" + (intent!=null) + " flags=" + flags + " startId=" + startId + " exists=" + (core_thread != null));
        if(intent==null) {
            Dpf.dpf("I am a Zombie uurrr");
        }
        // onStartCommand runs on every startService. Each thread is created only when its field is
        // null.
        if (core_thread == null) {
            Dpf.dpf("no core thread, making one");
            // core thread initialisation, once only
            ContextWrapper cWrapper = new ContextWrapper(this);
            String appDataLocation = cWrapper.getFilesDir().getAbsolutePath(); // home path for the core

            core_thread = new Sp2pThread();
            core_thread.SetHomePath(appDataLocation);
            core_thread.start();
        }

        if (poller_thread == null) {
            Dpf.dpf("no poller thread, making one");

            poller_thread = new PollerThread();
            poller_thread.start();
        }

        // The system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Dpf.dpf("service onDestroy");
        DieThreads();
    }

    @Override
    public void onRebind(Intent intent) {
        Dpf.dpf("service onRebind(intent)");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Dpf.dpf("service onUnbind");
        return true; // true allows rebind, false refuses it
    }




    private void DieThreads() {
        if (poller_thread != null) {
            poller_thread.TimeToDie();
            // Fields are nulled so a later onStartCommand creates fresh threads.
            poller_thread = null;
        }
        if (core_thread != null) {
            core_thread.TimeToDie();
            core_thread = null;
        }
    }



    private final IBinder mBinder = new LocalBinder();

    public void TimeToDie() {
        Dpf.dpf("service TimeToDie");
        DieThreads();
    }


    // flags fetched from the core, kept separately per calling thread
    private int[] core_flags = new int[Defines.MAX_FLAGS_SLOT];
    /**
     * Merges the core's flags into every slot, then returns and clears only the caller's slot, so
     * each thread sees each flag once. For example, if the core reports 0x8, the gui read returns
     * 0x8 while slot 0 keeps it until the poller reads. index must be below MAX_FLAGS_SLOT.
     */
    public int GetCoreVarsFlags(int index) { // 0=poller, 1=gui
        // merges the core flags into every slot, then hands out and clears the caller's slot
        int ff = 0;
        if(core_thread!=null)
            ff = core_thread.GetCoreVarsFlags();

        int ii = core_flags.length;
        while(ii-- != 0) {
            core_flags[ii] |= ff;
        }

        ff = core_flags[index]; // we keep the flags separated by calling thread
        core_flags[index] = 0;

        return ff;
    }




    public boolean is_playing = false;
    public boolean is_video = false;
    public boolean audio_is_playing = false;
    private volatile boolean audio_start_required = false; // set by the gui thread, consumed by the poller thread
    private volatile boolean audio_stop_required = false; // set by the gui thread, consumed by the poller thread






    /**
     * GuiThread compares against this to ignore a repeat request for the same station.
     */
    public int current_playing_station_abs_index = -1; // the station selected on screen




    public String GetCoreVarsPlayerUrl() {
        String ss = null;
        if(core_thread!=null) {
            ss = core_thread.GetCoreVarsPlayerUrl();
        }
        return ss;
    }







    public int SortedStationsListInit() {
        int length = 0;
        if(core_thread!=null)
            length = core_thread.SortedStationsListInit();
        return length;
    }

    public int SortedStationsListGetAbsIndex( int sorted_idx ) {
        int abs_idx = -1;
        if(core_thread!=null)
            abs_idx = core_thread.SortedStationsListGetAbsIndex(sorted_idx);
        return abs_idx;
    }


    public String SortedStationsListGetNameAbs( int abs_index, int element ) {
        String ss = new String("");
        if(core_thread!=null)
            ss = core_thread.SortedStationsListGetNameAbs(abs_index, element);
        return ss;
    }

    public int SortedStationsListGetFileidAbs( int abs_index ) {
        int fileid = 0;
        if(core_thread!=null)
            fileid = core_thread.SortedStationsListGetFileidAbs(abs_index);
        return fileid;
    }

    public byte[] SortedStationsListGetIconAbs( int abs_index ) {
        byte[] icon_bytes = new byte[32];
        if(core_thread!=null)
            icon_bytes = core_thread.SortedStationsListGetIconAbs(abs_index);
        return icon_bytes;
    }

    public boolean TuneToStation(int abs_index) {
        boolean rc = false;
        if(core_thread!=null)
            rc = core_thread.TuneToStation(abs_index);
        return rc;
    }


    public boolean CoreHasInitialised() {
        boolean ret = false;
        if(core_thread!=null) {
            ret = core_thread.CoreHasInitialised();
        }
        return ret;
    }


    public String GetCoreVarsChatBuffer(int chat_index) {
        String ss = new String("");
        if(core_thread!=null)
            ss = core_thread.GetCoreVarsChatBuffer(chat_index);
        return ss;
    }


    public String GetCoreVarsChatUsers(int chat_index) {
        String ss = new String("");
        if(core_thread!=null)
            ss = core_thread.GetCoreVarsChatUsers(chat_index);
        return ss;
    }


    public String GetCoreVarsChatUsername() {
        String ss = null;
        if(core_thread!=null)
            ss = core_thread.GetCoreVarsChatUsername();
        return ss;
    }


    public void SetCoreVarsChatUsername(String newname) {
        if(core_thread!=null)
            core_thread.SetCoreVarsChatUsername(newname);
    }




    public int SendChatMessage( String send_buf, int chat_index ) {
        int bytes_sent_count = 0;
        if(core_thread!=null)
            bytes_sent_count = core_thread.SendChatMessage(send_buf, chat_index);
        return bytes_sent_count;
    }


    public void onChatDisplayOpen(int chat_index) {
        if(core_thread!=null)
            core_thread.onChatDisplayOpen(chat_index);
    }


    public void onChatDisplayClose() {
        if(core_thread!=null)
            core_thread.onChatDisplayClose();
    }


    public void onChatDisplayExit() {
        if(core_thread!=null)
            core_thread.onChatDisplayExit();
    }


    public String getChatChannelName() {
        String ss = null;
        if(core_thread!=null)
            ss = core_thread.getChatChannelName();
        return ss;
    }


    public void DetuneSoon(int doit) { // send a detune request to the core thread
        if(core_thread!=null)
            core_thread.DetuneSoon(doit);
    }


    public boolean GetIsVideoByStationIndex(int abs_index) {
        boolean is_video = false;
        if(core_thread!=null)
            is_video = core_thread.GetIsVideoByStationIndex(abs_index);
        return is_video;
    }


    public String GetCoreVarsStatusString() {
        String ss = null;
        if(core_thread!=null)
            ss = core_thread.GetCoreVarsStatusString();
        return ss;
    }






    ////////////// gstreamer stuff ///////////////////

    private native void nativeInit(String url);     // Initialize native code, build pipeline, etc
    private native void nativeFinalize(); // Destroy pipeline and shutdown native code
    private native void nativePlay();     // Set pipeline to PLAYING
    private static native boolean nativeClassInit(); // Initialize native class: cache Method IDs for callbacks
    private native void nativeSetUri(String url); // Set the URI of the media to play

    private boolean native_initialised = false;

    static {
        // Relies on the native libraries loaded by MainActivity's static block.
        nativeClassInit();
    }

    // callback from native code; messages are ignored
    private void setMessage(final String message) {
    }

    // Called from native code. Native code calls this once it has created its pipeline
    // and the main loop is running, so it is ready to accept commands.
    private void onGStreamerInitialized () {
        gstreamer_initialised = true;
    }


    public void StartAudioPlayer() {
        audio_start_required = true;
    }

    /**
     * Returns false to have the poller retry on its next tick. With no start bit among 0xc0 set it
     * returns true, and the request is dropped.
     */
    private boolean ReallyStartAudioPlayer() { // called from PollerThread.PollFlags()
        boolean done = true;

        // Fetched again because the poller's copy may be a tick old.
        poller_thread.FetchFlagsFromCore();
        if ((poller_thread.core_flags & 0xc0) != 0) {
            if ((poller_thread.core_flags & 0x40) == 0) {
                // audio start not flagged yet
                done = false;
            } else {
                final String new_uri = GetCoreVarsPlayerUrl();
                if (new_uri != null) {
                    try {
                        GStreamer.init(this);
                    } catch (Exception e) {
                        Dpf.dpf("gstreamer init error:" + e.getMessage());
                        // An init exception is logged and counts as done, so it is not retried.
                        return done;
                    }

                    nativeInit(new_uri);
                    // Tells ReallyStopAudioPlayer there is a pipeline to finalize.
                    native_initialised = true;
                    // Holds the poller thread until native code calls onGStreamerInitialized. No
                    // stop request is handled meanwhile.
                    while (!gstreamer_initialised) { // this is blocking
                        SystemClock.sleep(20);
                    }
                    Dpf.dpf("StartAudioPlayer: " + new_uri);
                    nativeSetUri(new_uri);
                    nativePlay();

                    audio_is_playing = true;
                } else {
                    done = false; // core has not finished the "being tuned" process yet
                }
            }
        }

        return done;
    }


    public void StopAudioPlayer() {
        // Cancels a start that has not run yet, so a stop issued before it does not leave audio
        // starting.
        audio_start_required = false; // if it hasn't started yet, dont start it
        audio_stop_required = true; // if it has been started, stop it in the next tick
    }


    private void ReallyStopAudioPlayer() { // called from PollerThread.PollFlags()
        Dpf.dpf("StopAudioPlayer");
        if (native_initialised) {
            native_initialised = false;
            nativeFinalize();
        }
        // Clearing is_playing ends the wait in GuiThread.ReallyDetune.
        is_playing = false;
        audio_is_playing = false;
        // Reset so the next start waits for a fresh initialization callback.
        gstreamer_initialised = false;
        Dpf.dpf("StopAudioPlayer done");
    }


} // end of Sp2pService
