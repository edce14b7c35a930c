/*
 * Shows the update screen, which downloads the new app version through MyReceiver and only then
 * lets the user open the installer. onCreate hands the receiver the title, button and progress
 * bar, registers it and starts the download; onDestroy unregisters it, so every registration here
 * is paired with one removal.
 */
package com.briravan.elvis.TVsic;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Actualizar extends Activity {
    private TextView tv_titulo;
    private Button bt_actualizar;
    private ProgressBar pb_barra;
    private MyReceiver my_receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actualizar);
        tv_titulo = findViewById(R.id.tv_titulo);
        bt_actualizar = findViewById(R.id.bt_actualizar);
        pb_barra = findViewById(R.id.pb_barra);
        // Hidden from the start; ActualizarTest shows it turns visible only after the
        // download-complete broadcast, so the installer can't be opened before the file exists.
        bt_actualizar.setVisibility(View.GONE);

        //DESCARGA LA NUEVA VERSION; MyReceiver AVISA CUANDO TERMINA
        my_receiver = new MyReceiver(this, tv_titulo, bt_actualizar, pb_barra);
        my_receiver.registrar(my_receiver);
        my_receiver.descargar();

        bt_actualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pantallaInstall is read at click time, not in onCreate, so the click uses
                // whatever intent MyReceiver holds once the download has finished.
                startActivity(my_receiver.pantallaInstall);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        my_receiver.borrarRegistro(my_receiver);
    }
}
