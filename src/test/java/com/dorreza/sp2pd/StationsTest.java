package com.dorreza.sp2pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

// the list shows the core's stations and follows it
public class StationsTest extends AppTest {
    View Row(int position) {
        // A fresh row each call, not a recycled one, so it shows the adapter's current data.
        return main.adapter.getView(position, null, main.list);
    }

    Bitmap Icon(int position) {
        // A row without an icon must hold a BitmapDrawable with a null bitmap; another drawable,
        // or none, would throw here.
        return ((BitmapDrawable) ((ImageView) Row(position).findViewById(R.id.img)).getDrawable()).getBitmap();
    }

    @Test
    public void startShowsTheStationsSorted() throws Exception {
        StartAppWithThreeStations();
        // Sorted ignoring case: alpha radio, Beta, Zed FM.
        WaitFor(() -> main.adapter.getCount() == 3 && Status().equals("Stations: 3"));

        assertEquals("alpha radio", Text(Row(0), R.id.name));
        assertEquals("news", Text(Row(0), R.id.description));
        assertEquals("noon", Text(Row(0), R.id.show));
        assertEquals(4, Icon(0).getWidth());
        assertEquals("Beta", Text(Row(1), R.id.name));
        assertNull(Icon(1));
        assertEquals("Zed FM", Text(Row(2), R.id.name));
        assertEquals("morning", Text(Row(2), R.id.show));
    }

    @Test
    public void theListFollowsTheCore() throws Exception {
        StartAppWithThreeStations();
        WaitFor(() -> main.adapter.getCount() == 3 && Icon(0) != null);
        // sort_map maps a list position to the core's absolute index.
        int beta_abs = main.sort_map[1];

        // one station gone, two new, and a new icon behind the same file name
        WriteIcon("alpha.png", 8);
        WriteStations("alpha radio\tnews\tnoon\thttp://alpha/stream\taudio\talpha.png",
                "delta\tmusic\tlate\thttp://delta/stream\taudio",
                "Beta\ttalk\tlater\thttp://beta/stream\tvideo",
                "Gamma\tsport\tmatch\thttp://gamma/stream\taudio");
        // A width of 8, not 4, shows the new icon was loaded though its file name stayed.
        WaitFor(() -> main.adapter.getCount() == 4 && Status().equals("Stations: 4") && Icon(0).getWidth() == 8);

        assertEquals("Beta", Text(Row(1), R.id.name));
        assertEquals("later", Text(Row(1), R.id.show));
        // Beta keeps its absolute index as stations come and go.
        assertEquals(beta_abs, main.sort_map[1]);
        assertEquals("delta", Text(Row(2), R.id.name));
        // Case is ignored: delta sorts before Gamma.
        assertEquals("Gamma", Text(Row(3), R.id.name));

        // the list shrinks, and a new station without an icon takes the absolute index of one with an icon
        int alpha_abs = main.sort_map[0];
        WriteStations("delta\tmusic\tlate\thttp://delta/stream\taudio",
                "Gamma\tsport\tmatch\thttp://gamma/stream\taudio",
                "echo\tfolk\tdawn\thttp://echo/stream\taudio");
        WaitFor(() -> main.adapter.getCount() == 3 && Status().equals("Stations: 3"));
        assertEquals("echo", Text(Row(1), R.id.name));
        // echo takes the index alpha radio freed and must not inherit its icon.
        assertEquals(alpha_abs, main.sort_map[1]);
        assertNull(Icon(1));
    }

    @Test
    public void closingBeforeTheCoreIsUpEndsTheGuiThread() {
        CreateService(); // not started: the core is not up
        ActivityController<MainActivity> controller = Launch(MainActivity.class, null);
        WaitFor(() -> controller.get().gui_thread != null);
        MainActivity.GuiThread gui_thread = controller.get().gui_thread;
        controller.pause().stop().destroy();
        WaitFor(() -> !gui_thread.isAlive());
        assertTrue(gui_thread.has_quit);
    }

    @Test
    public void stoppingTheServiceBeforeTheCoreIsUpEndsThePoller() {
        for (int tries = 0; tries < 10; ++tries) { // stopped as it starts, the core is up or not, as the threads run
            CreateService();
            service_controller.startCommand(0, 1);
            // Taken before destroy, as the thread may already have ended.
            Sp2pService.PollerThread poller = ReflectionHelpers.getField(service, "poller_thread");
            service_controller.destroy();
            WaitFor(() -> !poller.isAlive());
            assertTrue(poller.has_quit);
        }
    }
}
