/*
 * Runs a full-screen TV channel browser: it loads an M3U playlist from a local HTTP server, groups
 * the channels into categories plus a FAVORITOS entry, and lets the user pick a channel from the
 * list, a name search or a typed channel number. Startup runs onCreate, then iniciar once the
 * storage permissions are granted, then verificarIP, then ObtenerCanales, then cargarLista. A pick
 * is staged by play in the *_tmp fields. One second later cerrarXtream and abrirCanalXtream
 * promote it to the current channel and pass its link to reproducir. One Handler, tiempos, runs
 * the clock refresh, the online polling and these delayed opens, and each pending Runnable is kept
 * in a field so it can be cancelled and replaced. Favorites live in a local SQLite table, and
 * leaving the screen stops playback and finishes the activity.
 */
package com.briravan.elvis.TVsic;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.tomerrosenfeld.customanalogclockview.CustomAnalogClock;
import com.briravan.elvis.TVsic.SimpleM3UParser.M3U_Entry;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

import pl.droidsonroids.gif.GifImageView;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Keeps two copies of the channel state: the plain fields describe the channel now playing, and
 * the *_tmp fields hold a pick that is still being opened, so a failed or superseded open does not
 * disturb the current one.
 */
public class MuroCanales extends AppCompatActivity {

    /**
     * Base URL for the server scripts, logos and background images; it is static and can be
     * replaced at runtime by the fallback in verificarIP, which changes every URL built after
     * that.
     */
    public static String ip = "http://192.168.23.8/servidor/";
    public static String ipc = "http://192.168.23.8/";
    private RecyclerView rv_lista;
    private Adaptador adaptador;
    private TextView tv_numero, tv_titulo, tv_reloj, tv_fecha;
    private ConstraintLayout cl_error;
    private LinearLayout ll_reloj;
    private GifImageView iv_gif;
    private ImageView iv_logo, iv_fondo, iv_repro;
    private LinearLayout ll_buscar, ll_info;
    private Button bt_buscar, bt_completa,bt_fav;
    private EditText et_buscar;
    /**
     * An empty catego_selected means the list shows categories; "Busqueda" marks search results;
     * any other value is the group title whose channels are listed. canal_selected holds the URL
     * of the current channel and is compared against row URLs.
     */
    private String catego_selected = "", canal_selected = "", canal_catego = "", canal_id = "", canal_nombre = "";
    private List<M3U_Entry> canales = new ArrayList<>();
    /**
     * buscar is the list the adapter shows and is rebuilt by each cargarLista, so adapter
     * positions index into it directly; categorias holds one representative entry per group title.
     */
    private ArrayList<M3U_Entry> categorias = new ArrayList<>(), buscar = new ArrayList<>(), canal_lista = new ArrayList<>(), canales_online = new ArrayList<>();
    /**
     * abrir gates new selections and goes false while a channel is staged; continuar must be true
     * for a staged open to proceed, and detener clears it to drop opens that are still pending.
     */
    private boolean carga = false, action = true, continuar = false, abrir = true;
    private int id_user, id_images, listo = 0, intentos = 0, r = 0, codigo_respuesta = 1, codigo_respuesta_count = 0, reintentos_count = 0, numero_segmento = -1;
    private String user, pass, DIR_MAC;
    // Variables Temporales
    private int codigo_respuesta_tmp = 1, codigo_respuesta_count_tmp = 0, reintentos_count_tmp = 0, numero_segmento_tmp = -1;
    /**
     * Staged copies of the channel fields, written by play and copied into the plain fields only
     * when the open is committed.
     */
    private String catego_selected_tmp = "", canal_selected_tmp = "", canal_catego_tmp = "", canal_id_tmp = "", canal_nombre_tmp = "";
    private boolean cargando_tmp = false;
    private ArrayList<M3U_Entry> canal_lista_tmp = new ArrayList<>();
    private boolean CargandoCanal = false, pidiendoPermiso = false;
    /**
     * Created on the UI thread during construction, so every posted Runnable runs on the main
     * thread and may touch views directly.
     */
    private Handler tiempos = new Handler();
    Point size = new Point();
    // Tiempo
    private Runnable t_numero, t_reintentar, t_espera, t_espera_numero, t_recarga, t_cambio_fecha, t_vista, t_abrir_canal, t_online, t_error;
    private static final int PERMISSION_REQUEST_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this and the fullscreen flag
        // come before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_muro_canales);
        ll_reloj = findViewById(R.id.ll_reloj);

        Display display = getWindowManager().getDefaultDisplay();
        // Fills size with the display's pixel dimensions, which are used below to size the loading
        // animation.
        display.getSize(size);
        CustomAnalogClock ck = findViewById(R.id.analog_clock);
        ck.setAutoUpdate(true);
        ck.setScale(2f);
        ck.init(this, R.drawable.cara_reloj, R.drawable.hora_reloj, R.drawable.minutos_reloj, 0, false, false);

        rv_lista = findViewById(R.id.rv_lista);
        et_buscar = findViewById(R.id.et_buscar);
        tv_titulo = findViewById(R.id.tv_titulo);
        tv_numero = findViewById(R.id.tv_numero);
        tv_reloj = findViewById(R.id.tv_reloj);
        tv_fecha = findViewById(R.id.tv_fecha);
        iv_gif = findViewById(R.id.iv_gif);
        ll_buscar = findViewById(R.id.ll_buscar);
        ll_info = findViewById(R.id.ll_info);
        bt_buscar = findViewById(R.id.bt_buscar);
        bt_completa = findViewById(R.id.bt_completa);
        bt_fav = findViewById(R.id.bt_fav);
        iv_logo = findViewById(R.id.iv_logo);
        iv_repro = findViewById(R.id.iv_repro);
        iv_fondo = findViewById(R.id.iv_fondo);
        cl_error = findViewById(R.id.cl_error);
        cl_error.setVisibility(View.GONE);

