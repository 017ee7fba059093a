/*
 * Wraps JNI methods that drive a native core: run() enters the core's main routine on this thread,
 * and the other public methods are thin pass-throughs that other threads call to query or steer
 * it. Station data is addressed in two steps: a sorted position is first mapped to an absolute
 * index, and the name, file id, icon, tuning and video queries then take that index. Several
 * wrappers drop the native int result and return void.
 */
package com.dorreza.sp2pd;

public class Sp2pThread extends Thread
 {
// This thread spools up and runs the native core

	public native int Sp2pNativeCoreThread();
	public native int Sp2pNativeTimeToDie();
	public native int Sp2pNativeSetHomePath(String home_path);
	public native int Sp2pNativeGetCoreVarsFlags();
	public native String Sp2pNativeGetCoreVarsPlayerUrl();
	public native int Sp2pNativeSortedStationsListInit();
	public native int Sp2pNativeSortedStationsListGetAbsIndex(int pos);
	public native String Sp2pNativeSortedStationsListGetNameAbs(int pos, int len);
	public native int Sp2pNativeSortedStationsListGetFileidAbs(int pos);
	public native byte [] Sp2pNativeSortedStationsListGetIconAbs(int pos);
	public native boolean Sp2pNativeTuneToStation(int abs_index);
	public native boolean Sp2pNativeCoreHasInitialised();

	public native String Sp2pNativeGetCoreVarsChatBuffer(int channel);
	public native String Sp2pNativeGetCoreVarsChatUsers(int channel);
	public native int Sp2pNativeSendChatMessage(String msg, int channel);
	public native int Sp2pNativeDetuneSoon(int doit);
	public native boolean Sp2pNativeGetIsVideoByStationIndex(int abs_index);
	public native String Sp2pNativeGetCoreVarsStatusString();
	public native String Sp2pNativeGetCoreVarsChatUsername();
	public native int Sp2pNativeSetCoreVarsChatUsername(String username);

	public native int Sp2pNativeonChatDisplayOpen(int channel);
	public native int Sp2pNativeonChatDisplayClose();
	public native int Sp2pNativeonChatDisplayExit();
	public native String Sp2pNativegetChatChannelName();

    @Override
    public void run() 
     {
	  // Blocks in native code for the life of the core; the log line is written only after this
	  // call returns.
	  Sp2pNativeCoreThread();
	  Dpf.dpf("Sp2pNativeCoreThread has quit"); 

	  return; 
     }

    public void TimeToDie()
     {
	  // Only forwards the request to native code; nothing here waits for run() to finish.
	  Sp2pNativeTimeToDie();
     }




    public
    void SetHomePath(String appDataLocation) 
     {

	  // The native status code is discarded, so callers cannot tell whether the path was accepted.
	  Sp2pNativeSetHomePath(appDataLocation);
	  
     }


	public
    int GetCoreVarsFlags () 
	 {
	  return Sp2pNativeGetCoreVarsFlags();
	 }

    public
	String GetCoreVarsPlayerUrl ()
     {
	   return Sp2pNativeGetCoreVarsPlayerUrl();
     }

    public
     int SortedStationsListInit()
     {
	  return Sp2pNativeSortedStationsListInit();
     }

    public
     int SortedStationsListGetAbsIndex(int sorted_idx)
     {
      // Maps a position in the sorted station list to the absolute index that the ...Abs methods
      // and TuneToStation take.
      return Sp2pNativeSortedStationsListGetAbsIndex(sorted_idx);
     }

    public
    String SortedStationsListGetNameAbs(int abs_index, int element)
     {
	  // Both arguments reach native code unchanged; the native declaration calls the second one
	  // len.
	  return Sp2pNativeSortedStationsListGetNameAbs(abs_index, element);
     }

    public 
    int SortedStationsListGetFileidAbs(int abs_idx)
     {
	  return Sp2pNativeSortedStationsListGetFileidAbs(abs_idx);
     }

    public
     byte [] SortedStationsListGetIconAbs(int abs_index)
     {
	  return Sp2pNativeSortedStationsListGetIconAbs(abs_index);
     }


    public
    boolean TuneToStation(int abs_index)
     {
	  return Sp2pNativeTuneToStation(abs_index);
     }


    public boolean CoreHasInitialised()
     {
	  // Lets callers poll for readiness, since run() starts the core on this thread while other
	  // threads keep going.
	  return Sp2pNativeCoreHasInitialised();
     }

    public String GetCoreVarsChatBuffer(int chat_index)
     {
	  return Sp2pNativeGetCoreVarsChatBuffer(chat_index);
     }

  public String GetCoreVarsChatUsers(int chat_index)
   {
	return Sp2pNativeGetCoreVarsChatUsers(chat_index);
   }

  public int SendChatMessage(String  msg, int chat_index)
   {
	return Sp2pNativeSendChatMessage(msg, chat_index);     
   }

    public void DetuneSoon(int doit)
     {
        // The int flag is passed through unchanged and the native result is dropped.
        Sp2pNativeDetuneSoon(doit);
     }

  public boolean GetIsVideoByStationIndex(int abs_index)
   {
	return Sp2pNativeGetIsVideoByStationIndex(abs_index);
   }

  public String GetCoreVarsStatusString()
   {
	return Sp2pNativeGetCoreVarsStatusString();
   }

  public String GetCoreVarsChatUsername()
   {
	return Sp2pNativeGetCoreVarsChatUsername();
   }

  public void SetCoreVarsChatUsername(String newname)
   {
	Sp2pNativeSetCoreVarsChatUsername(newname);
   }

  public void onChatDisplayOpen(int chat_index)
   {
	// Like SetCoreVarsChatUsername and DetuneSoon, these chat display hooks forward to native code
	// and drop its int result.
	Sp2pNativeonChatDisplayOpen(chat_index);
   }

  public void onChatDisplayClose()
   {
	Sp2pNativeonChatDisplayClose();
   }

  public void onChatDisplayExit()
   {
	Sp2pNativeonChatDisplayExit();
   }

  public String getChatChannelName()
   {
    return Sp2pNativegetChatChannelName();
   }
}
