/*
 * Plays live TV channels from a server's player_api.php endpoint, using the login stored in
 * SharedPreferences. Start-up runs onCreate, iniciar, verificarIP, ObtenerCanales and then
 * ObtenerCategorias; only after channels arrive are categories fetched and the list built by
 * cargarLista. A list click, a digit entry or an up/down press in fullscreen goes through
 * solicitarCanal, which after a short delay releases the old player, builds a new paused ExoPlayer
 * and, one second later, attaches a state listener and starts playback. Every timed step is a
 * Runnable kept in a field and posted on the shared Handler tiempos, so rescheduling a step first
 * removes its previous copy. The flag abrir blocks new channel requests while one is opening.
 */
package com.briravan.elvis.TVsic;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.tomerrosenfeld.customanalogclockview.CustomAnalogClock;
import com.briravan.elvis.TVsic.SimpleM3UParser.M3U_Entry;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PruebaVlc extends AppCompatActivity {

    //VARIABLES
    private RecyclerView rv_lista;
    private TextView tv_canal_fullscreen, tv_numero, tv_canales,tv_reloj, tv_fecha, tv_titulo;
    private SeekBar sb_volumen;
    private EditText et_buscar;
    private Button bt_buscar, bt_completa, bt_fav;
    private ImageView iv_logo, iv_repro,iv_fondo, iv_radio, iv_flechas;
    private ExoPlayer exoPlayer;
    private LinearLayout ll_reloj, ll_buscar, ll_info;
    private AudioManager audioManager;

    //COSAS API
    private AsyncHttpClient cliente_online;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not compare it
     * and only re-checks both storage permissions.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;//DA PERMISOS DE GUARDADO
    /**
     * Stream and API URLs are built by appending paths straight onto host_local, so it has to end
     * with a slash for the URLs to be valid.
     */
    private String user, pass, DIR_MAC, host_local = Variables.xtreamip;
    private int INSTALACION_PRUEBA, id_user,id_images;//id_images SON LOS ARCHIVOS CACHADOS
    private StyledPlayerView exoPlayerView;

    //VARIABLES
    private ProgressBar loading;
    /**
     * Last playback state acted on by the player listener; -1 means none yet, so the first
     * reported state is always handled.
     */
    private int EstadoRepro = -1;
    private int EstadoRepro_temp = -1;
    private String catego_selected = "", canal_selected = "", canal_catego = "", canal_id = "", canal_nombre = "";
    /**
     * Channel entries keep the server's category_id in groupTitle and the stream_id in tvgId,
     * which is what category filtering and digit entry compare against.
     */
    private List<M3U_Entry> canales = new ArrayList<>();//TODOS LOS CANALES
    private ArrayList<M3U_Entry> categorias = new ArrayList<>();//TODAS LAS CATEGORIAS
    private ArrayList<M3U_Entry> buscar = new ArrayList<>();//LOS CANALES A MOSTRAR
    private ArrayList<M3U_Entry> canal_lista = new ArrayList<>();
    /**
     * Each field holds the latest posted copy of its task, so removeCallbacks can cancel it before
     * a replacement is posted; t_numero is shared by digit entry, the arrows hint and the
     * fullscreen channel name, so starting one cancels the others.
     */
    private Runnable t_error,t_vista, t_volumen, t_atras,t_seleccionado,t_iniciarRepro, t_online,t_verOnline, t_numero,t_numeroCanal,t_reintentar, t_fecha;
    private Player.Listener listener_normal;

    private ArrayList<M3U_Entry> canales_online = new ArrayList<>();
    /**
     * abrir is false from the moment a channel is requested until its player is attached or
     * reaches READY; list clicks, digits and up/down are refused meanwhile.
     */
    private boolean carga = false, action = true, continuar = false, abrir = true;
    private int listo = 0, intentos = 0, r = 0;

    private int codigo_respuesta = 1, codigo_respuesta_count = 0, reintentos_count = 0, numero_segmento = -1;
    private int codigo_respuesta_tmp = 1, codigo_respuesta_count_tmp = 0, reintentos_count_tmp = 0, numero_segmento_tmp = -1;
    private String canal_catego_tmp = "", canal_id_tmp = "", canal_nombre_tmp = "";
    private boolean cargando_tmp = false;
    private ArrayList<M3U_Entry> canal_lista_tmp = new ArrayList<>();

    private AsyncHttpClient client_solicitar;
    private Adaptador adaptador;
    /**
     * Single main-thread Handler for every delayed task of the screen, so onDestroy can cancel
     * them by field.
     */
    private Handler tiempos = new Handler();
    Point size = new Point();
    /**
     * posSelected is the list row to focus when leaving fullscreen; Volumen is the app's own copy
     * of the music stream level, used to restore after mute.
     */
    private int posSelected = 0, tipoSelected = -1, Volumen = 0;
    /**
     * Channel currently shown or being opened; up/down navigation and automatic retries both start
     * from it.
     */
    private M3U_Entry CANAL_ACTIVO = null;

    private int intentos_stream_starting = 0;

    /**
     * cerrarApp is cleared before handing over to Login or Actualizar so onPause and onStop do not
     * kill the process; pidiendoPermiso keeps onPause from closing the screen while the permission
     * dialog is up.
     */
    private boolean cerrarApp = true, pidiendoPermiso = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features have to be requested before the content view is set, which is why these
        // two calls come before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prueba_vlc);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        String fabricante = Build.MANUFACTURER;
        ll_reloj = findViewById(R.id.ll_reloj);
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(size);
        // The clock is a square a fifth of the screen width, e.g. a 1920 px wide display gives 384
        // px.
        int valor = (size.x / 5);
        ll_reloj.getLayoutParams().height = valor;
        ll_reloj.getLayoutParams().width = valor;

        CustomAnalogClock analogClock = findViewById(R.id.analog_clock);
        analogClock.setAutoUpdate(true);

        // On the two manufacturers matched by name the clock images are scaled by width/600,
        // elsewhere by width/1000; with 384 px that is 0.64 versus 0.384.
        if (fabricante.contains("rockchip") || fabricante.contains("Google")) {
            analogClock.setScale(valor / 600f);
        } else {
            analogClock.setScale(valor / 1000f);
        }
        analogClock.init(this,  R.drawable.cara_reloj, R.drawable.hora_reloj, R.drawable.minutos_reloj, 0, false, false);
        rv_lista = findViewById(R.id.rv_lista);
        et_buscar = findViewById(R.id.et_buscar);
        tv_titulo = findViewById(R.id.tv_titulo);
        tv_canal_fullscreen = findViewById(R.id.tv_canal_fullscreen);
        tv_numero = findViewById(R.id.tv_numero);
        tv_canales = findViewById(R.id.tv_canales);
        tv_reloj = findViewById(R.id.tv_reloj);
        tv_fecha = findViewById(R.id.tv_fecha);
        ll_buscar = findViewById(R.id.ll_buscar);
        ll_info = findViewById(R.id.ll_info);
        bt_buscar = findViewById(R.id.bt_buscar);
        bt_completa = findViewById(R.id.bt_completa);
        bt_fav = findViewById(R.id.bt_fav);
        iv_logo = findViewById(R.id.iv_logo);
        iv_repro = findViewById(R.id.iv_repro);
        iv_radio = findViewById(R.id.iv_radio);
        iv_fondo = findViewById(R.id.iv_fondo);
        iv_flechas = findViewById(R.id.iv_flechas);
        sb_volumen = findViewById(R.id.sb_volumen);


        SharedPreferences preferences = getSharedPreferences("login", Context.MODE_PRIVATE);
        id_user = preferences.getInt("id_user", 0);
        id_images = preferences.getInt("id_images", 1);
        user = preferences.getString("USER", "");
        pass = preferences.getString("PASS", "");
        DIR_MAC = preferences.getString("MAC", "");
        INSTALACION_PRUEBA = preferences.getInt("primerInicio", 1);
        // On first launch the flag is stored as 0 and the update screen opens instead; cerrarApp
        // is cleared first so the pause caused by finish() does not kill the process.
        if (INSTALACION_PRUEBA == 1) {
            SharedPreferences.Editor Obj_editor = preferences.edit();
            Obj_editor.putInt("primerInicio", 0);
            Obj_editor.apply();
            cerrarApp = false;
            Intent i = new Intent(this, Actualizar.class);
            startActivity(i);
            finish();
        }

        tv_titulo.setText("");
        tv_canal_fullscreen.setVisibility(View.GONE);
        iv_flechas.setVisibility(View.GONE);
        // Search uses the fixed category name "Busqueda"; cargarLista sees the non-empty search
        // text and builds a channel list whatever tipo is passed.
        bt_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                catego_selected = "Busqueda";
                cargarLista(2, false);
            }
        });
        bt_completa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                entrarCompleta();
            }
        });

        // Toggles the selected channel's favourite state in the local SQLite table: inside the
        // FAVORITOS category the button removes the row by URL, elsewhere it inserts one. The list
        // is rebuilt so the favourite flags are read again.
        bt_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bt_fav.setVisibility(View.GONE);
                bt_completa.requestFocus();

                //GUARDANDO EN BASE DE DATOS LOCAL
                adminBasesDatosSQLite admin = new adminBasesDatosSQLite(PruebaVlc.this, "local", null, 1);
                SQLiteDatabase BaseDeDatos = admin.getWritableDatabase();

                if (catego_selected.equals("FAVORITOS")) {
                    BaseDeDatos.delete("favoritos","url=?", new String[]{canal_selected});
                    BaseDeDatos.close();
                    cargarLista(2, false);
                } else {
                    ContentValues fa = new ContentValues();
                    fa.put("url", canal_selected);
                    BaseDeDatos.insert("favoritos", null, fa);
                    BaseDeDatos.close();
                    cargarLista(2, false);
                }
            }
        });

        // Only the keyboard's search action triggers a search; returning false for other actions
        // leaves them to default handling.
        et_buscar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    catego_selected = "Busqueda";
                    cargarLista(2, false);
                    return true;
                }
                return false;
            }
        });

        // Tapping the logo asks for confirmation before clearing the stored credentials and
        // opening the login screen.
        iv_logo.setOnClickListener(view -> new AlertDialog.Builder(PruebaVlc.this)
                    .setIcon(R.drawable.logo)
                    .setTitle("¿Realmente desea cerrar sesión?")
                    .setCancelable(true)
                    .setNegativeButton("NO", null)
                    .setPositiveButton("SI", (dialog, which) -> cerrarSesion())
                    .show());

        loading = findViewById(R.id.loading);
        loading.setVisibility(View.GONE);

        exoPlayerView = findViewById(R.id.exovideo);
        // FILL stretches the video to the whole view, ignoring its aspect ratio.
        exoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        exoPlayerView.setVisibility(View.VISIBLE);

        //CONTROLAR EL VOLUMEN
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Seek bar range and position are taken from the music stream so key presses and the bar
        // stay in step.
        Volumen = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        sb_volumen.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        sb_volumen.setProgress(Volumen);
        iniciar();
    }

    /**
     * Empties the stored user and password and goes to Login; cerrarApp is cleared first so the
     * pause from finish() does not kill the process.
     */
    private void cerrarSesion() {
        cerrarApp = false;
        SharedPreferences preferencias = getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor Obj_editor = preferencias.edit();
        Obj_editor.putString("USER", "");
        Obj_editor.putString("PASS", "");
        Obj_editor.apply();
        Intent i = new Intent(this, Login.class);
        startActivity(i);
        finish();
    }

    /**
     * Without both storage permissions nothing is loaded; the request is sent after 3 seconds and
     * onRequestPermissionsResult calls this method again once they are granted.
     */
    private void iniciar() {
        if (checkPermission()) {
            verificarIP();
            Calendar calendar = Calendar.getInstance();
            // Calendar months start at 0, so 1 is added; month index 0 is shown as 1.
            tv_fecha.setText(calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + (calendar.get(Calendar.YEAR)));
            cargarFecha();
            catego_selected = "";

            cargarLista(1, false);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestPermission();
                }
            }, 3000);
        }
    }

    /**
     * Clears pidiendoPermiso first so onPause behaves normally again; if the user refused, the
     * screen stays empty until it is reopened.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        pidiendoPermiso = false;
        if (checkPermission()) iniciar();
    }

    /**
     * True only when both read and write external storage are granted.
     */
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

    /**
     * Refreshes the date text every 10 seconds by rescheduling itself from inside the task;
     * onDestroy removes it.
     */
    private void cargarFecha() {
        tiempos.removeCallbacks(t_fecha);
        t_fecha = new Runnable() {
            @Override
            public void run() {
                Calendar calendar = Calendar.getInstance();
                tv_fecha.setText(calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + (calendar.get(Calendar.YEAR)));
                cargarFecha();
            }
        };
        tiempos.postDelayed(t_fecha, 10000);
    }

    /**
     * Up/down change channel; then any key whose display label parses as a digit is appended to
     * the on-screen number. Keys with other labels throw in parseInt and are ignored by the catch.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // indexOf gives -1 when the active channel is not in the shown list, and cambiarCanal then
        // does nothing.
        int pos_canal = buscar.indexOf(CANAL_ACTIVO);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                cambiarCanal(pos_canal, 1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cambiarCanal(pos_canal, 2);
                break;
        }

        try {
            int numero = Integer.parseInt(String.valueOf(event.getDisplayLabel()));
            // Digits are refused while a channel is still opening, so a half-typed number is not
            // started on top of it.
            if (!abrir) {
                Toast.makeText(PruebaVlc.this, "Espere a que se abra el canal anterior.", Toast.LENGTH_SHORT).show();
                return super.onKeyUp(keyCode, event);
            }
            tv_numero.setVisibility(View.VISIBLE);
            tv_numero.setText(tv_numero.getText() + "" + numero);
            // Each digit restarts the 3 second wait, so pressing 1 then 2 within 3 seconds looks
            // up channel "12"; the number is matched against each channel's stream id.
            tiempos.removeCallbacks(t_numero);
                t_numero = new Runnable() {
                    @Override
                    public void run() {
                        tv_numero.setVisibility(View.GONE);

                        // Only the first channel with a matching id is requested, and the typed
                        // number is cleared whether or not one matched.
                        for (M3U_Entry m : canales) {
                            if (m.getTvgId().equals(tv_numero.getText())) {
                                intentos_stream_starting = 0;
                                solicitarCanal(m, true);
                                break;
                            }
                        }

                        tv_numero.setText("");
                    }
                };
            tiempos.postDelayed(t_numero, 3000);
        } catch (Exception ignored) {
            //No actions
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Up/down only act in fullscreen, when the list is hidden and a category is open, and not
     * while a channel is opening.
     */
    private void cambiarCanal(final int pos, int tipo) {
       if (pos == -1) return;

        if (rv_lista.getVisibility() == View.VISIBLE || catego_selected.isEmpty()) {
            return;
        }
        if (!abrir) {
            Toast.makeText(PruebaVlc.this, "Espere a que se abra el canal anterior.", Toast.LENGTH_SHORT).show();
            return;
        }


        int _pos;
        if (tipo == 1) {//ARRIBA
            // Index 0 of a channel list is the RETROCEDER row, so going up stops at index 1; in
            // [RETROCEDER, A, B, C] pressing up on A (1) does nothing.
            if (pos - 1 <= 0) return;

            intentos_stream_starting = 0;
            _pos = pos - 1;
        } else {//ABAJO
            // Going down stops at the last row; in a 4-row list pressing down on index 3 returns
            // since 4 >= 4.
            if (pos + 1 >= buscar.size()) return;

            intentos_stream_starting = 0;
            _pos = pos + 1;
        }

        // The channel is only shown here; mostrarNombreCanal starts it after a pause.
        mostrarNombreCanal(buscar.get(_pos));
    }

    /**
     * Shows the arrows hint for 5 seconds; it shares t_numero, so a channel change or digit entry
     * replaces this hide task.
     */
    private void mostrarFlechas() {
        iv_flechas.setVisibility(View.VISIBLE);
        tiempos.removeCallbacks(t_numero);
        t_numero = new Runnable() {
            @Override
            public void run() {
                iv_flechas.setVisibility(View.GONE);
            }
        };
        tiempos.postDelayed(t_numero, 5000);
    }

    /**
     * CANAL_ACTIVO is set at once so quick repeated up/down presses move on from this channel;
     * each press restarts the 2 second wait, so only the last one shown is actually requested.
     */
    private void mostrarNombreCanal(final M3U_Entry m) {
        CANAL_ACTIVO = m;
        tv_canal_fullscreen.setText(m.getTvgId() + ". " + m.get_tvgName());
        tv_canal_fullscreen.setVisibility(View.VISIBLE);
        tiempos.removeCallbacks(t_numero);
        t_numero = new Runnable() {
            @Override
            public void run() {
                tv_canal_fullscreen.setVisibility(View.GONE);
                iv_flechas.setVisibility(View.GONE);
                detener();
                solicitarCanal(m, false);
            }
        };
        tiempos.postDelayed(t_numero, 2000);
    }

    /**
     * The three volume keys are consumed here, returning true for both press and release so the
     * system does not change the volume itself; they act only on ACTION_DOWN.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    // Volume is kept between 0 and the stream maximum; at a limit the bar is still
                    // shown but nothing changes.
                    if (Volumen < max) {
                        Volumen++;
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Volumen, 0);
                        sb_volumen.setProgress(Volumen);
                    }
                    controlarVolumen();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                if (action == KeyEvent.ACTION_DOWN) {
                    int volumen = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Mute toggles between 0 and Volumen without changing Volumen, so with Volumen
                    // 7 one press sets 0 and the next restores 7.
                    if (volumen == 0) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Volumen, 0);
                        sb_volumen.setProgress(Volumen);
                    } else {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                        sb_volumen.setProgress(0);
                    }
                    controlarVolumen();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    if (Volumen > 0) {
                        Volumen--;
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Volumen, 0);
                        sb_volumen.setProgress(Volumen);
                    }
                    controlarVolumen();
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Each volume press shows the bar if hidden and restarts a 3 second timer that slides it out.
     */
    private void controlarVolumen() {
        // The bar is slid in only when it is hidden, so held or repeated presses do not restart
        // the animation.
        if (sb_volumen.getVisibility() == View.INVISIBLE) {
            mostrarBarraVolumen();
        }
        tiempos.removeCallbacks(t_volumen);
            t_volumen = new Runnable() {
                @Override
                public void run() {
                    ocultarBarraVolumen();
                }
            };
        tiempos.postDelayed(t_volumen, 3000);
    }

    private void mostrarBarraVolumen() {
        sb_volumen.bringToFront();
        sb_volumen.clearAnimation();
        Animation animacion = AnimationUtils.loadAnimation(this, R.anim.traslacion_inicio);
        // fillAfter keeps the bar at the end position of the slide instead of jumping back when
        // the animation ends.
        animacion.setFillAfter(true);
        animacion.setDuration(300);
        sb_volumen.startAnimation(animacion);
        sb_volumen.setVisibility(View.VISIBLE);
    }

    private void ocultarBarraVolumen() {
        sb_volumen.clearAnimation();
        Animation animacion = AnimationUtils.loadAnimation(this, R.anim.traslacion_final);
        animacion.setFillAfter(true);
        animacion.setDuration(1000);
        sb_volumen.startAnimation(animacion);
        sb_volumen.setVisibility(View.INVISIBLE);
    }

    /**
     * The keyboard is hidden through the focused view's window token; with no focused view there
     * is nothing to hide.
     */
    private void ocultarTeclado() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Any version string other than the fixed one sends the user to the update screen and closes
     * this one without killing the process.
     */
    private void verificarVersion() {
        if (!Variables.version.equals("1.0.1")) {
            cerrarApp = false;
            Intent i = new Intent(this, Actualizar.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Both background images are loaded without memory or disk caching, so each start fetches them
     * again; on failure the launcher icon is shown.
     */
    private void verificarIP() {
        Picasso.get()
                .load(Variables.imagenFondo)
                .error(R.mipmap.ic_launcher)
                .fit().centerInside()
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .into(iv_fondo);


        Picasso.get()
                .load(Variables.imagenRepro)
                .error(R.mipmap.ic_launcher)
                .fit().centerInside()
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .into(iv_repro);

        // Channels are requested first; categories follow only from the channel request's success
        // handler.
        ObtenerCanales();
    }

    private void ObtenerCategorias() {
        categorias.clear();

        AsyncHttpClient client = new AsyncHttpClient();
        // User and password are encoded for the query string, so characters like "&" or spaces in
        // them stay part of their values.
        String url = host_local + "player_api.php?username=" + Uri.encode(user) + "&password=" + Uri.encode(pass) + "&action=get_live_categories";

        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    M3U_Entry todos = new M3U_Entry();
                    todos.setTvgId("TODOS LOS CANALES");
                    todos.setGroupTitle("TODOS LOS CANALES");
                    todos.setUrl("TODOS LOS CANALES");
                    categorias.add(todos);

                    M3U_Entry fav = new M3U_Entry();
                    fav.setTvgId("FAVORITOS");
                    fav.setGroupTitle("FAVORITOS");
                    fav.setUrl("FAVORITOS");
                    categorias.add(fav);

                    try {
                        JSONArray jsonArray = new JSONArray(new String(responseBody));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            M3U_Entry m = new M3U_Entry();
                            // Server categories keep category_id as tvgId and the name in
                            // groupTitle, while channels hold category_id in groupTitle; clicking
                            // a category puts its tvgId in catego_selected, which is then compared
                            // to each channel's groupTitle.
                            m.setTvgId(jsonArray.getJSONObject(i).getString("category_id"));
                            m.setGroupTitle(jsonArray.getJSONObject(i).getString("category_name"));
                            m.setUrl("");
                            categorias.add(m);
                        }

                        // The channel count is final here because this request is only started
                        // after the channel list has been filled.
                        tv_canales.setText(canales.size() + " Canales");
                        cargarLista(1, false);


                    } catch (JSONException e) {
                        // A malformed response leaves categorias with only the two built-in
                        // entries and the list is not rebuilt.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(PruebaVlc.this, "Conexion Fallida", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Non-200 successes and parse errors leave the channel list empty without any message; only
     * transport failures show a toast.
     */
    private void ObtenerCanales() {
        verificarVersion();
        canales.clear();

        AsyncHttpClient client = new AsyncHttpClient();
        String url = host_local + "player_api.php?username=" + Uri.encode(user) + "&password=" + Uri.encode(pass) + "&action=get_live_streams";

        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    try {
                        JSONArray jsonArray = new JSONArray(new String(responseBody));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            M3U_Entry m = new M3U_Entry();
                            m.setTvgId(jsonArray.getJSONObject(i).getString("stream_id"));
                            m.setTvgName(jsonArray.getJSONObject(i).getString("name"));
                            m.setTvgLogo(jsonArray.getJSONObject(i).getString("stream_icon"));
                            m.setGroupTitle(jsonArray.getJSONObject(i).getString("category_id"));
                            // Each stream URL is host, user, password and stream id joined by
                            // slashes.
                            m.setUrl(host_local + user + "/" + pass + "/" + m.getTvgId());
                            m.setSelected(false);
                            m.setSelectedCatego(false);
                            m.setOnline(true);
                            m.setDown(false);
                            canales.add(m);
                        }
                        ObtenerCategorias();


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(PruebaVlc.this, "Problema con Usuario", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the rows shown in rv_lista from categorias or canales. tipo 1 lists categories and 2
     * lists channels, but any search text forces a channel list. Favourite flags are re-read from
     * SQLite on every call, and a new adapter and layout manager replace the old ones each time.
     * tmp is not used.
     */
    private void cargarLista(final int tipo, final boolean tmp) {
        tiempos.removeCallbacks(t_seleccionado);
        tipoSelected = tipo;

        //CARGANDO FAVORITOS
        ArrayList<String> favoritos = new ArrayList<>();
        // Favourites are stored only as stream URLs, so a channel counts as favourite when its URL
        // equals a stored row.
        adminBasesDatosSQLite admin = new adminBasesDatosSQLite(PruebaVlc.this, "local", null, 1);
        SQLiteDatabase BaseDeDatos = admin.getWritableDatabase();
        String[] campos = new String[]{"url"};
        String where = null;
        //CONSULTA (CURSOR)
        Cursor m = BaseDeDatos.query("favoritos", campos, where, null, null, null, null);

        if (m.moveToFirst()) {
            do {
                favoritos.add(m.getString(0));
            }while (m.moveToNext());
        }
        m.close();
        BaseDeDatos.close();

        for (M3U_Entry n : canales) {
            n.setFavorito(false);
            for (String f : favoritos) {
                if (n.getUrl().equals(f)) {
                    n.setFavorito(true);
                    break;
                }
            }
        }

        // t is what the adapter receives as the row type; it differs from tipo only when a search
        // overrides it.
        int t = tipo;
        buscar.clear();
        if (et_buscar.getText().toString().isEmpty()) {
            if (tipo == 1) {//CARGAR CATEGORIAS
                buscar.addAll(categorias);
                for (M3U_Entry i : buscar) {
                    // Marks the category of the playing channel so the category list highlights
                    // it; canal_catego holds that channel's groupTitle, which is a category id.
                    if (i.getTvgId().equals(canal_catego)) {
                        i.setSelectedCatego(true);
                    }else{
                        i.setSelectedCatego(false);
                    }
                }

            } else {//CARGAR CANALES
                // Channel lists begin with a RETROCEDER row that goes back to categories;
                // cambiarCanal relies on it being at index 0.
                M3U_Entry i = new M3U_Entry();
                i.setTvgId("RETROCEDER");
                i.setTvgName("RETROCEDER");
                i.setGroupTitle("RETROCEDER");
                i.setUrl("RETROCEDER");
                i.setTvgLogo(Variables.imagenRetroceder);
                buscar.add(i);
                String cat_radio = "";
                for (M3U_Entry n : categorias) {
                    if(n.getGroupTitle().equals("CYBERNET RADIO")){
                        cat_radio = n.getTvgId();
                    }
                }
                for (M3U_Entry n : canales) {
                    // Normal categories match by id; the two built-in ids never equal a server
                    // category id, so their channels come from the two checks below instead.
                    if (n.getGroupTitle().equals(catego_selected)) {
                        buscar.add(n);
                    }

                    if (catego_selected.equals("FAVORITOS")) {
                        if (n.isFavorito()) {
                            buscar.add(n);
                        }
                    }

                    if (catego_selected.equals("TODOS LOS CANALES")) {
                        if (!n.getGroupTitle().equals(cat_radio)) {
                            buscar.add(n);
                        }
                    }
                }
            }

        } else {
            // A non-empty search ignores the category and keeps every channel whose name contains
            // the text, case-insensitively.
            t = 2;
            //CARGAR CANALES
            M3U_Entry i = new M3U_Entry();
            i.setTvgId("RETROCEDER");
            i.setTvgName("RETROCEDER");
            i.setGroupTitle("RETROCEDER");
            i.setUrl("RETROCEDER");
            i.setTvgLogo(Variables.imagenRetroceder);
            buscar.add(i);

            for (M3U_Entry n : canales) {
                if (n.get_tvgName().toUpperCase().contains(et_buscar.getText().toString().toUpperCase())) {
                    buscar.add(n);
                }
            }
        }

        // Empty lists get a placeholder row with URL VACIO, which the click handler ignores.
        if(buscar.size() == 0){
            M3U_Entry i  = new M3U_Entry();
            i.setTvgId("");
            i.setTvgName("No hay resultados");
            if(catego_selected.equals("FAVORITOS")){
                i.setTvgName("No tienes favoritos");
            }
            i.setGroupTitle("No hay resultados");
            i.setUrl("VACIO");
            buscar.add(i);
        }


        rv_lista.setLayoutManager(new GridLayoutManagerCustom(PruebaVlc.this, 1, RecyclerView.VERTICAL, false));
        adaptador = new Adaptador(buscar, t, id_images);
        // Click handling by row: RETROCEDER goes back, a row in the category list opens that
        // category, the channel already playing goes fullscreen, and any other channel is
        // requested.
        adaptador.setOnClickListener(view -> {
            final int p = rv_lista.getChildAdapterPosition(view);
            if(buscar.get(p).getUrl().equals("VACIO")) return;

            if (buscar.get(p).getUrl().equals("RETROCEDER")) {
                onBackPressed();
            } else if (catego_selected.isEmpty()) {
                catego_selected = buscar.get(p).getTvgId();
                cargarLista(2, false);
            } else if (canal_selected.equals(buscar.get(p).getUrl())) {
                if (buscar.get(p).isFavorito()) {
                    if (catego_selected.equals("FAVORITOS")) {
                        bt_fav.setVisibility(View.VISIBLE);
                    } else {
                        bt_fav.setVisibility(View.GONE);
                    }
                } else {
                    bt_fav.setVisibility(View.VISIBLE);
                }
                entrarCompleta();
            } else {
                if (!abrir) {
                    Toast.makeText(PruebaVlc.this, "Espere a que se abra el canal anterior.", Toast.LENGTH_SHORT).show();
                    return;
                }
                String cat_radio = "";
                for (M3U_Entry n : categorias) {
                    if (n.getGroupTitle().toUpperCase().contains("RADIO")){
                        cat_radio = n.getTvgId();
                    }
                }
                // Radio channels show their logo over the player; other channels, an empty logo or
                // a load exception hide it.
                if (buscar.get(p).getGroupTitle().equals(cat_radio)){
                    try{
                        if (!buscar.get(p).getTvgLogo().isEmpty()) {
                            // id_images is appended as a query value, so changing it in
                            // preferences gives a new URL that Picasso's cache has not seen.
                            Picasso.get()
                                    .load(buscar.get(p).getTvgLogo() + "?v=" + id_images)
                                    .error(R.drawable.logo)
                                    .fit().centerInside()
                                    .into(iv_radio);
                            iv_radio.setVisibility(View.VISIBLE);
                        } else {
                            iv_radio.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception ignored) {
                        iv_radio.setVisibility(View.INVISIBLE);
                    }
                }else{
                    iv_radio.setVisibility(View.INVISIBLE);
                }

                // posSelected is the row focused again when fullscreen is left.
                posSelected = p;
                intentos_stream_starting = 0;
                solicitarCanal(buscar.get(p), false);
            }
        });
        // Focus moves to the list and the keyboard is hidden so remote navigation continues in the
        // new rows.
        rv_lista.setAdapter(adaptador);
        rv_lista.requestFocus();
        ocultarTeclado();
        verificarSeleccionado();
    }

    /**
     * Every second, sets each channel's selected flag to whether its URL equals canal_selected and
     * refreshes only the rows whose flag changed, recording the new row in posSelected. It
     * reschedules itself until cargarLista or onDestroy removes it.
     */
    private void verificarSeleccionado() {
        tiempos.removeCallbacks(t_seleccionado);
        t_seleccionado = new Runnable() {
            @Override
            public void run() {

                for (M3U_Entry c : canales) {
                    boolean ok = false;
                    if (c.getUrl().equals(canal_selected)) ok = true;
                    if (c.isSelected() != ok) {
                        c.setSelected(ok);

                        int pos = 0;
                        for (M3U_Entry m : buscar) {
                            if (m.getUrl().equals(c.getUrl())) {
                                // Rows that are not channels, such as RETROCEDER, are never in
                                // canales, so they are never marked selected.
                                if (ok) posSelected = pos;
                                adaptador.notifyItemChanged(pos);
                                break;
                            }
                            pos++;
                        }
                    }
                }
                verificarSeleccionado();
            }
        };
        tiempos.postDelayed(t_seleccionado, 1000);
    }

    /**
     * Records the requested channel as current, copies the shown list into canal_lista and sets
     * the favourite button, then attaches playback after 1 second.
     */
    private void play(final M3U_Entry m) {
        abrir = false;
        intentos = 0;
        canal_selected = m.getUrl();
        canal_catego = m.getGroupTitle();
        canal_id = m.getTvgId();
        canal_lista.clear();
        canal_lista.addAll(buscar);
        canal_nombre = m.get_tvgName();
        tv_titulo.setText(canal_nombre);
        if (m.isFavorito()) {
            if (catego_selected.equals("FAVORITOS")) {
                bt_fav.setVisibility(View.VISIBLE);
            } else {
                bt_fav.setVisibility(View.GONE);
            }
        } else {
            bt_fav.setVisibility(View.VISIBLE);
        }
        // Posted on a separate Handler, not tiempos, so detener's removals do not cancel it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cerrarXtream(m);
            }
        }, 1000);
    }

    /**
     * Attaches a fresh listener to the player built by iniciarReproductor and switches it to play.
     * The state filter is reset so the new player's first state is always acted on. Reaching the
     * end of this method re-enables abrir even before the stream is ready.
     */
    private void cerrarXtream(final M3U_Entry m) {
        continuar = true;
        tiempos.removeCallbacks(t_error);
        // Reset so the new player's first state is never mistaken for a repeat of the previous
        // player's.
        EstadoRepro = -1;
        CANAL_ACTIVO = m;
        listener_normal = new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // The loading spinner is hidden on every READY report, even a repeated one
                    // that the check below skips.
                    if (state == Player.STATE_READY) {
                        loading.setVisibility(View.GONE);
                    }

                    //VERIFICANDO QUE SEA UNO DISTINTO AL ANTERIOR
                    if (EstadoRepro == state) {
                        return;
                    }
                    // Only a change of state reaches the switch, so repeated BUFFERING reports do
                    // not stack retries.
                    EstadoRepro = state;
                    switch (state) {
                        // Ready cancels any retry pending from an earlier buffering or error
                        // report.
                        case Player.STATE_READY: { //REPRODUCIENDO
                            abrir = true;
                            iv_repro.setVisibility(View.INVISIBLE);
                            loading.setVisibility(View.GONE);
                            Animation animacion = AnimationUtils.loadAnimation(PruebaVlc.this, R.anim.traslacion_derecha);
                            animacion.setFillAfter(true);
                            animacion.setDuration(1000);
                            tiempos.removeCallbacks(t_reintentar);
                            break;
                        }
                        // Buffering, end of stream and errors all schedule a full reconnect; if
                        // READY comes within the 5 second wait the reconnect is cancelled.
                        case Player.STATE_BUFFERING: //CARGANDO
                        case Player.STATE_ENDED: //ACTIVIDAD FINALIZADA
                            reintento();
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    reintento();
                }
            };

            // If detener released the player during the one second wait, nothing is attached or
            // started.
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(true);
                exoPlayer.addListener(listener_normal);
            }

            iv_repro.setVisibility(View.INVISIBLE);
            abrir = true;
    }

    /**
     * Cancels any running channel HTTP requests, shows the title at once and, after 500 ms,
     * releases the old player, records the channel and builds a new one. Requests made within 500
     * ms replace each other, so only the last starts. With numerico true, the list jumps to the
     * channel's category and fullscreen opens after 3 seconds.
     */
    private void solicitarCanal(final M3U_Entry m, final boolean numerico) {
        abrir = false;
        if (client_solicitar != null) {
            client_solicitar.cancelAllRequests(true);
        }

        canal_selected = m.getUrl();
        tv_titulo.setText(m.get_tvgName());

        if (numerico) {
            // groupTitle holds the channel's category id, so this opens the same category list a
            // click on that category would.
            catego_selected = m.getGroupTitle();
            cargarLista(2, false);
            tiempos.removeCallbacks(t_numeroCanal);
            t_numeroCanal = () -> entrarCompleta();
            tiempos.postDelayed(t_numeroCanal, 3000);
        }

        tiempos.removeCallbacks(t_iniciarRepro);
        t_iniciarRepro = () -> {
                    detener();
                    play(m);
                    iniciarReproductor(m, numerico);
                };
                tiempos.postDelayed(t_iniciarRepro, 500);
    }

    /**
     * The view is detached before release, and the field is set to null so later checks skip a
     * released player.
     */
    private void releasePlayer() {
        if (exoPlayer != null) {
            exoPlayerView.setPlayer(null);
            exoPlayer.stop();
            exoPlayer.clearMediaItems();
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    /**
     * Builds a paused ExoPlayer for the channel's URL and shows it in the view; cerrarXtream
     * starts it one second later, once its listener is attached, so the early state changes are
     * seen.
     */
    private void iniciarReproductor(final M3U_Entry m, final boolean numerico) {
        DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
        // Configura el LoadControl con búfer mínimo

        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(
                        8000, // Búfer mínimo
                        15000, // Búfer máximo
                        8000, // Retraso inicial para reproducción
                        8000  // Retraso al reanudar tras rebufferizar
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(Uri.parse(m.getUrl()))
                .setMimeType("application")
                .build();
        // Player creation happens right after detener in t_iniciarRepro, so a previous player has
        // already been released and only one exists at a time.
        EstadoRepro_temp = 0;
        exoPlayer = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .build();
        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.setPlayWhenReady(false);
        exoPlayer.prepare();
        exoPlayerView.setPlayer(exoPlayer);

    }

    /**
     * Waits 5 seconds, then stops playback and hands over to ejecutarReintento; a new call
     * restarts the wait instead of adding a second retry.
     */
    private void reintento() {
        Toast.makeText(PruebaVlc.this, "Reconectado, espere...", Toast.LENGTH_SHORT).show();

            tiempos.removeCallbacks(t_reintentar);
            t_reintentar = () -> {
                detener();
                ejecutarReintento();
            };
            tiempos.postDelayed(t_reintentar, 5000);

    }

    /**
     * Re-requests CANAL_ACTIVO one second after the stop; with solicitarCanal's 500 ms and play's
     * one second, a stalled stream is attached again about 7.5 seconds after the failing report.
     */
    private void ejecutarReintento() {
        tiempos.removeCallbacks(t_reintentar);
        t_reintentar = () -> {
            intentos_stream_starting = 0;
            solicitarCanal(CANAL_ACTIVO, false);
            Toast.makeText(PruebaVlc.this, "Reproduciendo...", Toast.LENGTH_SHORT).show();
        };
        tiempos.postDelayed(t_reintentar, 1000);
    }


    /**
     * Releases the player, cancels pending retries and clears the current channel fields and
     * title. Exceptions are swallowed so the lifecycle methods calling it still finish. abrir is
     * set true here, and play sets it false again on the next request.
     */
    private void detener() {
        try {
            abrir = true;
            continuar = false;
            tiempos.removeCallbacks(t_reintentar);
            tiempos.removeCallbacks(t_vista);
            releasePlayer();
            carga = false;
            action = false;
            listo = 0;
            canal_selected = "";
            canal_catego = "";
            canal_id = "";
            tv_titulo.setText("");
            canal_lista.clear();
        } catch (Exception ignored) {
            //No actions
        }
    }

    /**
     * Fullscreen needs either an open category or a playing channel; it hides the list and side
     * panels and shows the arrows hint.
     */
    private void entrarCompleta() {
        if (catego_selected.isEmpty() && canal_selected.isEmpty()) {
            Toast.makeText(PruebaVlc.this, "Seleccione un canal para abrirlo", Toast.LENGTH_SHORT).show();
            return;
        }

        ll_buscar.setVisibility(View.GONE);
        ll_info.setVisibility(View.GONE);
        bt_buscar.setVisibility(View.GONE);
        rv_lista.setVisibility(View.GONE);
        iv_logo.setVisibility(View.GONE);

        mostrarFlechas();
    }

    /**
     * Reverse of entrarCompleta: list, search bar, info panel, search button and logo are shown
     * again.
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
    }

    @Override
    protected void onPause() {
        // Leaving the screen in any way releases the player and finishes; unless logging out or
        // handing over to Actualizar, the whole process is killed as well. The permission dialog
        // only pauses the screen, which stays for its answer.
        super.onPause();
        if (pidiendoPermiso) return;
        detener();
        tiempos.removeCallbacks(t_online);
        finish();
        if (cerrarApp) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Also releases the player and finishes; the process is killed unless cerrarApp was cleared
     * for a screen change.
     */
    @Override
    protected void onStop() {
        super.onStop();
        detener();
        tiempos.removeCallbacks(t_online);
        finish();
        if (cerrarApp) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Cancels the repeating date and selection tasks, which otherwise keep rescheduling themselves
     * on tiempos.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        detener();
        tiempos.removeCallbacks(t_online);
        tiempos.removeCallbacks(t_fecha);
        tiempos.removeCallbacks(t_seleccionado);
        finish();
    }

    /**
     * Back works in three steps: fullscreen returns to the list, a channel list returns to
     * categories, and the category list stops playback and closes.
     */
    @Override
    public void onBackPressed() {
        if (rv_lista.getVisibility() == View.GONE) {
            salirCompleta();

            try {
                rv_lista.smoothScrollToPosition(posSelected);
                // The row's view exists only once the RecyclerView has bound it after scrolling;
                // if not, focus is tried again after a second, and any exception falls back to
                // focusing the list.
                if(buscar.get(posSelected).getView() != null) {
                    buscar.get(posSelected).getView().requestFocus();
                }else{
                    tiempos.removeCallbacks(t_atras);
                    t_atras = new Runnable() {
                        @Override
                        public void run() {
                            buscar.get(posSelected).getView().requestFocus();
                        }
                    };
                    tiempos.postDelayed(t_atras, 1000);
                }

            }catch (Exception e){
                rv_lista.requestFocus();
            }
        } else {
            // A channel list is open; a search is ended by clearing its text, otherwise
            // cargarLista would still list search results.
            if (!catego_selected.isEmpty()) {
                if(catego_selected.equals("Busqueda")){
                    et_buscar.setText("");
                }
                bt_fav.setVisibility(View.GONE);
                cargarLista(1, false);

                // Finds the row of the category just left so leaving fullscreen later focuses it;
                // catego_selected is cleared only after this search because the search needs it.
                int pos = 0;
                for (M3U_Entry c : buscar) {
                    if (c.getTvgId().equals(catego_selected)) {
                        posSelected = pos;
                        break;
                    }
                    pos++;
                }
                catego_selected = "";
            } else {
                // Back on the category list leaves the screen; the resulting onPause kills the
                // process unless cerrarApp is false.
                detener();
                finish();
            }
        }
    }
}
