package com.dorreza.sp2pd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.ShadowSp2pThread;

// starts the app as Android would: the service created, started and bound, MainActivity launched
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Every activity a test launches, so StopApp can take each down.
     */
    Application app = RuntimeEnvironment.getApplication();
    ServiceController<Sp2pService> service_controller;
    Sp2pService service;
    MainActivity main;
    List<ActivityController<?>> activities = new ArrayList<>();

    /**
     * One station a line, fields split by tabs; the last line ends without a newline.
     */
    void WriteStations(String... lines) throws IOException {
        File written = new File(app.getFilesDir(), "stations.new");
        Files.write(written.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        MoveIn(written, ShadowSp2pThread.STATIONS_FILE);
    }

    // the core re-reads its files on every tick: each is written beside and moved in whole, never seen half written
    void MoveIn(File written, String name) throws IOException {
        // Both paths share the files dir; with ATOMIC_MOVE the move happens in one step or throws,
        // never as a copy.
        Files.move(written.toPath(), new File(app.getFilesDir(), name).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // Zed FM and alpha radio are audio stations, Beta a video station; sorted: alpha radio, Beta, Zed FM
    void StartAppWithThreeStations() throws IOException {
        // A 4 by 4 pixel icon, named only in alpha radio's sixth field.
        WriteIcon("alpha.png", 4);
        WriteStations("Zed FM\tjazz\tmorning\thttp://zed/stream\taudio",
                "alpha radio\tnews\tnoon\thttp://alpha/stream\taudio\talpha.png",
                "Beta\ttalk\tnight\thttp://beta/stream\tvideo");
        StartApp();
    }

    /**
     * A black size by size PNG; the tests tell icons apart by width.
     */
    void WriteIcon(String name, int size) throws IOException {
        File written = new File(app.getFilesDir(), "icon.new");
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", written);
        MoveIn(written, name);
    }

    void StartApp() {
        CreateService();
        service_controller.startCommand(0, 1);
        main = Launch(MainActivity.class, null).get();
        // Taps mean nothing until the GUI thread runs and has listed the stations.
        WaitFor(() -> main.gui_thread != null && main.total_listed_stations > 0);
    }

    // the service created and ready to bind; its core starts with startCommand
    void CreateService() {
        service_controller = Robolectric.buildService(Sp2pService.class).create();
        service = service_controller.get();
        // Binding to Sp2pService hands back this service's binder, so activities bind to the
        // instance the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Sp2pService.class), service.onBind(new Intent(app, Sp2pService.class)));
    }

    void Tap(int position) {
        main.list.performItemClick(null, position, position);
    }

    /**
     * Three taps with no time passing between them.
     */
    void TapThrice(int position) {
        Tap(position);
        Tap(position);
        Tap(position);
    }

    // builds the activity that the app asked for with startActivity, from the intent it sent
    <T extends Activity> ActivityController<T> OpenedActivity(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Each intent read is removed, so intents for other activities are dropped on the way.
        while (intent != null && !intent.getComponent().getClassName().equals(cls.getName())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        if (intent == null) {
            fail("the app opened no " + cls.getSimpleName());
        }
        return Launch(cls, intent);
    }

    <T extends Activity> ActivityController<T> Launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        return controller;
    }

    void WaitFor(BooleanSupplier condition) {
        for (int tries = 0; tries < 500; ++tries) { // 10 s; the fake clock stands still here
            // Runs what background threads posted to the main looper; the real sleep then gives
            // them time.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
        fail("timed out");
    }

    String Status() {
        return main.status_bar.getText().toString();
    }

    static String Text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @After
    public void StopApp() {
        for (ActivityController<?> controller : activities) {
            // Activities a test destroyed itself are skipped, so none is taken down twice.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        if (service_controller != null) {
            service_controller.destroy();
        }
    }
}
