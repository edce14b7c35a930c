package com.briravan.elvis.TVsic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
        // start() keeps a server already running, so overrides set by an earlier test must be
        // cleared here.
        StandInBackend.reset();
        MuroCanales.ip = StandInBackend.BASE;
        MuroCanales.ipc = StandInBackend.BASE;
        // A new process: FileProvider's static cache of paths starts empty.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ProviderInfo[] providers = app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo p : providers) {
            // create(p) gives each provider its manifest entry, authority and meta-data included.
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(p.name)).create(p);
        }
    }

    /** Starts the activity that the manifest marks MAIN/LAUNCHER, as a launcher does. */
    static Activity lanzar() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        // get(0) throws if the manifest declares no MAIN/LAUNCHER activity.
        ResolveInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app(), info.activityInfo.name);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return abrir(main);
    }

    /** The last activity opened, to move it through its lifecycle as the system does. */
    static ActivityController<? extends Activity> ultimo;

    @SuppressWarnings("unchecked")
    static Activity abrir(Intent intent) throws Exception {
        Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so it is on screen when
        // returned.
        ultimo = Robolectric.buildActivity(clase, intent).setup();
        return ultimo.get();
    }

    /** The next activity the app asked the system to start, or null. */
    static Intent siguiente() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Lets time pass (main looper and real threads) until hecho holds or ms of fake time pass. */
    static boolean esperar(BooleanSupplier hecho, long ms) {
        // Each round idles the main looper 20 ms of fake time, then sleeps 5 ms of real time so
        // background threads can move; ms 10000 gives at most 500 rounds.
        for (long t = 0; t < ms; t += 20) {
            if (hecho.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // One last check, so a condition met in the final round still counts.
        return hecho.getAsBoolean();
    }

    static void pasar(long ms) {
        esperar(() -> false, ms);
    }

    static String toast() {
        // With no toast shown this gives the text "null" rather than null.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    /** A user who signed in before, past the first launch, with storage permission granted. */
    static void usuario(String user, String pass) {
        // commit rather than apply, so the values are written before any activity reads them.
        prefs().edit().putString("USER", user).putString("PASS", pass).putInt("primerInicio", 0).commit();
        shadowOf(app()).grantPermissions(STORAGE);
    }

    static final String[] STORAGE = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Waits for the storage request of the last activity opened, pauses it as the dialog does, answers and resumes. */
    static void responder(int respuesta) {
        Activity a = ultimo.get();
        // Gives the activity 3.5 s of fake time to ask for storage; the assertion fails if it has
        // not asked by then.
        pasar(3500);
        assertNotNull(shadowOf(a).getLastRequestedPermission());
        // The permission dialog covers the screen, so the activity is paused before the answer.
        ultimo.pause();
        assertFalse("the dialog keeps the screen", a.isFinishing());
        // Granted first, so permission checks made inside the callback already see it.
        if (respuesta == PackageManager.PERMISSION_GRANTED) shadowOf(app()).grantPermissions(STORAGE);
        // One result per entry of STORAGE, both the same.
        a.onRequestPermissionsResult(200, STORAGE, new int[]{respuesta, respuesta});
        ultimo.resume();
    }

    /** Waits for the app to start an activity and returns the intent it used. */
    static Intent esperarSiguiente() {
        // The array carries the intent out of the lambda; getNextStartedActivity hands each intent
        // out once, so the first one found must be kept.
        Intent[] siguiente = new Intent[1];
        esperar(() -> (siguiente[0] = siguiente()) != null, 10000);
        return siguiente[0];
    }

    static String nombre(Intent intent) {
        // A null intent, as from a wait that timed out, gives null instead of throwing.
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    static View fila(RecyclerView rv, int p) {
        // A row off screen has no view holder; scrolling and letting layout run first keeps
        // findViewHolderForAdapterPosition from returning null.
        rv.scrollToPosition(p);
        pasar(40);
        return rv.findViewHolderForAdapterPosition(p).itemView;
    }

    static String texto(View fila) {
        return ((TextView) fila.findViewById(R.id.tv_nombre)).getText().toString();
    }

    /** The rows the list shows, as their texts. */
    static List<String> filas(RecyclerView rv) {
        List<String> filas = new ArrayList<>();
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) filas.add(texto(fila(rv, p)));
        return filas;
    }

    /** Clicks the first row whose text holds texto, as the remote's OK does. */
    static void clic(RecyclerView rv, String texto) {
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
            View fila = fila(rv, p);
            if (texto(fila).contains(texto)) {
                fila.performClick();
                pasar(40);
                return;
            }
        }
        // The message lists every row's text to show what was there instead.
        throw new AssertionError("no row " + texto + " in " + filas(rv));
    }
}
