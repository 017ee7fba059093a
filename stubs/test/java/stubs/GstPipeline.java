// Stand-in for a GStreamer pipeline (GStreamer's native code and the device's audio and screen):
// it plays nothing, it records what the app asks of it: its URI, its state and its surface.
package stubs;

import org.robolectric.util.ReflectionHelpers;

public class GstPipeline {
    public volatile String uri = null;
    public volatile String state = "NULL"; // NULL, READY, PAUSED or PLAYING
    public volatile Object surface = null;

    // builds the pipeline; once its main loop runs, GStreamer calls back the owner
    void Init(Object owner, String new_uri) {
        uri = new_uri;
        state = "READY";
        ReflectionHelpers.callInstanceMethod(owner, "onGStreamerInitialized");
    }

    void Finalize() {
        state = "NULL";
        surface = null;
    }
}
