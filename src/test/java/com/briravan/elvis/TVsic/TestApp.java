package com.briravan.elvis.TVsic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInBackend;

/** Does the system's part around the app: backend, manifest providers, launcher, passing time. */
final class TestApp {
    private TestApp() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in backend, points MuroCanales at it and creates the manifest's providers. */
    @SuppressWarnings("unchecked")
    static void arrancar() throws Exception {
        StandInBackend.start();
        StandInBackend.reset();
        MuroCanales.ip = StandInBackend.BASE;
        MuroCanales.ipc = StandInBackend.BASE;
        ProviderInfo[] providers = app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo p : providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(p.name)).create(p);
        }
    }

    /** Starts the activity that the manifest marks MAIN/LAUNCHER, as a launcher does. */
    static Activity lanzar() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app(), info.activityInfo.name);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return abrir(main);
    }

    @SuppressWarnings("unchecked")
    static Activity abrir(Intent intent) throws Exception {
        Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    /** The next activity the app asked the system to start, or null. */
    static Intent siguiente() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Lets time pass (main looper and real threads) until hecho holds or ms of fake time pass. */
    static boolean esperar(BooleanSupplier hecho, long ms) {
        for (long t = 0; t < ms; t += 20) {
            if (hecho.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return hecho.getAsBoolean();
    }

    static void pasar(long ms) {
        esperar(() -> false, ms);
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }
}
