package com.dorreza.sp2pd;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends ActionBarActivity {

    static {
        // Runs once when the class is first loaded, so both native libraries are in place before
        // any instance exists. gstreamer_android is loaded ahead of dorreza.
        System.loadLibrary("gstreamer_android");
        System.loadLibrary("dorreza");
    }

	ListView list;
	CustomList adapter;
    int need_refresh = 0;
	public ArrayList<Sp2pStation> stations;
	/**
	 * Maps a list row (sorted position) to an absolute index into stations. -1 marks a row with no
	 * station.
	 */
	public int[] sort_map;
	TextView status_bar;
    Sp2pService mService = null;
    boolean mBound = false;
    GuiThread gui_thread = null;
    int total_listed_stations = 0;
    boolean is_running = false;
    /**
     * Triple-tap state: the row tapped last, when it was tapped, and how many taps in a row it has
     * had.
     */
    int previous_list_click_position = -1;
    long previous_list_click_time = 0;
    int previous_list_click_count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Dpf.dpf("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        stations = new ArrayList<Sp2pStation>();
        sort_map = new int[Defines.MAX_STATIONS];
        for (int ii=0; ii < Defines.MAX_STATIONS; ii++) {
            sort_map[ii] = -1;
        }
        // The adapter shares stations and sort_map by reference, so GuiThread fills what the list
        // shows.
        adapter = new CustomList(this, stations, sort_map);
        list=(ListView)findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClickCore(position);
            }
        });

        status_bar = (TextView)findViewById(R.id.status_display);

        Intent sp2pintent = new Intent(this, Sp2pService.class);
        // Only onStartCommand creates the core and poller threads, so the service must be started
        // as well as bound. A started service also keeps running after the activity unbinds.
        startService(sp2pintent);
        Dpf.dpf("main start new service");
        doBindService(); // connect to the service through the binder
    }

    /**
     * Tunes on the third tap of one row, with each tap less than 2 s after the one before. Taps at
     * 0 s, 1.5 s and 3.0 s tune, because every tap restarts the 2 s window.
     */
    private void onItemClickCore(int position) {
        if(mBound && mService!=null) {

            if(gui_thread==null) {
                // Tuning goes through the gui thread, so taps before it exists do nothing.
                return;
            }

            long now = SystemClock.elapsedRealtime();
            long diff = now - previous_list_click_time;

            if(previous_list_click_position == position && diff>=0 && diff<2000) {
                // same position and 2 seconds has not elapsed

                ++previous_list_click_count;
                previous_list_click_time = now;

                if (previous_list_click_count >= 3) {
                    // third tap - tune and start counting again
                    previous_list_click_position = -1;

                    int abs_index = sort_map[position];
                    gui_thread.TuneToStation(abs_index);
                }
            } else {
                // first click
                previous_list_click_position = position;
                previous_list_click_time = now;
                previous_list_click_count = 1;

                Toast.makeText(this, "Tap thrice to tune a stream", Toast.LENGTH_SHORT).show();
            }
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean ret_val = true;
        int id = item.getItemId();

        if (id == R.id.action_chat_lobby) {
            doOpenChat(0);
        } else if(id == R.id.action_chat_stream) {
            // -1 asks for the playing stream's chat, which opens only while the service is
            // playing.
            doOpenChat(-1);
        } else if (id == R.id.action_settings) {
            // settings: nothing to do
        } else if (id == R.id.action_detune) {
            if(mBound && mService!=null) {
                if(gui_thread!=null) {
                    gui_thread.Detune();
                }
            }
        } else {
            ret_val =  super.onOptionsItemSelected(item);
        }

        return ret_val;
    }


    private void doOpenChat( int chat_channel ) {
        // a negative channel means the chat of the playing stream
        if(mBound && mService!=null && (chat_channel >= 0 || mService.is_playing)) {
            Intent chat_intent = new Intent(MainActivity.this, ChatActivity.class);
            chat_intent.putExtra("index", chat_channel);
            startActivity(chat_intent);
        }
    }


    private void OpenVideoPlayerIntent() {
        Intent video_player_intent = new Intent(MainActivity.this, VideoActivity.class);
        startActivity(video_player_intent);
        Dpf.dpf("OpenVideoPlayer");
    }


    @Override
    protected void onStart() {
        super.onStart();
        // GuiThread applies list and status changes only while this is true. Their flags stay set
        // in the thread's core_flags, so changes made while stopped appear after onStart.
        is_running = true;
        Dpf.dpf("onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Dpf.dpf("onStop");
        is_running = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Dpf.dpf("onDestroy");

        // The thread holds its own service reference, so it is told to quit before the activity
        // unbinds.
        if(gui_thread!=null) {
            gui_thread.TimeToDie();
        }

        // unbind
        doUnbindService();
    }

    void doBindService() {
        Intent bind_intent = new Intent(this, Sp2pService.class);
        Dpf.dpf("doBindService1");
        bindService(bind_intent, mConnection, BIND_AUTO_CREATE);
        Dpf.dpf("doBindService2");
    }

    void doUnbindService() {
        Dpf.dpf("doUnbindService1"+mBound);
        if (mBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            Dpf.dpf("doUnbindService2"+mBound);
            mBound = false;
            mConnection = null;
            mService = null;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to Sp2pService, cast the IBinder and get the Sp2pService instance
            Sp2pService.LocalBinder binder = (Sp2pService.LocalBinder) service;
            // Must be set before the GuiThread is built below, because the thread copies mService
            // when it is constructed.
            mService = binder.getService();
            mBound = true;
            Dpf.dpf("onServiceConnected");

            // A reconnect keeps the running thread rather than starting a second one.
            if(gui_thread!=null) {
                Dpf.dpf("  gui_thread already exists");
            } else {
                gui_thread = new GuiThread();
                gui_thread.start();
                Dpf.dpf("  NEW gui_thread");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
            mService = null;
            Dpf.dpf("onServiceDisconnected");
        }
    };









    // background thread that polls the service and posts GUI updates to the UI thread
    public class GuiThread extends Thread {
        /**
         * At 20 ms per pass, 1500 passes log a tick about every 30 s.
         */
        int ticker = 0; // for periodic ticks in log
        int tickcount = 0;
        int core_flags = 0;
        volatile boolean quit = false;
        boolean has_quit = false;
        /**
         * Index 0 is stored as 1, index 5 as 6, so 0 stays free to mean "nothing pending".
         */
        volatile int tuning_required_abs_index = 0; // requested tuning index + 1, 0 means no tune required, <0 means detune
        final Sp2pService mService = MainActivity.this.mService; // the thread's own reference: unbinding nulls the activity's

        public void run() {
            Dpf.dpf("gui thread run();");

            GuiInit();

            do {
                ++ticker;
                if (ticker > 1500) { // log output to indicate the thread is running
                    ticker = 0;
                    ++tickcount;
                    Dpf.dpf("gui thread tick " + tickcount);
                }

                if (!quit) {
                    SystemClock.sleep(20);
                }

                // setting quit terminates the gui_thread loop
                if (!quit) {
                    GuiFetchFlagsFromCore();
                }
            } while (!quit);

            has_quit = true;
            Dpf.dpf("gui thread has quit***");
        } //end of GuiThread.run

        // call this from any thread to terminate this thread
        public void TimeToDie() {
            Dpf.dpf("gui thread TimeToDie;");
            quit = true;
            gui_thread = null; // allows a new gui thread to be created later
        }


        // do some initialisation with the core thread---------------
        private void GuiInit() {
            // wait until the activity is bound to the service
            while (!quit && (!mBound || mService == null)) {
                SystemClock.sleep(10);
            }

            // wait for core-thread to "come up"
            while (!quit && !mService.CoreHasInitialised()) {
                SystemClock.sleep(10);
            }
            if (quit) {
                return; // closed before the core came up
            }

            // set up the stations list
            mService.SortedStationsListInit();
            LocalStationsListInit();

            StatusBarInit();
        } //end of GuiInit()

        private void StatusBarInit() {
            // current-core-variables at start
            final String message = mService.GetCoreVarsStatusString();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //  this is exclusively so we can update GUI
                    status_bar.setText(message);
                }//end of run

            });//end of runOnUiThread
        }

        private void LocalStationsListInit() {
            // fill the list with stations from sp2p_core

            // the stations list always holds 512 elements, indexed by absolute index
            for (int ii = 0; ii < Defines.MAX_STATIONS; ++ii) {
                Sp2pStation st = new Sp2pStation();
                stations.add(st);
                sort_map[ii] = -1;
            } // end of -for-


            // load up the stations
            boolean more = true;
            int sorted_index = 0; // the adapter indexes follow the sorted indexes
            while (more) {
                int abs_index = mService.SortedStationsListGetAbsIndex(sorted_index);
                // The first negative absolute index ends the list.
                if (abs_index < 0) {
                    more = false;
                    continue;
                }
                // get absolutely everything from the core first
                String name = mService.SortedStationsListGetNameAbs(abs_index, 0);
                String description = mService.SortedStationsListGetNameAbs(abs_index, 1);
                String showsong = mService.SortedStationsListGetNameAbs(abs_index, 2);
                int fileid_crc = mService.SortedStationsListGetFileidAbs(abs_index);
                // The row's mapping is written before its adapter entry is posted, so a visible
                // row always has a valid sort_map entry.
                sort_map[sorted_index] = abs_index;
                ++sorted_index;

                // now we have got everything there is to get, push it straight into the GUI elements
                Sp2pStation st = stations.get(abs_index);

                st.name = name;
                st.description = description;
                st.showsong = showsong;
                // The icon is fetched and decoded again only when the file id changes.
                if (fileid_crc != st.fileid_crc) {
                    st.fileid_crc = fileid_crc;
                    UpdateIcon(st, abs_index);
                }
                // push our data into the adapter:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //  this is executed by the UI thread, so it can touch the GUI
                        adapter.add("");
                    }//end of inner run

                });///end of inner runOnUiThread
            }///end of -while(more_stations)-

            // track how many stations there are in the adapter/listview
            total_listed_stations = sorted_index;
        }










        // fetch the flags from the core and act on them
        private void GuiFetchFlagsFromCore() {
            // this routine runs often and fast; the station list is only refetched when flagged

            if (mBound && mService != null) {
                int ff = mService.GetCoreVarsFlags(Defines.LIST_FLAGS_SLOT);
                // The service clears its slot on every read, so flags are ORed in here and kept
                // until consumed.
                core_flags |= ff;

                if(is_running) {
                    // The bit is known to be set, so XOR clears it.
                    if ((core_flags & 0x8) != 0) {
                        // 0x0008: station list changed
                        core_flags ^= 0x8; // consume the flag
                        // update the station list on the player
                        StationsListUpdate();
                    }
                    if ((core_flags & 0x100) != 0) {
                        // 0x0100: status string changed
                        core_flags ^= 0x100; // consume the flag
                        StatusBarInit();
                    }
                }

                // Tuning runs on this thread because ReallyDetune sleeps until playback stops,
                // which would block the UI thread.
                if(tuning_required_abs_index>0) {
                    int ii = tuning_required_abs_index - 1;
                    // Cleared before acting, so a request made during the tune is kept for the
                    // next pass.
                    tuning_required_abs_index = 0;
                    ReallyTuneToStation(ii);
                } else if(tuning_required_abs_index<0) {
                    tuning_required_abs_index = 0;
                    ReallyDetune();
                }
            }
        }


        private void StationsListUpdate() {
            // ----- update the gui adapter structure from the core structure ---------
            // the adapter only holds placeholder entries; it is grown or shrunk at the end
            // to match the new station count, then told that its data changed
            boolean more = true;
            int sorted_index = 0; // the adapter indexes follow the sorted indexes
            // Rebuilds the core's sorted order on every update.
            mService.SortedStationsListInit();
            while (more) {
                int abs_index = mService.SortedStationsListGetAbsIndex(sorted_index);
                if (abs_index < 0) {
                    more = false;
                    continue;
                }
                // get absolutely everything from the core first
                String name = mService.SortedStationsListGetNameAbs(abs_index, 0);
                String description = mService.SortedStationsListGetNameAbs(abs_index, 1);
                String showsong = mService.SortedStationsListGetNameAbs(abs_index, 2);
                int fileid_crc = mService.SortedStationsListGetFileidAbs(abs_index);
                sort_map[sorted_index] = abs_index;
                ++sorted_index;

                // now we have got everything there is to get, push it straight into the GUI elements
                Sp2pStation st = stations.get(abs_index);

                st.name = name;
                st.description = description;
                st.showsong = showsong;
                if (fileid_crc != st.fileid_crc) {
                    st.fileid_crc = fileid_crc;
                    UpdateIcon(st, abs_index);
                }
            } // end of -while(more_stations)-

            // Kept separately because sorted_index is reused by the shrink loop.
            final int new_count = sorted_index;

            int differ = 0;
            // Posts one add or one remove per changed row. From 10 listed to 7, differ is -3:
            // sorted_index starts at 7 and three removals are posted.
            if (total_listed_stations != sorted_index) {
                differ = sorted_index - total_listed_stations;
                if (differ > 0) {
                    while (differ > 0) {
                        --differ;
                        // push our data into the adapter:
                        runOnUiThread(new Runnable() {
                            public void run() {
                                //  this is executed by the UI thread, so it can touch the GUI
                                adapter.add("");
                            }//end of run
                        });// end of inner runOnUiThread

                    } // end of while differ
                } else if (differ < 0) {
                    sorted_index = differ + total_listed_stations;
                    while (sorted_index < total_listed_stations) {
                        ++sorted_index;
                        // remove the last entry from the adapter:
                        runOnUiThread(new Runnable() {
                            public void run() {
                                //  this is executed by the UI thread, so it can touch the GUI
                                int count = adapter.getCount();
                                String ss = adapter.getItem(count - 1);
                                // All entries are placeholders, so each posted removal lowers the
                                // count by exactly one.
                                adapter.remove(ss);
                            }//end of run
                        });///end of inner runOnUiThread
                    } // end of while sorted_index
                }
                total_listed_stations = new_count;
            }

            // runOnUiThread posts run in order, so this runs after the adds and removes posted
            // above.
            runOnUiThread(new Runnable() {
                public void run() {
                    //  this is executed by the UI thread, so it can touch the GUI
                    adapter.SomethingChanged();
                }//end of run
            });///end of inner runOnUiThread
        } //end of StationsListUpdate



        private void UpdateIcon(Sp2pStation st, int abs_index) {
            // fetch the icon from the core
            byte[] byte_array = mService.SortedStationsListGetIconAbs(abs_index);
            // Nothing is posted when there are no bytes and no icon to clear. decodeByteArray
            // gives null for bytes it cannot decode.
            if (byte_array != null || st.icon != null) { // a station without icon bytes shows none
                final Bitmap new_icon = byte_array == null ? null : BitmapFactory.decodeByteArray(byte_array, 0, byte_array.length);
                runOnUiThread(new Runnable() {
                    public void run() {
                        st.icon = new_icon;
                    }//end of run
                });///end of inner runOnUiThread
            }
        } /// end of UpdateIcon








        private void ReallyTuneToStation(int abs_index) {
            // gui thread
            boolean new_is_video = mService.GetIsVideoByStationIndex(abs_index);

            if (mService.is_playing) {
                ReallyDetune(); // do this first, with the current state of mService.is_video
            }

            // tell core thread to start this station
            mService.TuneToStation(abs_index);

            mService.is_video = new_is_video;
            // is_playing is cleared again by the service when the audio player stops.
            mService.is_playing = true;

            // launch either the video activity, or the audio player in the service
            if (new_is_video) {
                OpenVideoPlayerIntent();
            } else {
                mService.StartAudioPlayer();
            }
        }




        /**
         * Runs on the UI thread. Asking again for the station already selected does nothing.
         */
        private void TuneToStation(int abs_index) {
            // records the request; the gui thread performs the tuning on its next tick
            if(abs_index != mService.current_playing_station_abs_index) {
                mService.current_playing_station_abs_index = abs_index;
                tuning_required_abs_index = abs_index + 1;
            }
        }

        /**
         * Blocks this thread, checking every 20 ms, until is_playing is cleared. For audio, that
         * happens when the poller thread runs ReallyStopAudioPlayer.
         */
        private void ReallyDetune() {
            // gui thread

            // tell core thread to STOP
            mService.TuneToStation(-1);

            if (mService.is_playing) {
                if (! mService.is_video) {
                    // only stop the audio player if we are not playing video
                    mService.StopAudioPlayer();
                }
                // wait until the player has stopped
                while (mService.is_playing) {
                    SystemClock.sleep(20);
                }
            }
        }

        private void Detune() {
            // gui-thread
            // request a detune; the gui thread performs it on its next tick
            tuning_required_abs_index = -1;

            // Clearing the selection lets the next triple tap on any station, including the last
            // one, tune again.
            mService.current_playing_station_abs_index = -1;
        }


    }
}
