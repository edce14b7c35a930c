/*
 * Checks the MuroCanales channel wall with the playlist served by StandInBackend. The helpers open
 * the screen and wait for the list, send remote-style key presses, read the text colour of a row
 * and open a channel through its category. The tests cover grouping, the version and account
 * checks, channel and fullscreen navigation with back, favourites, the storage prompt and the
 * date, search and number keys.
 */
package com.briravan.elvis.TVsic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class MuroCanalesTest {
    private Activity muro;
    private RecyclerView lista;

    @Before
    public void setUp() throws Exception {
        TestApp.arrancar();
        TestApp.usuario("demo", "demo");
    }

    private void abrir() throws Exception {
        muro = TestApp.abrir(new Intent(TestApp.app(), MuroCanales.class));
        lista = muro.findViewById(R.id.rv_lista);
        // The tests take more than one row as the sign that the playlist has loaded, and wait up
        // to 10 s for it.
        TestApp.esperar(() -> lista.getAdapter().getItemCount() > 1, 10000);
    }

    private int visible(int id) {
        return muro.findViewById(id).getVisibility();
    }

    private void tecla(int keyCode) {
        // A down then an up event, like a single press on a remote.
        muro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        muro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private int color(int fila) {
        // Reads the colour of the row's name, which marks the category of the channel being
        // played.
        return ((TextView) TestApp.fila(lista, fila).findViewById(R.id.tv_nombre)).getCurrentTextColor();
    }

    private void abrirCanal(String categoria, String canal) {
        TestApp.clic(lista, categoria);
        TestApp.clic(lista, canal);
        // Opening a channel is followed by 1200 ms before any toast or title is checked.
        TestApp.pasar(1200);
    }

    @Test
    public void listsThePlaylistByGroupAndMarksTheOpenChannels() throws Exception {
        abrir();
        // FAVORITOS always heads the category rows, followed by the playlist's groups.
        assertEquals(Arrays.asList("FAVORITOS", "CYBERNET RADIO", "PELICULAS", "NOTICIAS", "DEPORTES"), TestApp.filas(lista));
        assertNull(TestApp.siguiente());

        TestApp.clic(lista, "DEPORTES");
        // Category rows start with the back row ". RETROCEDER", then channels as "number. name";
        // iv_online is shown on row 1 and hidden on row 2.
        assertEquals(Arrays.asList(". RETROCEDER", "4. Deportes Uno", "5. Futbol Total", "6. Tenis HD"), TestApp.filas(lista));
        assertEquals(View.VISIBLE, TestApp.fila(lista, 1).findViewById(R.id.iv_online).getVisibility());
        assertEquals(View.GONE, TestApp.fila(lista, 2).findViewById(R.id.iv_online).getVisibility());
    }

    @Test
    public void versionCheckUpdatesOrLogsOut() throws Exception {
        // A newer version on the backend sends the screen to Actualizar and finishes it.
        StandInBackend.set("version", "2.0.0");
        abrir();
        assertEquals(".Actualizar", TestApp.nombre(TestApp.esperarSiguiente()));
        assertTrue(muro.isFinishing());

        // reset() comes first so the newer version no longer applies; with cuenta "0" the saved
        // id_user 7 is set back to 0 and Login opens.
        StandInBackend.reset();
        StandInBackend.set("cuenta", "0");
        TestApp.prefs().edit().putInt("id_user", 7).commit();
        abrir();
        assertEquals(".Login", TestApp.nombre(TestApp.esperarSiguiente()));
        assertEquals(0, TestApp.prefs().getInt("id_user", -1));
    }

    @Test
    public void opensAChannelThenFullscreenAndBackStepByStep() throws Exception {
        abrir();
        abrirCanal("DEPORTES", "Deportes Uno");
        // Each opened channel shows its stream URL, canal.php?id= plus the channel number, as a
        // toast.
        assertEquals(StandInBackend.BASE + "canal.php?id=4", TestApp.toast());
        assertEquals("Deportes Uno", ((TextView) muro.findViewById(R.id.tv_titulo)).getText().toString());
        TestApp.clic(lista, "Tenis HD");
        TestApp.pasar(1200);
        assertEquals(StandInBackend.BASE + "canal.php?id=6", TestApp.toast());
        assertEquals("Tenis HD", ((TextView) muro.findViewById(R.id.tv_titulo)).getText().toString());

        // Clicking the channel that is already playing goes fullscreen and hides the list.
        TestApp.clic(lista, "Tenis HD");
        assertEquals(View.GONE, visible(R.id.rv_lista));
        // Back goes one step at a time: fullscreen to the channel list, channel list to the
        // categories, then the last back finishes the activity.
        muro.onBackPressed();
        assertEquals(View.VISIBLE, visible(R.id.rv_lista));
        muro.onBackPressed();
        assertEquals("FAVORITOS", TestApp.filas(lista).get(0));
        // Category rows are FAVORITOS 0, CYBERNET RADIO 1, PELICULAS 2, NOTICIAS 3, DEPORTES 4;
        // the playing channel's category, DEPORTES, shows red.
        assertEquals(Color.RED, color(4));
        abrirCanal("NOTICIAS", "Noticias 24");
        muro.onBackPressed();
        // After a NOTICIAS channel is opened, DEPORTES turns back to black and NOTICIAS, row 3,
        // turns red.
        assertEquals("only the playing channel's category is marked", Color.BLACK, color(4));
        assertEquals(Color.RED, color(3));
        muro.onBackPressed();
        assertTrue(muro.isFinishing());
    }

    @Test
    public void favouritesAreAddedListedAndRemoved() throws Exception {
        abrir();
        abrirCanal("DEPORTES", "Deportes Uno");
        // The same button adds the playing channel to favourites and, clicked again, removes it.
        muro.findViewById(R.id.bt_fav).performClick();
        muro.onBackPressed();
        TestApp.clic(lista, "FAVORITOS");
        assertEquals(Arrays.asList(". RETROCEDER", "4. Deportes Uno"), TestApp.filas(lista));

        TestApp.clic(lista, "Deportes Uno");
        assertEquals(View.VISIBLE, visible(R.id.bt_fav));
        muro.findViewById(R.id.bt_fav).performClick();
        muro.onBackPressed();
        // Once the only favourite is removed, only the back row is left.
        assertEquals(Arrays.asList(". RETROCEDER"), TestApp.filas(lista));
    }

    @Test
    public void asksForStorageThenLoadsAndTheDateStopsWithTheScreen() throws Exception {
        // Storage is denied first, so the list loads only after the permission answer.
        shadowOf(TestApp.app()).denyPermissions(TestApp.STORAGE);
        muro = TestApp.abrir(new Intent(TestApp.app(), MuroCanales.class));
        lista = muro.findViewById(R.id.rv_lista);
        TestApp.responder(PackageManager.PERMISSION_GRANTED);
        // Five rows here are the five categories.
        assertTrue(TestApp.esperar(() -> lista.getAdapter().getItemCount() == 5, 10000));

        // The screen is taken through pause, stop and destroy; the date is cleared and must stay
        // empty 11000 ms later, so its updater stops with the screen.
        TestApp.ultimo.pause().stop().destroy();
        TextView fecha = muro.findViewById(R.id.tv_fecha);
        fecha.setText("");
        TestApp.pasar(11000);
        assertEquals("", fecha.getText().toString());
    }

    @Test
    public void searchAndNumberKeysFindChannels() throws Exception {
        abrir();
        EditText buscar = muro.findViewById(R.id.et_buscar);
        buscar.setText("tv");
        muro.findViewById(R.id.bt_buscar).performClick();
        // Search is case-insensitive: "tv" finds "España TV".
        assertEquals(Arrays.asList(". RETROCEDER", "2. España TV"), TestApp.filas(lista));
        buscar.setText("ninguno");
        // The keyboard's search action runs the same search as the button.
        buscar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList(". RETROCEDER"), TestApp.filas(lista));

        muro.onBackPressed();
        // Key 7, after 4500 ms, opens channel 7 and lists its category in string order, so "10.
        // Comedia Plus" comes before "7. Cine Clasico"; the list then hides within 3000 ms.
        tecla(KeyEvent.KEYCODE_7);
        TestApp.pasar(4500);
        assertEquals(StandInBackend.BASE + "canal.php?id=7", TestApp.toast());
        assertEquals(Arrays.asList(". RETROCEDER", "10. Comedia Plus", "7. Cine Clasico", "8. Accion Max", "9. Terror Noche"),
                TestApp.filas(lista));
        assertTrue(TestApp.esperar(() -> visible(R.id.rv_lista) == View.GONE, 3000));
    }
}
