package com.dorreza.sp2pd;

import android.support.v7.app.ActionBar;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

public class ChatActivity extends ActionBarActivity {
    
	private Sp2pService			mService	 = null;
	private boolean				mBound		 = false;
	private ChatGuiThread		chat_gui_thread = null;
	private	volatile boolean	chat_send_clicked = false;
	private int current_chat_channel = 0;
	
	private TextView chat_users_display;
	private TextView chat_text_display;
	private ScrollView chat_text_scrollview;
	private EditText chat_text_edit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		Dpf.dpf("chat onCreate");
		Button button = (Button) findViewById(R.id.chat_send_button);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View src)
			{
				chat_send_clicked = true;
			}
		});
	
		chat_text_display = (TextView) findViewById(R.id.chat_text_display);
		chat_text_scrollview = (ScrollView) findViewById(R.id.chat_text_scrollview);
		chat_text_edit = (EditText) findViewById(R.id.chat_text_edit);
		chat_users_display = (TextView) findViewById(R.id.chat_users_display);
		
		// Starting the service before binding keeps it running after this activity unbinds.
		Intent intent = new Intent(this, Sp2pService.class);
        startService(intent);
        doBindService();
        intent = getIntent();
		// The connection callback is delivered later on the main thread, so the GUI thread sees
		// this channel even though binding was requested first.
		if (intent != null)
			current_chat_channel = intent.getIntExtra("index", 0);
		else
			Dpf.dpf("chat onCreate, no intent");
	}
	
	private void doPopupSetUsernameDialogue() {
		
		// The dialog is only offered once the service is bound and the GUI thread exists.
		if (mService == null || !mBound || chat_gui_thread == null)
			return;
		// custom dialog
		final Dialog dialogue = new Dialog(this);
		dialogue.setContentView(R.layout.dialogue_chat_username);
		final TextView	name = (TextView) dialogue.findViewById(R.id.name);
		Button okbutton = (Button) dialogue.findViewById(R.id.okbutton);
		dialogue.setTitle(R.string.dialogue_setchatusername);
		
		final String	username = mService.GetCoreVarsChatUsername();
		name.setText(username);
		okbutton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String	newname = name.getText().toString();
				
				// The service is only updated when the name actually changed.
				if (!newname.equals(username))
				{
					if (mService != null && mBound)
					{
						mService.SetCoreVarsChatUsername(newname);
					}
				}
				dialogue.dismiss();
			}
		});
		dialogue.show();
	}
	

	@Override
	protected void onStart()
	{
		super.onStart();
		Dpf.dpf("chat onStart");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Dpf.dpf("chat onStop");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Dpf.dpf("chat onDestroy");
		// The thread is stopped before unbinding: TimeToDie only calls onChatDisplayClose while
		// mBound is still true, and doUnbindService clears it.
		if (chat_gui_thread != null)
			chat_gui_thread.TimeToDie();
		doUnbindService();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.chat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		if (id == R.id.action_settings)
			return true;
		if (id == R.id.action_setchatusername)
		{
			doPopupSetUsernameDialogue();
		}
		else 
		if (id == R.id.action_leavechat)
		{
			doLeaveChat();
		}
		else
			return super.onOptionsItemSelected(item);
		
		return true;
	}

	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			Sp2pService.LocalBinder binder = (Sp2pService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
			Dpf.dpf("chat onServiceConnected");
			// After a disconnect and reconnect, the existing GUI thread is reused and no second
			// thread is started.
			if (chat_gui_thread != null) {
				Dpf.dpf("  chat_gui_thread already exists");
			} else {
				chat_gui_thread = new ChatGuiThread();
				chat_gui_thread.start();
				Dpf.dpf("  NEW chat_gui_thread");
			}
		}

		public void onServiceDisconnected(ComponentName arg0)
		{
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			mBound = false;
			mService = null;
			Dpf.dpf("chat onServiceDisconnected");
		}
	};
	
	void doBindService() {
		// Establish a connection with the service. We use an explicit
		// class name because we want a specific service implementation that
		// we know will be running in our own process (and thus won't be
		// supporting component replacement by other applications).

		Intent intent = new Intent(this, Sp2pService.class);
		Dpf.dpf("chat doBindService1");
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		Dpf.dpf("chat doBindService2");

		
	}

	void doUnbindService() {
		
		Dpf.dpf("chat doUnbindService1" + mBound);
		if (mBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			Dpf.dpf("chat doUnbindService2" + mBound);
			
			mBound = false;
			mConnection = null;
			mService = null;
		}
	}
	
	 
	
	
	/**
	 * The service is told of the exit before finishing. The onDestroy that follows also sends
	 * onChatDisplayClose.
	 */
	private void doLeaveChat()
	{
		if (mService != null && mBound)
        	mService.onChatDisplayExit();
        super.onBackPressed();
	}
	
	
	public class ChatGuiThread extends Thread
	{
		volatile boolean quit = false;
		boolean has_quit = false;
		int core_flags = 0;
		final Sp2pService mService = ChatActivity.this.mService; // the thread's own reference: unbinding nulls the activity's
		
		public void run()
		{
			Dpf.dpf("chat gui thread run();");
			ChatGuiInit();
			// quit is checked again before each step, so a quit during the sleep skips the fetch.
			while (quit == false)
			{
				if (quit == false)
					SystemClock.sleep(20);
				if (quit == false)
					ChatGuiFetchFlagsFromCore();
			}
			has_quit = true;
			Dpf.dpf("chat gui thread has quit***");
		}
		
		public void TimeToDie()
		{
			Dpf.dpf("chat gui thread TimeToDie;");
			// mService here is the thread's own reference, but mBound is the activity's field.
			if (mService != null && mBound)
	        	mService.onChatDisplayClose();
			quit = true;
			// This clears the activity's reference, so a later onServiceConnected would start a
			// fresh thread.
			chat_gui_thread = null;
		}
		
		private void ChatGuiInit()
		{
			// Polls every 10 ms until the service is bound and the core has initialised. It then
			// opens the channel, sets the title and shows the current text once. If quit comes
			// first, it returns without opening the channel.
			while (!quit)
			{
				if (mBound && mService != null)
				{
					while (!quit)
					{
			
						if (mService.CoreHasInitialised())
						{
							mService.onChatDisplayOpen(current_chat_channel);

							final String	title = mService.getChatChannelName();
							
							if (title != null)
							{
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										getSupportActionBar().setTitle(title + " Chat");
									}
								});
							}
							ChatTextDisplayUpdate();
							return;
						}
						else
						{
							SystemClock.sleep(10);
						}
					}
				}
				else
				{
					SystemClock.sleep(10);
				}
			}
		}
		
		private void ChatTextDisplayUpdate()
		{
			// Buffers are read on the worker thread, and only the view updates run on the UI
			// thread.
			final String	textbuffer = mService.GetCoreVarsChatBuffer(current_chat_channel);
			final String	usersbuffer = mService.GetCoreVarsChatUsers(current_chat_channel);
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					chat_text_display.setText(textbuffer);
					Dpf.dpf("do scroll");
					// Scrolls to the bottom so the newest text is visible.
					chat_text_scrollview.fullScroll(View.FOCUS_DOWN);
					chat_users_display.setText(usersbuffer);
				}
			});
		}
		
		private void ChatSendClicked()
		{
			final String	text = chat_text_edit.getText().toString();
			if (text.length() > 0 && mService != null)
			{
				mService.SendChatMessage(text, current_chat_channel);
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						chat_text_edit.setText("");
					}
				});
			}
		}

		private void ChatGuiFetchFlagsFromCore()
		{
			if (mBound == false || mService == null)
				return;
		
			int		ff = mService.GetCoreVarsFlags(Defines.CHAT_FLAGS_SLOT);
			// Fetched flags are ORed in, so a bit seen once stays set until it is handled here.
			// Only 0x10 is ever cleared in this class.
			core_flags |= ff;
			
			// bit 0x10: new chat text is waiting
			if ((core_flags & 0x10) > 0)
			{
				core_flags &= ~0x10;
				ChatTextDisplayUpdate();
			}
			// The UI thread sets this and the worker thread clears it. Several clicks between two
			// polls collapse into a single send.
			if (chat_send_clicked)
			{
				chat_send_clicked = false;
				ChatSendClicked();
			}
		}
	}
	
}
