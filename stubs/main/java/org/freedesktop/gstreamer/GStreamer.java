// Stand-in for GStreamer's Android SDK class org.freedesktop.gstreamer.GStreamer, which the SDK
// adds to an app. The real one loads GStreamer's plug-ins and certificates; here there is nothing
// to load, so init does nothing and cannot fail.
package org.freedesktop.gstreamer;

import android.content.Context;

public class GStreamer {
    public static void init(Context context) throws Exception {
    }
}
