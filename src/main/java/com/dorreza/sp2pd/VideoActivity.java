/*
 * Shows a full-screen video stream by pairing a native GStreamer pipeline with the bound
 * Sp2pService. onCreate sets up GStreamer, the surface callbacks and the pipeline, then binds the
 * service; once it connects, a VideoThread polls the service's video flags every 20 ms and, when
 * the play bit is set while the activity is started, fetches the player URL and starts the
 * pipeline. onStart, onStop and onDestroy call the service's DetuneSoon with 0 or 1, and onDestroy
 * also stops the thread and unbinds.
 */
package com.dorreza.sp2pd;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import org.freedesktop.gstreamer.GStreamer;

public class VideoActivity extends Activity implements SurfaceHolder.Callback
 {
  private native void nativeInit();     // Initialize native code, build pipeline, etc
  private native void nativeFinalize(); // Destroy pipeline and shutdown native code
  private native void nativePlay();     // Set pipeline to PLAYING
  private native void nativePause();    // Set pipeline to PAUSED
  private static native boolean nativeClassInit(); // Initialize native class
  private native String nativeGetGStreamerInfo();
  private native void nativeSetUri(String uri); // Set the URI of the media to play
  private native void nativeSurfaceInit(Object surface); // A new surface is available
  private native void nativeSurfaceFinalize(); // Surface about to be destroyed

  Sp2pService mService = null;
  boolean mBound = false;

  VideoThread video_thread = null; 

  /**
   * Set from native code through onGStreamerInitialized and read by the polling thread; nativePlay
   * and nativePause are issued only once it is true.
   */
  volatile boolean gstreamer_initialised = false;

  /**
   * Written only by VideoThread: bits 0x20, 0x40 and 0x80 are replaced from the core on each poll,
   * while other bits, including the local play-URL request 0x02, carry over between polls.
   */
  private int core_flags = 0;

  boolean activity_is_started = false;

  /**
   * Set by the polling thread after a successful start and cleared on the UI thread in onStop and
   * onDestroy, so a restarted activity with the play bit still set starts playback again.
   */
  volatile boolean is_playing = false;

  private long native_custom_data;      // Native code will use this to keep private data

  // Called when the activity is first created.
  @Override
  public void onCreate(Bundle savedInstanceState) 
   {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);      
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  

    Dpf.dpf("video onCreate");
        
    // Initialize GStreamer and quit if it fails
    try 
     {
      // A failed init finishes the activity before the layout, pipeline or binding exist, so no
      // VideoThread is ever started.
      GStreamer.init(this);
     } 
    catch (Exception e) 
     {
      Dpf.dpf("gstreamer init:" + e.getMessage()); 
      finish();
      return;
     }

    setContentView(R.layout.activity_video);

    SurfaceView sv = (SurfaceView) this.findViewById(R.id.surface_video);
    SurfaceHolder sh = sv.getHolder();
    sh.addCallback(this);

    nativeInit();

    // Binding is asynchronous; the polling thread is created only when onServiceConnected runs.
    doBindService();

   }

  @Override
  protected void onSaveInstanceState (Bundle outState) 
   {
   }

  protected void onDestroy() 
   {
    // The pipeline is torn down first; the service is then told to detune, its playing state is
    // cleared and its station index reset to -1, before the thread is stopped and the service
    // unbound.
    nativeFinalize();

    is_playing = false;

    super.onDestroy();

    Dpf.dpf("video onDestroy");

    if (mService != null)
     {
      mService.DetuneSoon(1);
      mService.is_playing = false;
      mService.current_playing_station_abs_index = -1;
     }

    if (video_thread != null)
     video_thread.TimeToDie();

    
    doUnbindService();
   }



  protected void onStart()  
   {	 	 
    super.onStart();

    activity_is_started = true;

    // The service may not be connected yet, in which case VideoThread.run makes the same
    // DetuneSoon(0) call when it starts.
    if (mService != null)
     mService.DetuneSoon(0);

    Dpf.dpf("video onStart");
   }

  protected void onStop() 
   {
    super.onStop();

    Dpf.dpf("video onStop"); 

    activity_is_started = false;

    // Clearing both flags halts the polling thread's play handling and makes it restart playback
    // after the next onStart.
    is_playing = false;

    if (mService != null)
     mService.DetuneSoon(1);

    if (gstreamer_initialised)
     nativePause();

   }

  private void setMessage(final String message) 
   {
   }

  // Called from native code once the pipeline is ready to accept commands.
  private void onGStreamerInitialized() 
   {
    gstreamer_initialised = true;
   }

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
   {
    nativeSurfaceInit(holder.getSurface());
   }

  public void surfaceCreated(SurfaceHolder holder) 
   {
   }

  public void surfaceDestroyed(SurfaceHolder holder) 
   {
    nativeSurfaceFinalize();
   }

  private void onMediaSizeChanged (int width, int height) 
   {
    // The size is stored on the view directly, but requestLayout is posted with runOnUiThread so
    // the relayout happens on the UI thread whichever thread calls this.
    final GStreamerSurfaceView gsv = (GStreamerSurfaceView) this.findViewById(R.id.surface_video);
    gsv.media_width = width;
    gsv.media_height = height;
    runOnUiThread(new Runnable() {
      public void run() {
        gsv.requestLayout();
      }
    });
   }

  static 
   {
	nativeClassInit();
   }

   private ServiceConnection mConnection = new ServiceConnection() 
   {
        public void onServiceConnected(ComponentName className,
                IBinder service) 
                 {
                  Sp2pService.LocalBinder binder = (Sp2pService.LocalBinder)service;
                  mService = binder.getService();
                  mBound = true;

                  Dpf.dpf("video onServiceConnected"); 

                  // Creating the thread only after mService is set gives its final mService field
                  // a non-null reference.
                  video_thread = new VideoThread();
                  video_thread.start();
                 }

        public void onServiceDisconnected(ComponentName arg0) 
         {
          // The running thread keeps its own service reference; clearing mBound makes its polls
          // skip the service from now on.
          mBound = false;
          mService = null;
          Dpf.dpf("video onServiceDisconnected"); 
         }
    };

  void doBindService()
   {
      // Establish a connection with the service.
    Intent intent = new Intent(this, Sp2pService.class); 
    Dpf.dpf("video doBindService1"); 
    bindService(intent, mConnection, Context.BIND_AUTO_CREATE); 
    Dpf.dpf("video doBindService2"); 
   }

  void doUnbindService()
   {
    Dpf.dpf("video doUnbindService1" + mBound);
    if (mBound) 
     { 
      // Detach our existing connection.
      unbindService(mConnection);
      Dpf.dpf("video doUnbindService2" + mBound);
      mBound = false;
      mConnection = null;
      mService = null;
     } 
   }


  public class VideoThread extends Thread
   {
    /**
     * Set by TimeToDie on the UI thread; volatile so the loop in run sees it within one 20 ms
     * sleep.
     */
    volatile boolean quit = false;

    boolean has_quit = false;

    final Sp2pService mService = VideoActivity.this.mService; // the thread's own reference: unbinding nulls the activity's

    public void run() 
     {
      mService.DetuneSoon(0);

      while (!quit && !gstreamer_initialised)
       SystemClock.sleep(20);

      core_flags = 0;

      // quit is rechecked before each fetch and each sleep, so TimeToDie ends the loop after at
      // most one more step.
      do{
         if (!quit) 
          GuiFetchFlagsFromCore();

         if (!quit) 
          SystemClock.sleep(20);

         }
        while (!quit);

      has_quit = true;

      Dpf.dpf("video thread has quit***");

      return; 
     }

    public void TimeToDie()
     {
      Dpf.dpf("video thread TimeToDie;");

      quit = true;

      // Clears the activity's field, not a thread field, so a later check of video_thread finds no
      // thread.
      video_thread = null;

      // Uses the thread's own service reference, which stays valid after the activity's reference
      // is cleared.
      mService.DetuneSoon(1);
     }



    private void GuiFetchFlagsFromCore() 
	  {
	   int ff;

	   if (mBound == true)
 	    {
        if (mService != null)
         {
 	      ff = mService.GetCoreVarsFlags(Defines.VIDEO_FLAGS_SLOT);
          
 	      // Example: with core_flags 0x22 and ff 0x80, masking gives 0x02 and OR-ing gives 0x82,
 	      // so a pending play request survives while the play bits are replaced.
 	      core_flags = core_flags & ~0x000000e0;  // mask out play bits
 	      core_flags = core_flags | ff;

          if (gstreamer_initialised && activity_is_started)
           {
 	        // handle the play bits
 	        if ((core_flags & 0x00000020) != 0)
 	         {
 	          if (is_playing == false)
               {
                core_flags |= 0x00000002;  // set play url flag
               }
 	         }
 	        else
              {
	           if ((core_flags & 0x00000080) == 0)
	            mService.TuneToStation(-2);
 	          }

 	        // handle the uri
 	        if ((core_flags & 0x00000002) != 0)
 	         {
 	          // On failure 0x02 stays set and the start is retried on the next poll.
 	          if (TryStartVideoPlayer() == true)
 	           {
 	            core_flags &= ~0x00000002;  // clear play url flag
 	           }
 	         }
           }
         }
	    }
	  }

   

    private boolean TryStartVideoPlayer()
     {
      boolean success = false;

      Dpf.dpf("try start");

      if ((core_flags & 0x000000a0) == 0) // no play bits set: nothing to start, treat as done
       {
        Dpf.dpf("try start 0xa0"); 
        success = true;
       }
      else if ((core_flags & 0x00000020) != 0)
       {
        String new_uri;

        new_uri = mService.GetCoreVarsPlayerUrl();

        // A null URL returns false, leaving 0x02 set so the next poll tries again.
        if (new_uri == null) 
         {
          Dpf.dpf("try start  blank uri"); 
         }
        else
         {
          Dpf.dpf("try start uri " + new_uri); 

          nativeSetUri(new_uri);

          nativePlay();

          success = true;

          is_playing = true;

         }
       }
      else
       {
        // Only 0x80 is set here, so the start fails and 0x02 is kept; for example core_flags 0x82
        // masked with 0xa0 gives 0x80.
        Dpf.dpf("try start 0x20");         
       }


      return success;
     }
    }
 }