        // Reads the login data stored by another screen; with no saved login id_user falls back to
        // 0 and id_images to 1.
        SharedPreferences preferences = getSharedPreferences("login", Context.MODE_PRIVATE);
        id_user = preferences.getInt("id_user", 0);
        id_images = preferences.getInt("id_images", 1);
        user = preferences.getString("user", "");
        pass = preferences.getString("pass", "");
        DIR_MAC = preferences.getString("MAC", "");

        tv_titulo.setText("");
        iv_gif.setVisibility(View.INVISIBLE);
        // Both sides scale with the display height: a 1080-pixel-high screen gives a
        // 270-pixel-high, 162-pixel-wide loading GIF.
        iv_gif.getLayoutParams().height = (int) (size.y * 0.25);
        iv_gif.getLayoutParams().width = (int) (size.y * 0.15);

        bt_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the list as search results so that back clears the search box; cargarLista
                // itself switches to search mode whenever et_buscar has text.
                catego_selected = "Busqueda";
                cargarLista(2,false);
            }
        });
        bt_completa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                entrarCompleta();
            }
        });
        bt_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bt_fav.setVisibility(View.GONE);
                bt_completa.requestFocus();
                // Toggles the favorite for canal_selected: inside FAVORITOS the click removes it
                // by URL, elsewhere it inserts it. The list is then rebuilt so every channel's
                // favorite flag is read again from the table.
                adminBasesDatosSQLite admin = new adminBasesDatosSQLite(MuroCanales.this, "local", null, 1);
                SQLiteDatabase BaseDeDatos = admin.getWritableDatabase();
                if(catego_selected.equals("FAVORITOS")){
                    BaseDeDatos.delete("favoritos", "url=?", new String[]{canal_selected});
                    BaseDeDatos.close();
                    cargarLista(2,false);
                }else{
                    ContentValues fa = new ContentValues();
                    fa.put("url", canal_selected);
                    BaseDeDatos.insert("favoritos", null, fa);
                    BaseDeDatos.close();
                    cargarLista(2,false);
                }
            }
        });
        et_buscar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search; any other editor action returns
                // false and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    catego_selected = "Busqueda";
                    cargarLista(2,false);
                    return true;
                }
                return false;
            }
        });
        // Everything that needs the network or storage starts from here, behind the permission
        // check.
        iniciar();
    }

    private void iniciar() {
        // With both storage permissions granted it starts the server probe and the date display.
        // Otherwise it asks for them after 3 seconds, reusing the t_cambio_fecha slot, so
        // cargarFecha later replaces that pending request.
        if (checkPermission()) {
            verificarIP();
            Calendar c = Calendar.getInstance();
            // Calendar.MONTH is zero-based, hence the +1 to show 1 to 12; no field is zero-padded.
            tv_fecha.setText("" + c.get(Calendar.DAY_OF_MONTH) + "/"+(c.get(Calendar.MONTH)+1)+"/" + c.get(Calendar.YEAR));
            cargarFecha();
        } else {
            tiempos.removeCallbacks(t_cambio_fecha);
            t_cambio_fecha = new Runnable() {
                @Override
                public void run() {
                    requestPermission();
                }
            };tiempos.postDelayed(t_cambio_fecha, 3000);
        }
    }

    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), READ_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        // The permission dialog pauses this screen; onPause leaves it open until the answer.
        pidiendoPermiso = true;
        ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        pidiendoPermiso = false;
        // If the user denies, checkPermission stays false and nothing retries, so the screen stays
        // without channels.
        if (checkPermission()) iniciar();
    }

    private void cargarFecha() {
        // Reschedules itself every 10 seconds; removing the old callback first keeps only one
        // refresh pending, so repeated calls do not stack timers.
        tiempos.removeCallbacks(t_cambio_fecha);
        t_cambio_fecha = new Runnable() {
            @Override
            public void run() {
                Calendar c = Calendar.getInstance();
                tv_fecha.setText("" + c.get(Calendar.DAY_OF_MONTH) + "/"+(c.get(Calendar.MONTH)+1)+"/" + c.get(Calendar.YEAR));
                cargarFecha();
            }
        };tiempos.postDelayed(t_cambio_fecha, 10000);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            // getDisplayLabel gives the character printed on the key; parseInt throws for any
            // non-digit key, and the empty catch lets that key fall through to the default
            // handling.
            int numero = Integer.parseInt(String.valueOf(event.getDisplayLabel()));
            // While a staged channel is still opening, digits are refused so a second pick cannot
            // overwrite the *_tmp fields.
            if (!abrir) {
                Toast.makeText(this, "Espere a que se abra el canal anterior.", Toast.LENGTH_SHORT).show();
                return super.onKeyUp(keyCode, event);
            }
            tv_numero.setVisibility(View.VISIBLE);
            // Digits accumulate in tv_numero: pressing 1 and then 2 within 3 seconds builds "12".
            tv_numero.setText("" + tv_numero.getText() + numero);
            // Each digit cancels and restarts the 3-second timer, so the lookup runs only once
            // typing has paused.
            tiempos.removeCallbacks(t_numero);
            t_numero = new Runnable() {
                @Override
                public void run() {
                    tv_numero.setVisibility(View.GONE);
                    // Compares each channel's tvgId, the part before "@" in its playlist name,
                    // with the typed text and stops at the first match.
                    for (M3U_Entry m : canales) {
                        if (m.getTvgId().equals(tv_numero.getText())) {
                            catego_selected = m.getGroupTitle();
                            catego_selected_tmp = m.getGroupTitle();
                            canal_selected_tmp = m.getUrl();
                            cargarLista(2, false);
                            play(m, true);
                            // The match is staged through play and the list moves to its category;
                            // 3 seconds later the panels are hidden to show the channel full
                            // screen.
                            tiempos.removeCallbacks(t_espera_numero);
                            t_espera_numero = new Runnable() {
                                @Override
                                public void run() {
                                    entrarCompleta();
                                }
                            };
                            tiempos.postDelayed(t_espera_numero, 3000);
                            break;
                        }
                    }
                    // Cleared whether or not a channel matched, so the next digit starts a new
                    // number.
                    tv_numero.setText("");
                }
            };
            tiempos.postDelayed(t_numero, 3000);
        } catch (Exception e) {
        }
        return super.onKeyUp(keyCode, event);
    }

    private void ocultarTeclado() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void verOnline() {
        AsyncHttpClient client = new AsyncHttpClient();
        // Polls the server for open channels and sets each entry's online flag by matching its
        // tvgId against the "id" field of every object in the returned array.
        String url = ip + "abiertos.php";
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    try {
                        JSONArray jsonArray = new JSONArray(new String(responseBody).replaceAll("n123", "ñ"));
                        // At category level the flags go onto the full channel list, where
                        // cargarLista later reads them for the CANALES ABIERTOS filter; inside a
                        // list only the rows shown are updated.
                        if (catego_selected.isEmpty()) {
                            for (M3U_Entry c : canales) {
                                boolean ok = false;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    if (c.getTvgId().equals(jsonArray.getJSONObject(i).getString("id"))) {
                                        ok = true;
                                        break;
                                    }
                                }
                                c.setOnline(ok);
                            }
                        } else {
                            int pos = 0;
                            for (M3U_Entry c : buscar) {
                                boolean ok = false;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    if (c.getTvgId().equals(jsonArray.getJSONObject(i).getString("id"))) {
                                        ok = true;
                                        break;
                                    }
                                }
                                // Notifies the adapter only for rows whose flag changed, so
                                // unchanged rows keep their views and focus.
                                if (c.isOnline() != ok) {
                                    c.setOnline(ok);
                                    adaptador.notifyItemChanged(pos);
                                }
                                pos++;
                            }
                        }
                    } catch (Exception e) {
                        Log.e("Error", e.getMessage());
                    }
                    // The next poll is scheduled only after a 200 reply. A failure schedules
                    // nothing, and polling resumes when cargarLista calls verOnline again.
                    tiempos.removeCallbacks(t_online);
                    t_online = new Runnable() {
                        @Override
                        public void run() {
                            verOnline();
                        }
                    };
                    tiempos.postDelayed(t_online, 10000);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    private void verificarVersion() {
        AsyncHttpClient client = new AsyncHttpClient();
        // Sends the MAC read live from wlan0; the reply is split on commas into a version string
        // and an account flag.
        String url = ip + "version.php?id=1&mac=" + getMacAddress();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    String mensaje = new String(responseBody);
                    String datos[] = mensaje.split(",");
                    // Any version string other than the one given here opens the Actualizar screen
                    // and closes this one.
                    if (!datos[0].equals("1.0.1")) {
                        Intent i = new Intent(MuroCanales.this, Actualizar.class);
                        startActivity(i);
                        finish();
                    } else {
                        // A flag of "0" clears the saved id_user and sends the user back to Login.
                        if (datos[1].equals("0")) {
                            SharedPreferences preferencias = getSharedPreferences("login", Context.MODE_PRIVATE);
                            SharedPreferences.Editor Obj_editor = preferencias.edit();
                            Obj_editor.putInt("id_user", 0);
                            Obj_editor.apply();
                            Intent i = new Intent(MuroCanales.this, Login.class);
                            startActivity(i);
                            finish();
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed request is sent again straight away, with no delay or limit on
                // attempts.
                verificarVersion();
            }
        });
    }

    private void verificarIP() {
        AsyncHttpClient client = new AsyncHttpClient();
        // Probes the server with a plain request; only a 200 reply goes on to load images and
        // channels, while a different success code leaves the screen empty.
        String url = ip + "get.php";
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    // Both memory and network caching are off, so the backgrounds are downloaded
                    // again each time.
                    Picasso.get().load(ip + "fondos_tv/fondo.jpg").error(R.mipmap.ic_launcher).fit().centerInside().memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(iv_fondo);
                    Picasso.get().load(ip + "fondos_tv/repro.jpg").error(R.mipmap.ic_launcher).fit().centerInside().memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(iv_repro);
                    ObtenerCanales();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure it switches the shared base URL to a second server and carries on
                // with it. Because ip is static, later requests also use the new base.
                ip = "http://192.168.2.8/";
                Picasso.get().load(ip + "fondos_tv/fondo.jpg").error(R.mipmap.ic_launcher).fit().centerInside().memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(iv_fondo);
                Picasso.get().load(ip + "fondos_tv/repro.jpg").error(R.mipmap.ic_launcher).fit().centerInside().memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(iv_repro);
                ObtenerCanales();
            }
        });
    }

    /**
     * The first step of a staged open: it clears the error panel and any pending reload, and shows
     * the loading GIF before checking whether the request is still wanted.
     */
    private void cerrarXtream(String c, boolean tmp) {
        if (tmp)
            cargando_tmp = true;
        continuar = true;
        tiempos.removeCallbacks(t_error);
        cl_error.setVisibility(View.GONE);
        iv_gif.setVisibility(View.VISIBLE);
        tiempos.removeCallbacks(t_recarga);
        // Drops the call if the user has staged or selected a different channel since it was
        // scheduled, so only the latest pick goes on.
        if (tmp) {
            if (!c.equals(canal_selected_tmp)) {
                return;
            }
        } else {
            if (!c.equals(canal_selected)) {
                return;
            }
        }
        // Passes espera 5, which means abrirCanalXtream re-enables abrir on the staged path.
        abrirCanalXtream(c, "", 5, tmp);
    }

    private void abrirCanalXtream(String m, String r, int espera, boolean tmp) {
        iv_gif.setVisibility(View.VISIBLE);
        // continuar is set by cerrarXtream and cleared by detener, so a stop in between cancels
        // this open.
        if (!continuar) {
            return;
        }
        // Staged path: after the stale check it resets the staged counters and copies the staged
        // channel into the current fields before handing over its URL.
        if (tmp) {
            if (!m.equals(canal_selected_tmp))
                return;
            codigo_respuesta_tmp = 1;
            // Comparing with 5 lets abrir open again when called with the value cerrarXtream
            // passes; larger values would keep selections blocked.
            if (espera <= 5)
                abrir = true;
            codigo_respuesta_count_tmp = 0;
            // MOVER: el canal en espera pasa a ser el actual
            canal_selected = canal_selected_tmp;
            canal_catego = canal_catego_tmp;
            canal_id = canal_id_tmp;
            canal_nombre = canal_nombre_tmp;
            try {
                reproducir(m, tmp);
            } catch (Exception e) {
            }
        } else {
            // Path for the current channel: no fields move, the counters reset and the playback
            // image is hidden before the URL is handed over.
            if (!m.equals(canal_selected))
                return;
            codigo_respuesta = 1;
            codigo_respuesta_count = 0;
            try {
                iv_gif.setVisibility(View.VISIBLE);
                iv_repro.setVisibility(View.INVISIBLE);
                reproducir(m, tmp);
            } catch (Exception e) {
            }
        }
    }

    private void abrirCanalNormalXtream(String m, String r, int espera, boolean tmp) {
        if (!m.equals(canal_selected))
            return;
        codigo_respuesta = 1;
        codigo_respuesta_count = 0;
        try {
            iv_gif.setVisibility(View.VISIBLE);
            iv_repro.setVisibility(View.INVISIBLE);
            tiempos.removeCallbacks(t_recarga);
            t_recarga = new Runnable() {
                @Override
                public void run() {
                    if (codigo_respuesta == 3) {
                        reproducir( m, true);
                    } else {
                        reproducir(m,  true);
                    }
                }
            };
            tiempos.postDelayed(t_recarga, 2000);
        } catch (Exception e) {
        }
    }

    private void cerrarCanales(String c, boolean tmp) {
        if (tmp)
            cargando_tmp = true;
        continuar = true;
        tiempos.removeCallbacks(t_error);
        cl_error.setVisibility(View.GONE);
        iv_gif.setVisibility(View.VISIBLE);
        tiempos.removeCallbacks(t_recarga);
        AsyncHttpClient client = new AsyncHttpClient();
        String url = ip + "cerrar.php?idu=" + id_user;
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    if (!continuar)
                        return;
                    if (tmp) {
                        if (!c.equals(canal_selected_tmp))
                            return;
                        if (reintentos_count_tmp >= 2) {
                            reintentos_count_tmp = 0;
                            abrirCanal( c, "&r=1", 5, tmp);
                        } else {
                            abrirCanal( c, "", 5, tmp);
                        }
                    } else {
                        if (!c.equals(canal_selected))
                            return;
                        if (reintentos_count >= 2) {
                            reintentos_count = 0;
                            abrirCanal( c, "&r=1", 5, tmp);
                        } else {
                            abrirCanal( c, "", 5, tmp);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                salirCompleta();
                Toast.makeText(MuroCanales.this, "Ocurrio un problema", Toast.LENGTH_LONG).show();
                detener(false);
                for (int i = 0; i < rv_lista.getChildCount(); i++) {
                    TextView m = rv_lista.getChildAt(i).findViewById(R.id.tv_nombre);
                    m.setTextColor(Color.BLACK);
                }
            }
        });
    }

    private void abrirCanal(String m, String r, int espera, boolean tmp) {
        iv_gif.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        String url = m + "&idu=" + id_user + r;
        client.setTimeout(10000);
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    if (!continuar)
                        return;
                    if (tmp) {
                        if (!m.equals(canal_selected_tmp))
                            return;
                        String mensaje = new String(responseBody);
                        String datos[] = mensaje.split(",");
                        codigo_respuesta_tmp = Integer.parseInt(datos[1]);
                        if (espera <= 5)
                            abrir = true;
                        if (codigo_respuesta_tmp == 0 && espera > 0) {
                            tiempos.removeCallbacks(t_recarga);
                            t_recarga = new Runnable() {
                                @Override
                                public void run() {
                                    abrirCanal( m, "", espera - 1, tmp);
                                }
                            };
                            tiempos.postDelayed(t_recarga, 5000);
                            return;
                        }
                        if (codigo_respuesta_tmp == 1) {
                            codigo_respuesta_count_tmp = 0;
                        }
                        if (codigo_respuesta_tmp == 0 && codigo_respuesta_count_tmp >= 1) {
                            Toast.makeText(MuroCanales.this, "Intentelo mas tarde.", Toast.LENGTH_LONG).show();
                            cargando_tmp = false;
                            return;
                        }
                        if (codigo_respuesta_tmp == 0) {
                            Toast.makeText(MuroCanales.this, "Hubo un problema. Intentalo mas tarde.", Toast.LENGTH_SHORT).show();
                            iv_gif.setVisibility(View.INVISIBLE);
                            abrir = true;
                            tv_titulo.setText(canal_nombre);
                            cargarLista(2,false);
                            cargando_tmp = false;
                            return;
                        }
                        if (codigo_respuesta_tmp == 2) {
                            mostrarError();
                            iv_gif.setVisibility(View.INVISIBLE);
                            abrir = true;
                            tv_titulo.setText(canal_nombre);
                            cargarLista(2,false);
                            cargando_tmp = false;
                            return;
                        }
                        try {
                            detener(true);
                            // MOVER
                            codigo_respuesta = codigo_respuesta_tmp;
                            codigo_respuesta_count = codigo_respuesta_count_tmp;
                            reintentos_count = reintentos_count_tmp;
                            numero_segmento = numero_segmento_tmp;
                            canal_selected = canal_selected_tmp;
                            canal_catego = canal_catego_tmp;
                            canal_id = canal_id_tmp;
                            canal_lista.clear();
                            canal_lista.addAll(canal_lista_tmp);
                            canal_nombre = canal_nombre_tmp;
                            cargando_tmp = false;
                            iv_repro.setVisibility(View.INVISIBLE);
                            iv_gif.setVisibility(View.INVISIBLE);
                            tv_titulo.setText(canal_nombre);
                            if (codigo_respuesta_tmp == 3) {
                                reproducir( datos[0], true);
                            } else {
                                reproducir( ipc + datos[0], true);
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        if (!m.equals(canal_selected))
                            return;
                        String mensaje = new String(responseBody);
                        String datos[] = mensaje.split(",");
                        codigo_respuesta = Integer.parseInt(datos[1]);
                        if (codigo_respuesta == 0 && espera > 0) {
                            tiempos.removeCallbacks(t_abrir_canal);
                            t_abrir_canal = new Runnable() {
                                @Override
                                public void run() {
                                    abrirCanal( m, "", espera - 1,tmp);
                                }
                            };
                            tiempos.postDelayed(t_abrir_canal, 5000);
                            return;
                        }
                        iv_repro.setVisibility(View.INVISIBLE);
                        if (codigo_respuesta == 1) {
                            codigo_respuesta_count = 0;
                        }
                        if (codigo_respuesta == 0 && codigo_respuesta_count >= 1) {
                            salirCompleta();
                            detener(false);
                            Toast.makeText(MuroCanales.this, "Hubo un problema. Intentalo mas tarde.", Toast.LENGTH_SHORT).show();
                            for (int i = 0; i < rv_lista.getChildCount(); i++) {
                                TextView m1 = rv_lista.getChildAt(i).findViewById(R.id.tv_nombre);
                                m1.setTextColor(Color.BLACK);
                            }
                            return;
                        }
                        if (codigo_respuesta == 2) {
                            mostrarError();
                            salirCompleta();
                            detener(false);
                            for (int i = 0; i < rv_lista.getChildCount(); i++) {
                                TextView m1 = rv_lista.getChildAt(i).findViewById(R.id.tv_nombre);
                                m1.setTextColor(Color.BLACK);
                            }
                            return;
                        }
                        try {
                            iv_gif.setVisibility(View.VISIBLE);
                            if (codigo_respuesta == 3) {
                                reproducir( datos[0], true);
                            } else {
                                reproducir( ipc + datos[0], true);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                salirCompleta();
                Toast.makeText(MuroCanales.this, "Ocurrio un problema", Toast.LENGTH_LONG).show();
                detener(false);
                for (int i = 0; i < rv_lista.getChildCount(); i++) {
                    TextView m1 = rv_lista.getChildAt(i).findViewById(R.id.tv_nombre);
                    m1.setTextColor(Color.BLACK);
                }
            }
        });
    }

    private void mostrarError() {
        cl_error.setVisibility(View.VISIBLE);
        tiempos.removeCallbacks(t_error);
        t_error = new Runnable() {
            @Override
            public void run() {
                cl_error.setVisibility(View.GONE);
            }
        };
        tiempos.postDelayed(t_error, 4000);
    }

    private void vistasVer() {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = ip + "vista.php?id=" + canal_id + "&idu=" + id_user;
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * The version check runs alongside the playlist download rather than before it, so a version
     * redirect can finish the activity while channels are still loading.
     */
    private void ObtenerCanales() {
        verificarVersion();
        canales.clear();
        AsyncHttpClient client = new AsyncHttpClient();
        String url = ip + "get.php?mac=" + DIR_MAC;
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    // On Android the line separator property is "\n", so the body splits into one
                    // array element per playlist line.
                    String[] lines = new String(responseBody).split(System.getProperty("line.separator"));
                    try {
                        canales = new SimpleM3UParser().parse(lines);
                        // The order depends on M3U_Entry's own comparison; the first entry seen
                        // for each group below decides the category order.
                        Collections.sort(canales);
                        for (M3U_Entry c : canales) {
                                // Playlist names carry "id@name": "12@News" gives tvgId "12",
                                // which is matched by typed numbers and the online poll, and
                                // display name "News".
                                String[] nt = c.get_tvgName().split("@");
                                c.setTvgId(nt[0]);
                                c.setTvgName(nt[1]);
                        }
                        categorias.clear();
                        // Favoritos
                        M3U_Entry fav = new M3U_Entry();
                        fav.setTvgId("");
                        fav.setGroupTitle("FAVORITOS");
                        fav.setUrl("FAVORITOS");
                        categorias.add(fav);
                        M3U_Entry online = new M3U_Entry();
                        online.setTvgId("");
                        online.setGroupTitle("CANALES ABIERTOS");
                        online.setUrl("CANALES ABIERTOS");

                        // Keeps the first channel of each new group title as that category's
                        // entry, so categories appear in sorted-channel order with no duplicates.
                        for (M3U_Entry c : canales) {
                            boolean ok = true;
                            for (M3U_Entry f : categorias) {
                                if (c.getGroupTitle().equals(f.getGroupTitle())) {
                                    ok = false;
                                    break;
                                }
                            }
                            if (ok)
                                categorias.add(c);
                        }
                        // Shows the category list once the playlist is parsed.
                        cargarLista(1,false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(MuroCanales.this, "Conexion Fallida", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds the adapter's list: tipo 1 shows categories and tipo 2 the channels of the selected
     * category. Non-empty search text overrides both, and tmp selects whether the staged or the
     * current channel fields drive the filters and highlighting.
     */
    private void cargarLista(int tipo,boolean tmp) {
        ArrayList<String> favoritos = new ArrayList<>();
        adminBasesDatosSQLite admin = new adminBasesDatosSQLite(this, "local", null, 1);
        SQLiteDatabase BaseDeDatos = admin.getWritableDatabase();
        String[] campos = {"url"};
        // Reads every saved favorite URL so the favorite flags are fresh on each rebuild,
        // including right after the toggle button writes.
        Cursor m = BaseDeDatos.query("favoritos", campos, null, null, null, null, null);
        if (m.moveToFirst()) {
            do {
                favoritos.add(m.getString(0));
            } while (m.moveToNext());
        }
        m.close();
        BaseDeDatos.close();
        // Favorites are matched by URL, so two channels sharing a URL are both flagged.
        for (M3U_Entry n : canales) {
            n.setFavorito(false);
            for (String f : favoritos) {
                if(n.getUrl().equals(f)){
                    n.setFavorito(true);
                    break;
                }
            }
        }
        // t is the layout type passed to the adapter; search mode forces it to 2 even when tipo
        // was 1.
        int t = tipo;
        buscar.clear();
        if(et_buscar.getText().toString().isEmpty()){
            // Category rows get setSelectedCatego when their group title matches the channel now
            // playing, or the staged one when tmp is set.
            if (tipo == 1) {
                buscar.addAll(categorias);
                for (M3U_Entry i : buscar) {
                    i.setSelectedCatego(false);
                    if(tmp){
                        if(i.getGroupTitle().equals(canal_catego_tmp)){
                            i.setSelectedCatego(true);
                        }
                    }else{
                        if(i.getGroupTitle().equals(canal_catego)){
                            i.setSelectedCatego(true);
                        }
                    }
                }
            } else {
                // Channel lists start with a RETROCEDER row whose click goes back through
                // onBackPressed.
                M3U_Entry i = new M3U_Entry();
                i.setTvgId("");
                i.setTvgName("RETROCEDER");
                i.setGroupTitle("RETROCEDER");
                i.setUrl("RETROCEDER");
                i.setTvgLogo(ip + "logos/atras.jpg");
                buscar.add(i);
                // A channel is added when its group matches the selection; FAVORITOS adds flagged
                // favorites and CANALES ABIERTOS adds channels marked online by verOnline.
                for (M3U_Entry n : canales) {
                    if(tmp){
                        if (n.getGroupTitle().equals(catego_selected_tmp)) {
                            buscar.add(n);
                        }
                        if (catego_selected_tmp.equals("FAVORITOS") && n.isFavorito())
                            buscar.add(n);
                        if (catego_selected_tmp.equals("CANALES ABIERTOS") && n.isOnline())
                            buscar.add(n);
                    }else{
                        if (n.getGroupTitle().equals(catego_selected)) {
                            buscar.add(n);
                        }
                        if (catego_selected.equals("FAVORITOS") && n.isFavorito())
                            buscar.add(n);
                        if (catego_selected.equals("CANALES ABIERTOS") && n.isOnline())
                            buscar.add(n);
                    }
                }
            }
        }else{
            // A search always uses the channel layout, whatever tipo asked for.
            t = 2;
            M3U_Entry i = new M3U_Entry();
            i.setTvgId("");
            i.setTvgName("RETROCEDER");
            i.setGroupTitle("RETROCEDER");
            i.setUrl("RETROCEDER");
            i.setTvgLogo(ip + "logos/atras.jpg");
            buscar.add(i);
            for (M3U_Entry n : canales) {
                // Case-insensitive substring match on the display name: "new" finds "News".
                if(n.get_tvgName().toUpperCase().contains(et_buscar.getText().toString().toUpperCase())){
                    buscar.add(n);
                }
            }
        }

        // Highlights the row whose URL equals the chosen channel. This uses tipo, not t, so a
        // search started from the category level gets no highlight.
        if (tipo == 2) {
            for (M3U_Entry i : buscar) {
                if(tmp){
                    if(i.getUrl().equals(canal_selected_tmp)){
                        i.setSelected(true);
                    }else{
                        i.setSelected(false);
                    }
                }else{
                    if(i.getUrl().equals(canal_selected)){
                        i.setSelected(true);
                    }else{
                        i.setSelected(false);
                    }
                }
            }
        }

        // Channel and search lists always hold the RETROCEDER row, so this placeholder shows only
        // for an empty category list, for example on the first onResume before the playlist has
        // loaded.
        if (buscar.size() == 0) {
            M3U_Entry i = new M3U_Entry();
            i.setTvgId("");
            i.setTvgName("No hay resultados");
            if(tmp){
                if(catego_selected_tmp.equals("FAVORITOS")){
                    i.setTvgName("No tienes favoritos");
                }
            }else{
                if(catego_selected.equals("FAVORITOS")){
                    i.setTvgName("No tienes favoritos");
                }
            }
            i.setGroupTitle("No hay resultados");
            i.setUrl("VACIO");
            buscar.add(i);
        }
        // A new layout manager and adapter are attached on every rebuild, so the list returns to
        // its top.
        rv_lista.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adaptador = new Adaptador(buscar, t, id_images);
        adaptador.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The view's adapter position indexes buscar, which this adapter was built from.
                int p = rv_lista.getChildAdapterPosition(view);
                if (buscar.get(p).getUrl().equals("VACIO")) {
                    return;
                }
                if (buscar.get(p).getUrl().equals("RETROCEDER")) {
                    onBackPressed();
                } else {
                    // At category level a click opens that category's channel list; a category
                    // row's group title is the filter.
                    if (catego_selected.isEmpty()) {
                        catego_selected = buscar.get(p).getGroupTitle();
                        cargarLista(2,false);
                    } else {
                        // Clicking the channel already playing only sets the favorite button and
                        // goes full screen. Inside FAVORITOS the button removes the favorite;
                        // elsewhere it shows only for channels not yet saved.
                        if (canal_selected.equals(buscar.get(p).getUrl())) {
                            if(buscar.get(p).isFavorito()){
                                if(catego_selected.equals("FAVORITOS")){
                                    bt_fav.setVisibility(View.VISIBLE);
                                }else{
                                    bt_fav.setVisibility(View.GONE);
                                }
                            }else{
                                bt_fav.setVisibility(View.VISIBLE);
                            }
                            entrarCompleta();
                        } else {
                            // Another channel can only be chosen once the previous open finished
                            // (abrir) and nothing is loading. reproducir sets CargandoCanal while
                            // it hands the link on.
                            if (abrir && !CargandoCanal) {
                                // Only the row views currently attached to the RecyclerView are
                                // reset to black, and the clicked row turns red.
                                for (int i = 0; i < rv_lista.getChildCount(); i++) {
                                    TextView m = rv_lista.getChildAt(i).findViewById(R.id.tv_nombre);
                                    m.setTextColor(Color.BLACK);
                                }
                                TextView m = view.findViewById(R.id.tv_nombre);
                                m.setTextColor(Color.RED);

                                for (M3U_Entry cm : buscar) {
                                    cm.setSelected(false);
                                }
                                buscar.get(p).setSelected(true);
                                play(buscar.get(p), true);
                            } else {
                                Toast.makeText(MuroCanales.this, "Espere a que se abra el canal anterior.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        });
        rv_lista.setAdapter(adaptador);
        rv_lista.requestFocus();
        ocultarTeclado();
        // Each rebuild restarts online polling, which refreshes the flags of the rows just shown.
        verOnline();
    }

    /**
     * Stages channel m in the *_tmp fields without touching the current channel. The switch only
     * happens when abrirCanal or abrirCanalXtream commits it. abrir stays false until a reply or
     * detener sets it back, which blocks further key and row selections.
     */
    private void play(M3U_Entry m,boolean tmp) {
            abrir = false;
            codigo_respuesta_tmp = 1;
            codigo_respuesta_count_tmp = 0;
            reintentos_count_tmp = 0;
            numero_segmento_tmp = -1;
            canal_selected_tmp = m.getUrl();
            canal_catego_tmp = m.getGroupTitle();
            canal_id_tmp = m.getTvgId();
            canal_lista_tmp.clear();
            // Snapshots the list the channel was picked from, so that list stays with the staged
            // channel.
            canal_lista_tmp.addAll(buscar);
            canal_nombre_tmp = m.get_tvgName();
            tv_titulo.setText(canal_nombre_tmp);
            // The favorite button shows to add a channel that is not yet a favorite, or to remove
            // one while browsing FAVORITOS.
            if(m.isFavorito()){
                if(catego_selected.equals("FAVORITOS")){
                    bt_fav.setVisibility(View.VISIBLE);
                }else{
                    bt_fav.setVisibility(View.GONE);
                }
            }else{
                bt_fav.setVisibility(View.VISIBLE);
            }
            // Delays the open by one second and replaces any earlier pending open. The Runnable
            // reads canal_selected_tmp when it runs, so it opens the latest staged URL.
            tiempos.removeCallbacks(t_abrir_canal);
            t_abrir_canal = new Runnable() {
                @Override
                public void run() {
                    cerrarXtream("" + canal_selected_tmp, tmp);
                }
            };
            tiempos.postDelayed(t_abrir_canal, 1000);
    }

    /**
     * Called with true only to drop pending work while keeping the current channel; with false it
     * also clears the current channel and restores the browsing panels.
     */
    private void detener(boolean tmp) {
        try {
            abrir = true;
            // Clearing continuar makes any open already scheduled stop at the check in
            // abrirCanalXtream.
            continuar = false;
            tiempos.removeCallbacks(t_reintentar);
            tiempos.removeCallbacks(t_vista);
            tiempos.removeCallbacks(t_recarga);
            carga = false;
            action = false;
            listo = 0;
            if (!tmp) {
                salirCompleta();
                canal_selected = "";
                canal_catego = "";
                canal_id = "";
                tv_titulo.setText("");
                canal_lista.clear();
                iv_gif.setVisibility(View.INVISIBLE);
                iv_repro.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){}
    }

    /**
     * Refuses only when neither a category nor a channel is selected, which is the plain category
     * view with nothing playing.
     */
    private void entrarCompleta() {
        if (catego_selected.isEmpty() && canal_selected.isEmpty()) {
            Toast.makeText(this, "Seleccione un canal para abrirlo", Toast.LENGTH_SHORT).show();
            return;
        }
        ll_buscar.setVisibility(View.GONE);
        ll_info.setVisibility(View.GONE);
        bt_buscar.setVisibility(View.GONE);
        rv_lista.setVisibility(View.GONE);
        iv_logo.setVisibility(View.GONE);
    }

    /**
     * Shows the list and panels again; bt_fav is left as it is.
     */
    private void salirCompleta() {
        rv_lista.setVisibility(View.VISIBLE);
        ll_buscar.setVisibility(View.VISIBLE);
        ll_info.setVisibility(View.VISIBLE);
        bt_buscar.setVisibility(View.VISIBLE);
        iv_logo.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen resumes it shows the top-level category list.
        catego_selected = "";
        cargarLista(1,false);
    }

    /**
     * The activity finishes on pause, stop and destroy alike, and stops playback each time.
     * Leaving the screen always ends it; the permission dialog only pauses it, and it stays for
     * the answer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (pidiendoPermiso) return;
        detener(false);
        tiempos.removeCallbacks(t_online);
        finish();
    }

    /**
     * Stops the same way as onPause but without the permission check.
     */
    @Override
    protected void onStop() {
        super.onStop();
        detener(false);
        tiempos.removeCallbacks(t_online);
        finish();
    }

    /**
     * Also cancels the date refresh, which onPause and onStop leave scheduled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        detener(false);
        tiempos.removeCallbacks(t_online);
        tiempos.removeCallbacks(t_cambio_fecha);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves full screen, then leaves a channel or search list, and at category
        // level stops playback and closes the screen.
        if (rv_lista.getVisibility() == View.GONE) {
            salirCompleta();
            rv_lista.requestFocus();
        } else {
            if (catego_selected.isEmpty()) {
                detener(false);
                finish();
            } else {
                if (catego_selected.equals("Busqueda")) {
                    et_buscar.setText("");
                }
                bt_fav.setVisibility(View.GONE);
                catego_selected = "";
                cargarLista(1,false);
            }
        }
    }

    /**
     * Marks loading as in progress and shows the link. It is the single point every open path ends
     * in, and loading is over once the link is handed on, so another channel may be chosen.
     */
    private void reproducir(String link,boolean tmp) {
        iv_repro.setVisibility(View.INVISIBLE);
        iv_gif.setVisibility(View.VISIBLE);
        CargandoCanal = true;
        // Shows the link in a short toast while the loading GIF is visible.
        Toast.makeText(this, ""+link, Toast.LENGTH_SHORT).show();
        CargandoCanal = false;
    }

    private int restartX = 5;

    private void restartXtream() {
        if (restartX <= 0) {
            Toast.makeText(this, "Hubo un problema. Intentalo mas tarde.", Toast.LENGTH_SHORT).show();
            detener(true);
            return;
        }
        restartX--;
        iv_repro.setVisibility(View.VISIBLE);
        iv_gif.setVisibility(View.VISIBLE);
        tiempos.removeCallbacks(t_reintentar);
        t_reintentar = new Runnable() {
            @Override
            public void run() {
                reproducir(canal_selected, true);
            }
        };
        tiempos.postDelayed(t_reintentar, 1000);
    }

    private void reintentar(int t) {
        //*******Volver a intentar cerrar xtream*********//
        action = false;
        t_reintentar = new Runnable() {
            @Override
            public void run() {
                if (codigo_respuesta == 0) {
                    codigo_respuesta = 1;
                    codigo_respuesta_count++;
                } else {
                    reintentos_count++;
                }
                continuar = false;
                tiempos.removeCallbacks(t_reintentar);
                Toast.makeText(MuroCanales.this, "Conectando espere.", Toast.LENGTH_SHORT).show();
                //*******Esperar 1 segundo antes de volver a abrir el canal**
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cerrarXtream(canal_selected, false);
                    }
                }, 1000);
            }
        };
        tiempos.postDelayed(t_reintentar, t);
    }

    private void vistaActiva() {
        t_vista = new Runnable() {
            @Override
            public void run() {
                tiempos.removeCallbacks(t_vista);
                vistasVer();
                vistaActiva();
            }
        };
        tiempos.postDelayed(t_vista, 3000);
    }

    /**
     * Builds the wlan0 MAC as colon-separated lowercase hex; any error or a missing interface
     * returns an empty string.
     */
    public static String getMacAddress() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0, in any letter case, is read; all others are
                // skipped.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = nif.getHardwareAddress();
                // An interface without a readable hardware address yields an empty string instead
                // of falling through to other interfaces.
                if (macBytes == null) {
                    return "";
                }
                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Masking with 0xFF turns signed bytes into 0..255, so the sign-extended ffffff
                    // form never appears. Each byte keeps two digits, so 0x05 becomes "05" and
                    // 0x0A becomes "0a".
                    res1.append(String.format("%02x", b & 0xFF) + ":");
                }
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                // Groups that parse as decimal, such as "05", are written back with two digits.
                // Groups holding a hex letter, such as "0a" or "1f", throw and are kept unchanged
                // by the catch. For example, bytes 05 0A 1F 00 give "05:0a:1f:00".
                String datos[] = res1.toString().split(":");
                String resultado = "";
                for(int i = 0;i<datos.length;i++){
                    try {
                        int v = Integer.parseInt(datos[i]);
                        if (v < 10)
                            resultado += "0" + v + ":";
                        else
                            resultado += v + ":";
                    }catch (Exception e){
                        resultado += datos[i] + ":";
                    }
                }
                // Removes the trailing colon left by the loop.
                resultado = resultado.substring(0,resultado.length()-1);
                return resultado;
            }
        } catch (Exception ex) {
            Log.e("Error", ex.getMessage());
        }
        return "";
    }
}
