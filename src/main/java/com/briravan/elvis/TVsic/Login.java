/*
 * Entry screen that loads remote configuration, checks whether access is allowed, and then hands
 * off to the player screen. onCreate fills the form from saved credentials and calls openFire.
 * openFire first copies the cached config from the "login" preferences into Variables, then reads
 * the TVsic node of the Firebase database once. When that node exists, its values replace the
 * cached ones, are saved, and iniciar runs; a cancelled read runs iniciar on the cached values.
 * iniciar sends an inactive account to NoAutorizado, keeps the form open while a field is empty,
 * and otherwise saves the credentials, shows the start image and opens PruebaVlc.
 */
package com.briravan.elvis.TVsic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

public class Login extends Activity {
    private ImageView iv_fondo;
    private LinearLayout ll_login;
    private EditText et_user,et_pass;
    private Button bt_entrar, bt_reintentar;
    private ProgressBar pb_barra;
    private TextView tv_mac;
    /**
     * Static so other screens can read them; both are set in onCreate, and rVariables points at
     * the TVsic child that holds the config.
     */
    public static DatabaseReference mDatabase;
    public static DatabaseReference rVariables;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and window features must be set before super.onCreate and setContentView,
        // because requestWindowFeature throws once content has been set.
        setTheme (R.style.AppTheme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);



        SharedPreferences preferences = getSharedPreferences("login", Context.MODE_PRIVATE);

        iv_fondo = findViewById(R.id.iv_fondo);
        pb_barra = findViewById(R.id.pb_barra);
        tv_mac = findViewById(R.id.tv_mac);
        bt_reintentar = findViewById(R.id.bt_reintentar);
        // Retry, the MAC label and the progress bar start hidden, so only the login form shows
        // until iniciar decides what comes next.
        bt_reintentar.setVisibility(View.GONE);
        tv_mac.setVisibility(View.GONE);
        pb_barra.setVisibility(View.GONE);

        ll_login = findViewById(R.id.ll_login);
        et_user = findViewById(R.id.et_user);
        et_pass = findViewById(R.id.et_pass);
        bt_entrar = findViewById(R.id.bt_entrar);

        // The empty defaults mean a first run shows blank fields, which iniciar rejects.
        et_user.setText(preferences.getString("USER", ""));
        et_pass.setText(preferences.getString("PASS", ""));

        bt_reintentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bt_reintentar.setVisibility(View.GONE);
                pb_barra.setVisibility(View.VISIBLE);

                // Retry skips every check and goes straight to the player.
                entrarCanales();
            }
        });
        bt_entrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iniciar();
            }
        });
        mDatabase = FirebaseDatabase.getInstance().getReference();
        rVariables = mDatabase.child("TVsic");
        openFire();
    }

    private void openFire() {
        SharedPreferences preferences = getSharedPreferences("login", Context.MODE_PRIVATE);
        // These cached values are what iniciar checks if the Firebase read is cancelled; on a
        // first run activo defaults to 0, which leads to NoAutorizado.
        Variables.activo = preferences.getInt("activo",0);
        Variables.apk = preferences.getString("apk","");
        Variables.imagenFondo = preferences.getString("imagenFondo","");
        Variables.imagenInicio = preferences.getString("imagenInicio","");
        Variables.imagenRepro = preferences.getString("imagenRepro","");
        Variables.imagenRetroceder = preferences.getString("imagenRetroceder","");
        Variables.version = preferences.getString("version","");
        Variables.xtreamip = preferences.getString("xtreamip","");

        // A single-value read: the listener fires once and is then removed, so later database
        // changes do not reach this screen.
        rVariables.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            Variables.activo = dataSnapshot.child("activo").getValue(Integer.class);
                            Variables.apk = dataSnapshot.child("apk").getValue(String.class);
                            Variables.imagenFondo = dataSnapshot.child("imagenFondo").getValue(String.class);
                            Variables.imagenInicio = dataSnapshot.child("imagenInicio").getValue(String.class);
                            Variables.imagenRepro = dataSnapshot.child("imagenRepro").getValue(String.class);
                            Variables.imagenRetroceder = dataSnapshot.child("imagenRetroceder").getValue(String.class);
                            Variables.version = dataSnapshot.child("version").getValue(String.class);
                            Variables.xtreamip = dataSnapshot.child("xtreamip").getValue(String.class);

                            // Saving before iniciar means the next launch starts from these values
                            // even if Firebase cannot be reached then.
                            guardarVariables();
                            iniciar();
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        iniciar();
                    }
                }
        );
    }
    private void guardarVariables() {
        SharedPreferences preferencias = getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor Obj_editor = preferencias.edit();
        Obj_editor.putInt("activo", Variables.activo);
        Obj_editor.putString("apk", Variables.apk);
        Obj_editor.putString("imagenFondo", Variables.imagenFondo);
        Obj_editor.putString("imagenInicio", Variables.imagenInicio);
        Obj_editor.putString("imagenRepro", Variables.imagenRepro);
        Obj_editor.putString("imagenRetroceder", Variables.imagenRetroceder);
        Obj_editor.putString("version", Variables.version);
        Obj_editor.putString("xtreamip", Variables.xtreamip);
        // apply writes in the background and returns at once; the rest of this run uses the values
        // already held in Variables.
        Obj_editor.apply();
    }
    private void iniciar() {
        // An activo of 0 blocks entry and any other value continues; finish removes Login, so Back
        // from NoAutorizado does not return here.
        if (Variables.activo == 0){
            Intent i = new Intent(this, NoAutorizado.class);
            startActivity(i);
            finish();
            return;
        }
        // An empty user or password stops here and shows the form again, without saving and
        // without leaving the screen.
        if (et_user.getText().toString().isEmpty() || et_pass.getText().toString().isEmpty()){
            et_user.requestFocus();
            Toast.makeText(this,"Escriba un usuario y una clave para acceder.", Toast.LENGTH_LONG).show();
            pb_barra.setVisibility(View.GONE);
            ll_login.setVisibility(View.VISIBLE);
            et_user.requestFocus();
            return;
        }
        SharedPreferences preferencias = getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor Obj_editor = preferencias.edit();
        Obj_editor.putString("USER", et_user.getText().toString());
        Obj_editor.putString("PASS", et_pass.getText().toString());
        Obj_editor.apply();

        ll_login.setVisibility(View.GONE);
        pb_barra.setVisibility(View.VISIBLE);

        // Both the success and error callbacks call entrarCanales, so the start image only changes
        // what is shown while loading, not whether the player opens; on error the launcher icon is
        // shown.
        Picasso.get().load(Variables.imagenInicio).error(R.mipmap.ic_launcher).fit().centerInside().into(iv_fondo, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                entrarCanales();
            }
            @Override
            public void onError(Exception e) {
                entrarCanales();
            }
        });

    }
    /**
     * Finishing Login means Back from the player does not come back to the login form.
     */
    private void entrarCanales() {
        Intent i = new Intent(this, PruebaVlc.class);
        startActivity(i);
        finish();
    }
    @Override
    public void onBackPressed() {
        finish();
    }
}
