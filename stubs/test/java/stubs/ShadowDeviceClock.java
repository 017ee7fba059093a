// Stand-in for the device's clock (android.os.SystemClock) under Robolectric. Robolectric's own
// SystemClock.sleep only pushes its fake clock forward; on a phone the app's polling threads
// really sleep, so here sleep really sleeps off the main thread and keeps Robolectric's
// behaviour on the main thread.
package stubs;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class ShadowDeviceClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        if (Looper.getMainLooper().isCurrentThread()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        // On interrupt this returns early; Android's keeps sleeping.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
