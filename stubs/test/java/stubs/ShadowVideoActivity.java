// Stand-in for the native GStreamer video player behind VideoActivity's native methods.
package stubs;

import com.dorreza.sp2pd.VideoActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric shadow that sends VideoActivity's native calls to the public pipeline field, storing
 * the URI, the surface and a state string there instead of playing video.
 */
@Implements(VideoActivity.class)
public class ShadowVideoActivity extends ShadowActivity {
    @RealObject
    private VideoActivity real;
    public final GstPipeline pipeline = new GstPipeline();

    @Implementation
    protected static boolean nativeClassInit() {
        return true;
    }

    @Implementation
    protected void nativeInit() {
        pipeline.Init(real, null);
    }

    @Implementation
    protected void nativeSetUri(String uri) {
        pipeline.uri = uri;
    }

    @Implementation
    protected void nativePlay() {
        pipeline.state = "PLAYING";
    }

    @Implementation
    protected void nativePause() {
        pipeline.state = "PAUSED";
    }

    @Implementation
    protected void nativeFinalize() {
        pipeline.Finalize();
    }

    @Implementation
    protected void nativeSurfaceInit(Object surface) {
        pipeline.surface = surface;
    }

    @Implementation
    protected void nativeSurfaceFinalize() {
        pipeline.surface = null;
    }
}
