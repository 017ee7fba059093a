package com.dorreza.sp2pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

// open a chat, send, set the username, leave
public class ChatTest extends AppTest {
    ChatActivity chat;

    void OpenChat(int menu_item, String title) {
        shadowOf(main).clickMenuItem(menu_item);
        chat = OpenedActivity(ChatActivity.class).get();
        // The chat's thread sets the title later, so the test waits instead of asserting.
        WaitFor(() -> chat.getSupportActionBar().getTitle().toString().equals(title));
    }

    String Shown(int id) {
        return Text(chat.findViewById(android.R.id.content), id);
    }

    void Send(String text) {
        ((EditText) chat.findViewById(R.id.chat_text_edit)).setText(text);
        chat.findViewById(R.id.chat_send_button).performClick();
        // The send is done once the private chat_send_clicked field reads false again; going on
        // earlier could race the chat thread.
        WaitFor(() -> !(boolean) ReflectionHelpers.getField(chat, "chat_send_clicked"));
    }

    @Test
    public void theLobbyOrTheStreamChatOpens() throws Exception {
        StartAppWithThreeStations();
        // Sent before the chat opens, so the lobby must show an older message.
        service.SendChatMessage("hello", 0);
        OpenChat(R.id.action_chat_lobby, "Lobby Chat");
        WaitFor(() -> Shown(R.id.chat_users_display).equals("listener"));
        assertEquals("listener: hello\n", Shown(R.id.chat_text_display));
        chat.finish();

        // the stream's chat only while a stream plays
        shadowOf(main).clickMenuItem(R.id.action_chat_stream);
        // With nothing tuned, the stream chat opens no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Row 0 is alpha radio, whose name titles its chat.
        TapThrice(0);
        WaitFor(() -> service.audio_is_playing);
        OpenChat(R.id.action_chat_stream, "alpha radio Chat");
        WaitFor(() -> Shown(R.id.chat_users_display).equals("listener"));
        // The stream chat keeps its own buffer, so the lobby's message is not here.
        assertEquals("", Shown(R.id.chat_text_display));
    }

    @Test
    public void aMessageIsSent() throws Exception {
        StartAppWithThreeStations();
        OpenChat(R.id.action_chat_lobby, "Lobby Chat");
        Send("hi there");
        WaitFor(() -> Shown(R.id.chat_text_display).equals("listener: hi there\n"));
        assertEquals("", Shown(R.id.chat_text_edit));

        Send("");
        // An empty message adds nothing to the lobby's buffer.
        assertEquals("listener: hi there\n", service.GetCoreVarsChatBuffer(0));
    }

    @Test
    public void theUsernameIsSet() throws Exception {
        StartAppWithThreeStations();
        OpenChat(R.id.action_chat_lobby, "Lobby Chat");
        shadowOf(chat).clickMenuItem(R.id.action_setchatusername);
        Dialog dialogue = ShadowDialog.getLatestDialog();
        EditText name = dialogue.findViewById(R.id.name);
        assertEquals("listener", name.getText().toString());
        name.setText("dj");
        dialogue.findViewById(R.id.okbutton).performClick();
        // OK closes the dialogue and sets the core's name at once, with no wait.
        assertFalse(dialogue.isShowing());
        assertEquals("dj", service.GetCoreVarsChatUsername());
        WaitFor(() -> Shown(R.id.chat_users_display).equals("dj"));
        Send("on air");
        WaitFor(() -> Shown(R.id.chat_text_display).equals("dj: on air\n"));
    }

    @Test
    public void leavingTheChatClosesIt() throws Exception {
        StartAppWithThreeStations();
        OpenChat(R.id.action_chat_lobby, "Lobby Chat");
        WaitFor(() -> service.GetCoreVarsChatUsers(0).equals("listener"));
        shadowOf(chat).clickMenuItem(R.id.action_leavechat);
        // Leaving empties the lobby's list before the click returns.
        assertEquals("", service.GetCoreVarsChatUsers(0));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void closingTheChatBeforeTheCoreIsUpEndsItsThread() {
        CreateService(); // not started: the core is not up
        ActivityController<ChatActivity> controller = Launch(ChatActivity.class, new Intent(app, ChatActivity.class));
        WaitFor(() -> ReflectionHelpers.getField(controller.get(), "chat_gui_thread") != null);
        ChatActivity.ChatGuiThread chat_thread = ReflectionHelpers.getField(controller.get(), "chat_gui_thread");
        controller.pause().stop().destroy();
        WaitFor(() -> !chat_thread.isAlive());
        // The thread must end on its own though the core never came up.
        assertTrue(chat_thread.has_quit);
    }
}
