/*
 * Checks the sign-in screen against the configuration kept in StandInBackend and in shared
 * preferences. A saved user goes straight on to PruebaVlc and stores the fetched settings, an
 * inactive device ends on NoAutorizado, and no saved user shows the form. A missing node keeps the
 * saved settings and waits, and an unreachable database goes on with them.
 */
package com.briravan.elvis.TVsic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        TestApp.arrancar();
    }

    @After
    public void tearDown() {
        // Only one test overrides the database URL; clearing it here keeps that override from
        // reaching the tests that run after it.
        System.clearProperty(FirebaseDatabase.URL_PROPERTY);
    }

    @Test
    public void readsConfigurationKeepsItAndGoesOnWithTheSavedUser() throws Exception {
        TestApp.usuario("demo", "demo");
        Activity login = TestApp.lanzar();
        // The saved user is shown in the form even though sign-in goes ahead on its own.
        assertEquals("demo", ((EditText) login.findViewById(R.id.et_user)).getText().toString());

        assertEquals(".PruebaVlc", TestApp.nombre(TestApp.esperarSiguiente()));
        // The fetched settings are copied into preferences: xtreamip from BASE, activo 1, the
        // version string and imagenInicio as BASE plus img/inicio.png.
        assertEquals(StandInBackend.BASE, TestApp.prefs().getString("xtreamip", ""));
        assertEquals(1, TestApp.prefs().getInt("activo", 0));
        assertEquals("1.0.1", TestApp.prefs().getString("version", ""));
        assertEquals(StandInBackend.BASE + "img/inicio.png", TestApp.prefs().getString("imagenInicio", ""));
        assertTrue(login.isFinishing());
    }

    @Test
    public void inactiveDeviceIsNotAuthorised() throws Exception {
        // With activo set to "0" the same saved user is refused and sent to NoAutorizado.
        StandInBackend.set("activo", "0");
        TestApp.usuario("demo", "demo");
        TestApp.lanzar();

        Activity noAutorizado = TestApp.abrir(TestApp.esperarSiguiente());
        assertEquals("Este dispositivo no está autorizado.",
                ((TextView) noAutorizado.findViewById(R.id.tv_mensaje)).getText().toString());
    }

    @Test
    public void enterNeedsUserAndPasswordThenSavesThemAndGoesOn() throws Exception {
        Activity login = TestApp.lanzar();
        // With no saved user, a toast asks for credentials, the form stays visible and no activity
        // is started.
        TestApp.esperar(() -> TestApp.toast().startsWith("Escriba"), 5000);
        assertEquals("Escriba un usuario y una clave para acceder.", TestApp.toast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_login).getVisibility());
        assertNull(TestApp.siguiente());

        ((EditText) login.findViewById(R.id.et_user)).setText("ana");
        ((EditText) login.findViewById(R.id.et_pass)).setText("tv2026");
        login.findViewById(R.id.bt_entrar).performClick();
        // One click hides the form and saves both fields under USER and PASS before moving on.
        assertEquals(View.GONE, login.findViewById(R.id.ll_login).getVisibility());
        assertEquals("ana", TestApp.prefs().getString("USER", ""));
        assertEquals("tv2026", TestApp.prefs().getString("PASS", ""));
        assertEquals(".PruebaVlc", TestApp.nombre(TestApp.esperarSiguiente()));
    }

    @Test
    public void missingNodeKeepsTheSavedConfigurationAndWaits() throws Exception {
        StandInBackend.set("node", "missing");
        TestApp.usuario("demo", "demo");
        // Saved settings are put in place first so the test can show they survive when the node
        // can't be read.
        TestApp.prefs().edit().putInt("activo", 1).putString("xtreamip", "http://127.0.0.1:9/").commit();
        TestApp.lanzar();
        TestApp.pasar(3000);

        // The saved xtreamip is kept both in Variables and in preferences, and nothing is started,
        // so the screen waits rather than going on.
        assertEquals("http://127.0.0.1:9/", Variables.xtreamip);
        assertEquals("http://127.0.0.1:9/", TestApp.prefs().getString("xtreamip", ""));
        assertNull(TestApp.siguiente());
    }

    @Test
    public void unreachableDatabaseGoesOnWithTheSavedConfiguration() throws Exception {
        System.setProperty(FirebaseDatabase.URL_PROPERTY, "http://127.0.0.1:9");
        TestApp.usuario("demo", "demo");
        // activo, xtreamip and imagenInicio are saved beforehand, since with the database
        // unreachable these saved values are all the app has to go on.
        TestApp.prefs().edit().putInt("activo", 1).putString("xtreamip", StandInBackend.BASE)
                .putString("imagenInicio", StandInBackend.BASE + "img/inicio.png").commit();
        TestApp.lanzar();

        assertEquals(".PruebaVlc", TestApp.nombre(TestApp.esperarSiguiente()));
        assertEquals(StandInBackend.BASE, Variables.xtreamip);
    }
}
