/*
 * Checks the PruebaVlc player screen that Login hands over to, with StandInBackend serving
 * channels and streams per user. The helpers sign in and wait for the channel count, read views,
 * and wait for the player to be playing a given stream. The tests cover the update redirect,
 * category listing, a failing password, playback with a fresh player per channel and a retry on
 * failure, radio, fullscreen arrows and back, number keys, search, favourites, volume keys, logout
 * and the storage prompt.
 */
package com.briravan.elvis.TVsic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;
import java.util.Calendar;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class PruebaVlcTest {
    private Activity canales;
    private RecyclerView lista;

    @Before
    public void setUp() throws Exception {
        TestApp.arrancar();
    }

    /** Signs in from the launcher entry and opens the screen that Login hands over to. */
    private Activity desdeLogin() throws Exception {
        TestApp.lanzar();
        // The next started activity becomes the screen under test, and canales and lista are set
        // so the helpers below read from it.
        canales = TestApp.abrir(TestApp.esperarSiguiente());
        lista = canales.findViewById(R.id.rv_lista);
        return canales;
    }

    private void entrar(String user, String pass) throws Exception {
        TestApp.usuario(user, pass);
        desdeLogin();
        // The count label, such as "12 Canales", is taken as the sign that the channels have
        // loaded.
        TestApp.esperar(() -> texto(R.id.tv_canales).endsWith("Canales"), 10000);
    }

    private String texto(int id) {
        return ((TextView) canales.findViewById(id)).getText().toString();
    }

    private int visible(int id) {
        return canales.findViewById(id).getVisibility();
    }

    private Player player() {
        // Null when no player is attached, as before any channel plays or after the screen
        // finishes.
        return ((StyledPlayerView) canales.findViewById(R.id.exovideo)).getPlayer();
    }

    /** Waits until a player plays stream id of the signed-in user and returns it. */
    private Player reproduce(String id) {
        // Stream URLs are BASE plus user, password and stream id, so id "1" for demo/demo gives
        // BASE + "demo/demo/1".
        String url = StandInBackend.BASE + "demo/demo/" + id;
        // The player must be ready, playing and on that exact URI within 15 s, otherwise the
        // assertion fails.
        assertTrue("playing " + url, TestApp.esperar(() -> player() != null
                && player().getPlaybackState() == Player.STATE_READY && player().isPlaying()
                && url.equals(player().getCurrentMediaItem().localConfiguration.uri.toString()), 15000));
        return player();
    }

    private void tecla(int keyCode) {
        canales.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        canales.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void firstLaunchAndAnotherVersionOpenActualizar() throws Exception {
        TestApp.usuario("demo", "demo");
        // With primerInicio removed the first start opens Actualizar and then stores primerInicio
        // as 0.
        TestApp.prefs().edit().remove("primerInicio").commit();
        desdeLogin();
        assertEquals(".Actualizar", TestApp.nombre(TestApp.siguiente()));
        assertTrue(canales.isFinishing());
        assertEquals(0, TestApp.prefs().getInt("primerInicio", 1));
        TestApp.ultimo.pause().stop();
        // The process must survive the hand-over, both on first launch and for a newer version.
        assertFalse("Actualizar runs in this process", ShadowProcess.wasKilled(Process.myPid()));

        // A newer backend version also opens Actualizar, even with primerInicio already 0.
        StandInBackend.set("version", "2.0.0");
        desdeLogin();
        assertEquals(".Actualizar", TestApp.nombre(TestApp.siguiente()));
        assertTrue(canales.isFinishing());
        TestApp.ultimo.pause().stop();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void listsCategoriesAfterTheChannels() throws Exception {
        entrar("demo", "demo");
        assertEquals("12 Canales", texto(R.id.tv_canales));
        assertEquals(Arrays.asList("TODOS LOS CANALES", "FAVORITOS", "NOTICIAS", "DEPORTES", "PELICULAS", "CYBERNET RADIO"),
                TestApp.filas(lista));
    }

    @Test
    public void wrongPasswordIsAProblemWithTheUser() throws Exception {
        TestApp.usuario("demo", "otra");
        desdeLogin();
        assertTrue(TestApp.esperar(() -> TestApp.toast().equals("Problema con Usuario"), 10000));
        // A wrong password shows a toast and a list holding only "No hay resultados".
        assertEquals(Arrays.asList("No hay resultados"), TestApp.filas(lista));
    }

    @Test
    public void categoryListsItsChannelsAfterTheBackRow() throws Exception {
        entrar("demo", "demo");
        TestApp.clic(lista, "NOTICIAS");
        // Here the back row is "RETROCEDER" with no leading ". ", followed by the category's
        // channels.
        assertEquals(Arrays.asList("RETROCEDER", "1. Noticias 24", "2. España TV", "3. Canal Informativo"), TestApp.filas(lista));

        TestApp.clic(lista, "RETROCEDER");
        TestApp.clic(lista, "TODOS LOS CANALES");
        // The label counts 12 channels, yet this list has 11 rows and holds neither radio channel.
        assertEquals(11, TestApp.filas(lista).size());
        assertTrue(TestApp.filas(lista).contains("10. Comedia Plus"));
        assertTrue(TestApp.filas(lista).stream().noneMatch(f -> f.contains("Cybernet FM") || f.contains("Radio Musica")));
    }

    @Test
    public void playsAChannelOnAFreshPlayerEachTime() throws Exception {
        entrar("demo", "demo");
        TestApp.clic(lista, "NOTICIAS");
        TestApp.clic(lista, "Noticias 24");
        Player primero = reproduce("1");
        assertEquals("Noticias 24", texto(R.id.tv_titulo));
        assertEquals(View.INVISIBLE, visible(R.id.iv_repro));
        assertEquals(View.GONE, visible(R.id.loading));
        assertEquals(View.INVISIBLE, visible(R.id.iv_radio));

        TestApp.clic(lista, "España TV");
        // A new channel gets a new player, and the one before drops to STATE_IDLE.
        assertNotSame(primero, reproduce("2"));
        assertEquals(Player.STATE_IDLE, primero.getPlaybackState());
    }

    @Test
    public void aFailingStreamIsRequestedAgain() throws Exception {
        entrar("demo", "demo");
        TestApp.clic(lista, "DEPORTES");
        TestApp.clic(lista, "Futbol Total");
        // Stream 5 fails; a retry toast appears, then "Reproduciendo..." once it is requested
        // again.
        assertTrue(TestApp.esperar(() -> TestApp.toast().equals("Reconectado, espere..."), 15000));
        Player fallido = player();
        assertTrue(TestApp.esperar(() -> TestApp.toast().equals("Reproduciendo..."), 10000));
        // Waits up to 2 s without asserting; the next line checks that a new player replaced the
        // failed one on the same URL.
        TestApp.esperar(() -> player() != null && player() != fallido, 2000);
        assertNotSame(fallido, player());
        assertEquals(StandInBackend.BASE + "demo/demo/5", player().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void radioChannelShowsItsLogo() throws Exception {
        entrar("demo", "demo");
        TestApp.clic(lista, "CYBERNET RADIO");
        TestApp.clic(lista, "Cybernet FM");
        reproduce("101");
        // A radio channel shows iv_radio, which stays invisible for TV channels.
        assertEquals(View.VISIBLE, visible(R.id.iv_radio));
    }

    @Test
    public void fullscreenChangesChannelWithTheArrowsAndBackReturnsStepByStep() throws Exception {
        entrar("demo", "demo");
        TestApp.clic(lista, "NOTICIAS");
        TestApp.clic(lista, "Noticias 24");
        reproduce("1");
        canales.findViewById(R.id.bt_completa).performClick();
        // Fullscreen hides both the list and the search bar.
        assertEquals(View.GONE, visible(R.id.rv_lista));
        assertEquals(View.GONE, visible(R.id.ll_buscar));

        // The arrow keys move to the next or previous channel of the list, showing its name and
        // playing it.
        tecla(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("2. España TV", texto(R.id.tv_canal_fullscreen));
        reproduce("2");
        tecla(KeyEvent.KEYCODE_DPAD_UP);
        reproduce("1");

        canales.onBackPressed();
        assertEquals(View.VISIBLE, visible(R.id.rv_lista));
        // Clicking the playing channel returns to fullscreen.
        TestApp.clic(lista, "Noticias 24");
        assertEquals(View.GONE, visible(R.id.rv_lista));

        // Back twice: fullscreen to the channel list, then to the categories; a third back
        // finishes the screen and releases the player.
        canales.onBackPressed();
        canales.onBackPressed();
        assertEquals("TODOS LOS CANALES", TestApp.filas(lista).get(0));
        canales.onBackPressed();
        assertTrue(canales.isFinishing());
        assertNull(player());
    }

    @Test
    public void numberKeysOpenTheChannelWithThatStreamId() throws Exception {
        entrar("demo", "demo");
        tecla(KeyEvent.KEYCODE_9);
        tecla(KeyEvent.KEYCODE_9);
        // Digits collect in tv_numero; with no stream 99 the text clears after 3500 ms and no
        // player starts.
        assertEquals("99", texto(R.id.tv_numero));
        TestApp.pasar(3500);
        assertEquals("", texto(R.id.tv_numero));
        assertNull(player());

        tecla(KeyEvent.KEYCODE_1);
        tecla(KeyEvent.KEYCODE_0);
        reproduce("10");
        // Stream 10 opens its category, listed here as 7, 8, 9, 10, and the list hides within 4000
        // ms.
        assertEquals(Arrays.asList("RETROCEDER", "7. Cine Clasico", "8. Accion Max", "9. Terror Noche", "10. Comedia Plus"),
                TestApp.filas(lista));
        assertTrue(TestApp.esperar(() -> visible(R.id.rv_lista) == View.GONE, 4000));
    }

    @Test
    public void searchListsTheChannelsWhoseNamesHoldTheText() throws Exception {
        entrar("demo", "demo");
        EditText buscar = canales.findViewById(R.id.et_buscar);
        buscar.setText("tv");
        canales.findViewById(R.id.bt_buscar).performClick();
        // Case-insensitive, as in MuroCanales: "tv" finds "España TV".
        assertEquals(Arrays.asList("RETROCEDER", "2. España TV"), TestApp.filas(lista));

        buscar.setText("ninguno");
        buscar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("RETROCEDER"), TestApp.filas(lista));
    }

    @Test
    public void favouritesAreAddedListedKeptAndRemoved() throws Exception {
        entrar("demo", "demo");
        TestApp.clic(lista, "NOTICIAS");
        TestApp.clic(lista, "España TV");
        reproduce("2");
        assertEquals(View.VISIBLE, visible(R.id.bt_fav));
        canales.findViewById(R.id.bt_fav).performClick();
        // Row 2 is España TV after the back row and Noticias 24, and it now shows the favourite
        // mark.
        assertEquals(View.VISIBLE, TestApp.fila(lista, 2).findViewById(R.id.iv_fav).getVisibility());

        // Signing in again shows the favourite was kept across screens.
        desdeLogin();
        TestApp.esperar(() -> texto(R.id.tv_canales).endsWith("Canales"), 10000);
        TestApp.clic(lista, "FAVORITOS");
        assertEquals(Arrays.asList("RETROCEDER", "2. España TV"), TestApp.filas(lista));
        TestApp.clic(lista, "España TV");
        reproduce("2");
        canales.findViewById(R.id.bt_fav).performClick();
        // Removing it while in FAVORITOS refreshes the list down to the back row.
        assertEquals(Arrays.asList("RETROCEDER"), TestApp.filas(lista));
    }

    @Test
    public void volumeKeysAndMuteMoveTheStreamVolumeAndShowTheBar() throws Exception {
        entrar("demo", "demo");
        AudioManager audio = (AudioManager) canales.getSystemService(Context.AUDIO_SERVICE);
        SeekBar barra = canales.findViewById(R.id.sb_volumen);
        // The checks of antes + 1 assume the starting volume is below the maximum.
        int antes = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        tecla(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(antes + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(antes + 1, barra.getProgress());
        assertEquals(View.VISIBLE, barra.getVisibility());
        tecla(KeyEvent.KEYCODE_VOLUME_MUTE);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A second mute restores the level from before the first mute.
        tecla(KeyEvent.KEYCODE_VOLUME_MUTE);
        assertEquals(antes + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        tecla(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(antes, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        TestApp.pasar(3500);
        // The bar hides again after 3500 ms with no key pressed.
        assertEquals(View.INVISIBLE, barra.getVisibility());
    }

    @Test
    public void logoutAsksThenClearsThePairAndOpensLogin() throws Exception {
        entrar("demo", "demo");
        canales.findViewById(R.id.iv_logo).performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.pasar(100);
        // The default "x" tells a stored empty string apart from a missing key, so the pair is
        // cleared, not removed.
        assertEquals("", TestApp.prefs().getString("USER", "x"));
        assertEquals("", TestApp.prefs().getString("PASS", "x"));
        assertEquals(".Login", TestApp.nombre(TestApp.siguiente()));
        assertTrue(canales.isFinishing());
    }

    @Test
    public void asksForStorageThenShowsTheDateAndGoesOn() throws Exception {
        TestApp.usuario("demo", "demo");
        shadowOf(TestApp.app()).denyPermissions(TestApp.STORAGE);
        desdeLogin();
        TestApp.responder(PackageManager.PERMISSION_DENIED);
        Object pedido = shadowOf(canales).getLastRequestedPermission();
        TestApp.pasar(3500);
        // The same request object after 3500 ms means a refusal is not asked again, and the date
        // stays empty.
        assertSame("a refusal is not asked again", pedido, shadowOf(canales).getLastRequestedPermission());
        assertEquals("", texto(R.id.tv_fecha));

        desdeLogin();
        TestApp.responder(PackageManager.PERMISSION_GRANTED);
        assertTrue(TestApp.esperar(() -> texto(R.id.tv_canales).equals("12 Canales"), 10000));
        Calendar hoy = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the + 1; day and month are shown without a leading
        // zero, so March 5 reads 5/3.
        assertEquals(hoy.get(Calendar.DAY_OF_MONTH) + "/" + (hoy.get(Calendar.MONTH) + 1) + "/" + hoy.get(Calendar.YEAR),
                texto(R.id.tv_fecha));
    }
}
