// Stand-in for the native GStreamer audio player behind Sp2pService's native methods.
package stubs;

import com.dorreza.sp2pd.Sp2pService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

@Implements(Sp2pService.class)
public class ShadowSp2pService extends ShadowService {
    @RealObject
    private Sp2pService real;
    public final GstPipeline pipeline = new GstPipeline();

    @Implementation
    protected static boolean nativeClassInit() {
        return true;
    }

    @Implementation
    protected void nativeInit(String url) {
        pipeline.Init(real, url);
    }

    @Implementation
    protected void nativeSetUri(String url) {
        pipeline.uri = url;
    }

    @Implementation
    protected void nativePlay() {
        pipeline.state = "PLAYING";
    }

    @Implementation
    protected void nativeFinalize() {
        pipeline.Finalize();
    }
}
