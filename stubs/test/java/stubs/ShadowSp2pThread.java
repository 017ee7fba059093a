// Stand-in for the native P2P core (libdorreza) behind Sp2pThread's native methods. It is no
// P2P node: it learns its stations from the text file STATIONS_FILE in its home path, a station
// a line, fields split by tabs: name, description, show/song, stream URL, "audio" or "video",
// and optionally an icon file name (in the home path). The core loop reads the file at start and
// again whenever it, or an icon, changes. Tuning is immediate: the player URL becomes the
// station's URL. Chat channel 0 is the lobby, -1 the chat of the tuned station.
package stubs;

import com.dorreza.sp2pd.Defines;
import com.dorreza.sp2pd.Sp2pThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

@Implements(Sp2pThread.class)
public class ShadowSp2pThread {
    public static final String STATIONS_FILE = "stations.txt";
    static final int TICK_MS = 50;
    static final int DETUNE_TICKS = 20; // a requested detune happens this many ticks later
    static final int MAX_STATIONS = ReflectionHelpers.getStaticField(Defines.class, "MAX_STATIONS");
    static final int MAX_SMALL_LOGO_SIZE = ReflectionHelpers.getStaticField(Defines.class, "MAX_SMALL_LOGO_SIZE");

    static class Station {
        String line; // the stations file's line: a change of it is a change of the station
        String[] names; // name, description, show/song
        String url;
        boolean is_video;
        byte[] icon;
        int fileid_crc;
    }

    private volatile String home_path;
    private volatile boolean time_to_die = false;
    private volatile boolean initialised = false;
    private final Station[] stations = new Station[MAX_STATIONS]; // by absolute index
    private int[] sorted_abs = new int[0];
    private int event_flags = 0; // returned once, then cleared
    private String status = "";
    private int tuned = -1; // absolute index of the tuned station, -1 when none
    private int last_tuned = -1;
    private int play_bits = 0; // 0x40 audio or 0x20 video, while tuned
    private String player_url = null;
    private int detune_ticks = 0; // ticks left before a requested detune, 0 when none
    private String chat_username = "listener";
    private final Map<String, Channel> chat_channels = new HashMap<>(); // by channel name
    private String open_channel = null; // the channel that the chat display shows

    static class Channel {
        StringBuilder text = new StringBuilder();
        List<String> users = new ArrayList<>();
    }

    @Implementation
    protected int Sp2pNativeSetHomePath(String path) {
        home_path = path;
        return 0;
    }

