package com.dorreza.sp2pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.GstPipeline;
import stubs.ShadowSp2pService;
import stubs.ShadowVideoActivity;

// tune by three taps, play audio and video, detune
public class PlayTest extends AppTest {
    GstPipeline AudioPipeline() {
        return ((ShadowSp2pService) Shadow.extract(service)).pipeline;
    }

    void WaitForAudio(String uri) {
        WaitFor(() -> service.audio_is_playing && uri.equals(AudioPipeline().uri) && AudioPipeline().state.equals("PLAYING"));
    }

    /**
     * Keeps the main looper running for about millis of real time, 20 ms a round; 300 gives 15
     * rounds.
     */
    void Pause(long millis) throws InterruptedException {
        for (int ii = 0; ii < millis / 20; ++ii) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void threeQuickTapsTuneAnAudioStation() throws Exception {
        StartAppWithThreeStations();

        Tap(0);
        // A single tap only shows this hint.
        assertEquals("Tap thrice to tune a stream", ShadowToast.getTextOfLatestToast());
        // taps more than 2 s apart start counting again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Tap(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Tap(0);
        Pause(300);
        // Three taps 2.5 s apart tune nothing.
        assertNull(service.GetCoreVarsPlayerUrl());
        assertFalse(service.is_playing);

        // With the tap before, these make three quick taps.
        Tap(0);
        Tap(0);
        WaitForAudio("http://alpha/stream");
        assertEquals("http://alpha/stream", service.GetCoreVarsPlayerUrl());
        WaitFor(() -> Status().equals("Stations: 3, playing alpha radio"));

        // another station: the first is stopped, then the second plays
        TapThrice(2);
        WaitForAudio("http://zed/stream");
        assertTrue(service.is_playing);
        assertEquals("http://zed/stream", service.GetCoreVarsPlayerUrl());
    }

    @Test
    public void aVideoStationPlaysOnTheVideoScreen() throws Exception {
        StartAppWithThreeStations();
        // Row 1 is Beta, a video station: it opens VideoActivity, not the service's audio
        // pipeline.
        TapThrice(1);
        // peek leaves the intent queued for OpenedActivity.
        WaitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<VideoActivity> video = OpenedActivity(VideoActivity.class);
        GstPipeline pipeline = ((ShadowVideoActivity) Shadow.extract(video.get())).pipeline;
        WaitFor(() -> "http://beta/stream".equals(pipeline.uri) && pipeline.state.equals("PLAYING"));
        assertTrue(service.is_video);
        assertNull(AudioPipeline().uri);

        // stopped and started again in time: the core stays tuned
        video.pause().stop();
        assertEquals("PAUSED", pipeline.state);
        video.restart().resume();
        WaitFor(() -> pipeline.state.equals("PLAYING"));
        // 1.5 s is more than 20 stub ticks of 50 ms, so a detune left pending by the stop would
        // have fired by now.
        Pause(1500);
        assertEquals("http://beta/stream", service.GetCoreVarsPlayerUrl());

        // stopped for long: the core detunes; started again, it tunes the station again
        video.pause().stop();
        WaitFor(() -> service.GetCoreVarsPlayerUrl() == null);
        video.restart().resume();
        WaitFor(() -> "http://beta/stream".equals(service.GetCoreVarsPlayerUrl()) && pipeline.state.equals("PLAYING"));

        // leaving detunes
        video.pause().stop().destroy();
        // Destroying ends playback before it returns; the core's URL and status follow later.
        assertFalse(service.is_playing);
        assertEquals("NULL", pipeline.state);
        WaitFor(() -> service.GetCoreVarsPlayerUrl() == null && Status().equals("Stations: 3"));
    }

    @Test
    public void detuneStopsTheAudio() throws Exception {
        StartAppWithThreeStations();
        TapThrice(0);
        WaitForAudio("http://alpha/stream");

        shadowOf(main).clickMenuItem(R.id.action_detune);
        WaitFor(() -> !service.is_playing && !service.audio_is_playing && Status().equals("Stations: 3"));
        assertNull(service.GetCoreVarsPlayerUrl());
        assertEquals("NULL", AudioPipeline().state);
        service.GetCoreVarsFlags(Defines.VIDEO_FLAGS_SLOT); // hands out what the slot gathered
        // None of 0x80, 0x40 and 0x20 may be set once the station is detuned.
        assertEquals(0, service.GetCoreVarsFlags(Defines.VIDEO_FLAGS_SLOT) & 0xe0);
    }
}