    @Implementation
    protected int Sp2pNativeCoreThread() {
        while (!time_to_die) {
            Tick();
            initialised = true;
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                return -1;
            }
        }
        return 0;
    }

    @Implementation
    protected int Sp2pNativeTimeToDie() {
        time_to_die = true;
        return 0;
    }

    @Implementation
    protected boolean Sp2pNativeCoreHasInitialised() {
        return initialised;
    }

    private synchronized void Tick() {
        ReadStations();
        if (detune_ticks > 0 && --detune_ticks == 0) {
            Tune(-1);
        }
        UpdateStatus();
    }

    // reads the stations file; a station keeps its absolute index while its name stays in the file
    private void ReadStations() {
        Map<String, Station> found = new LinkedHashMap<>(); // by name, in the file's order
        for (String line : ReadLines(new File(home_path, STATIONS_FILE))) {
            String[] f = line.split("\t", -1);
            if (f.length < 5 || f[0].isEmpty() || found.containsKey(f[0])) {
                continue;
            }
            Station st = new Station();
            st.names = new String[] {f[0], f[1], f[2]};
            st.url = f[3];
            st.is_video = f[4].trim().equals("video");
            if (f.length > 5 && !f[5].trim().isEmpty()) {
                st.icon = ReadIcon(new File(home_path, f[5].trim()));
            }
            if (st.icon != null) {
                CRC32 crc = new CRC32();
                crc.update(st.icon);
                st.fileid_crc = (int) crc.getValue();
            }
            st.line = line + "\t" + st.fileid_crc;
            found.put(f[0], st);
        }
        boolean changed = false;
        for (int ii = 0; ii < MAX_STATIONS; ++ii) {
            if (stations[ii] == null) {
                continue;
            }
            Station st = found.remove(stations[ii].names[0]);
            if (st == null || !st.line.equals(stations[ii].line)) {
                stations[ii] = st;
                changed = true;
            }
        }
        for (Station st : found.values()) { // new stations take the lowest free absolute index
            int ii = 0;
            while (ii < MAX_STATIONS && stations[ii] != null) {
                ++ii;
            }
            if (ii < MAX_STATIONS) {
                stations[ii] = st;
                changed = true;
            }
        }
        if (changed) {
            event_flags |= 0x8;
        }
    }

    private static List<String> ReadLines(File file) {
        try {
            return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    private static byte[] ReadIcon(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            return bytes.length <= MAX_SMALL_LOGO_SIZE ? bytes : null;
        } catch (IOException e) {
            return null;
        }
    }

    private void UpdateStatus() {
        int count = 0;
        for (Station st : stations) {
            if (st != null) {
                ++count;
            }
        }
        String s = "Stations: " + count;
        Station playing = At(tuned);
        if (playing != null) {
            s += ", playing " + playing.names[0];
        }
        if (!s.equals(status)) {
            status = s;
            event_flags |= 0x100;
        }
    }

    @Implementation
    protected synchronized String Sp2pNativeGetCoreVarsStatusString() {
        return status;
    }

    @Implementation
    protected synchronized int Sp2pNativeGetCoreVarsFlags() {
        int f = event_flags | play_bits;
        event_flags = 0;
        return f;
    }

    // abs >= 0 tunes that station, -1 stops, -2 tunes the last tuned station again
    @Implementation
    protected synchronized boolean Sp2pNativeTuneToStation(int abs) {
        detune_ticks = 0;
        return Tune(abs == -2 ? last_tuned : abs);
    }

    private boolean Tune(int abs) {
        Station st = At(abs);
        tuned = st != null ? abs : -1;
        last_tuned = st != null ? abs : last_tuned;
        player_url = st != null ? st.url : null;
        play_bits = st == null ? 0 : st.is_video ? 0x20 : 0x40;
        UpdateStatus();
        return st != null || abs == -1;
    }

    @Implementation
    protected synchronized int Sp2pNativeDetuneSoon(int doit) {
        detune_ticks = doit != 0 ? DETUNE_TICKS : 0;
        return 0;
    }

    @Implementation
    protected synchronized String Sp2pNativeGetCoreVarsPlayerUrl() {
        return player_url;
    }

    @Implementation
    protected synchronized boolean Sp2pNativeGetIsVideoByStationIndex(int abs) {
        Station st = At(abs);
        return st != null && st.is_video;
    }

    @Implementation
    protected synchronized int Sp2pNativeSortedStationsListInit() {
        List<Integer> abs = new ArrayList<>();
        for (int ii = 0; ii < MAX_STATIONS; ++ii) {
            if (stations[ii] != null) {
                abs.add(ii);
            }
        }
        abs.sort((a, b) -> stations[a].names[0].compareToIgnoreCase(stations[b].names[0]));
        sorted_abs = abs.stream().mapToInt(Integer::intValue).toArray();
        return sorted_abs.length;
    }

    @Implementation
    protected synchronized int Sp2pNativeSortedStationsListGetAbsIndex(int pos) {
        return pos >= 0 && pos < sorted_abs.length ? sorted_abs[pos] : -1;
    }

    private Station At(int abs) {
        return abs >= 0 && abs < MAX_STATIONS ? stations[abs] : null;
    }

    @Implementation
    protected synchronized String Sp2pNativeSortedStationsListGetNameAbs(int abs, int element) {
        Station st = At(abs);
        return st != null && element >= 0 && element < 3 ? st.names[element] : "";
    }

    @Implementation
    protected synchronized int Sp2pNativeSortedStationsListGetFileidAbs(int abs) {
        Station st = At(abs);
        return st != null ? st.fileid_crc : 0;
    }

    @Implementation
    protected synchronized byte[] Sp2pNativeSortedStationsListGetIconAbs(int abs) {
        Station st = At(abs);
        return st != null ? st.icon : null;
    }

    // the channel's name: 0 is the lobby, -1 the chat of the tuned station
    private String ChannelName(int channel) {
        Station st = At(tuned);
        return channel == 0 ? "Lobby" : channel == -1 && st != null ? st.names[0] : null;
    }

    private Channel ChatChannel(String name) {
        return name == null ? new Channel() : chat_channels.computeIfAbsent(name, n -> new Channel());
    }

    @Implementation
    protected synchronized int Sp2pNativeonChatDisplayOpen(int channel) {
        open_channel = ChannelName(channel);
        Channel ch = ChatChannel(open_channel);
        if (open_channel != null && !ch.users.contains(chat_username)) {
            ch.users.add(chat_username);
        }
        return open_channel != null ? 0 : -1;
    }

    @Implementation
    protected synchronized String Sp2pNativegetChatChannelName() {
        return open_channel;
    }

    @Implementation
    protected synchronized int Sp2pNativeonChatDisplayClose() {
        open_channel = null;
        return 0;
    }

    @Implementation
    protected synchronized int Sp2pNativeonChatDisplayExit() {
        ChatChannel(open_channel).users.remove(chat_username);
        open_channel = null;
        return 0;
    }

    @Implementation
    protected synchronized String Sp2pNativeGetCoreVarsChatBuffer(int channel) {
        return ChatChannel(ChannelName(channel)).text.toString();
    }

    @Implementation
    protected synchronized String Sp2pNativeGetCoreVarsChatUsers(int channel) {
        return String.join("\n", ChatChannel(ChannelName(channel)).users);
    }

    @Implementation
    protected synchronized int Sp2pNativeSendChatMessage(String msg, int channel) {
        String name = ChannelName(channel);
        if (name == null) {
            return 0;
        }
        String line = chat_username + ": " + msg + "\n";
        ChatChannel(name).text.append(line);
        event_flags |= 0x10;
        return line.getBytes(StandardCharsets.UTF_8).length;
    }

    @Implementation
    protected synchronized String Sp2pNativeGetCoreVarsChatUsername() {
        return chat_username;
    }

    // the new name replaces the old one in every channel's users
    @Implementation
    protected synchronized int Sp2pNativeSetCoreVarsChatUsername(String username) {
        for (Channel ch : chat_channels.values()) {
            ch.users.replaceAll(u -> u.equals(chat_username) ? username : u);
        }
        chat_username = username;
        event_flags |= 0x10;
        return 0;
    }
}
