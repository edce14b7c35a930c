/*
 * Downloads an update APK through the system DownloadManager and, once the download finishes,
 * builds an install intent and updates the screen that started it. The caller creates it with that
 * screen's title, button and progress bar, registers it with registrar, calls descargar to queue
 * the download, and later unregisters it with borrarRegistro. descargar must run before a
 * completion broadcast arrives, because it sets my_downloadManager and idDescarga, which onReceive
 * uses to find the download's status and local file. The install itself is left to the caller,
 * which reads pantallaInstall.
 */
package com.briravan.elvis.TVsic;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;

public class MyReceiver extends BroadcastReceiver
{
    private Activity myActivitie;
    private Context context;
    private TextView tv_titulo;
    private Button bt_actualizar;
    private ProgressBar pb_barra;
    IntentFilter my_intentFilter;
    DownloadManager my_downloadManager;
    public Intent pantallaInstall;
    long idDescarga;

    public MyReceiver(Activity activity, TextView tv_titulo, Button bt_actualizar, ProgressBar pb_barra)
    {
        context=activity;
        myActivitie=activity;
        this.tv_titulo = tv_titulo;
        this.bt_actualizar = bt_actualizar;
        this.pb_barra = pb_barra;
        // The filter matches only completion broadcasts, so a receiver registered through
        // registrar hears nothing else.
        my_intentFilter= new IntentFilter();
        my_intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.e("Evento_Action", intent.getAction());
        String action = intent.getAction();
        if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
        {
            long referencia=intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
            myDownloadQuery.setFilterById(idDescarga);
            // The query is filtered by a single id, so it returns at most one row; moveToFirst is
            // false when no download has that id.
            Cursor myCursor = my_downloadManager.query(myDownloadQuery);
            if (myCursor.moveToFirst())
            {
                int columnaIndex = myCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                // Only a successful status builds the install intent; failed or other statuses
                // leave the screen unchanged.
                if (DownloadManager.STATUS_SUCCESSFUL == myCursor.getInt(columnaIndex))
                {
                    String uriString = myCursor.getString(myCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                    // The local URI is the file: URI that descargar set as the destination, so its
                    // path is the downloaded file that FileProvider wraps.
                    File mifichero = new File(Uri.parse(uriString).getPath());
                    System.out.print(mifichero);
                    pantallaInstall = new Intent(Intent.ACTION_VIEW);
                    // The content URI comes from the app's provider authority, and the read flag
                    // lets the installer open it; the file must sit under a path that provider
                    // declares.
                    pantallaInstall.setDataAndType(FileProvider.getUriForFile(context, "com.briravan.elvis.TVsic.provider", mifichero), "application/vnd.android.package-archive");
                    pantallaInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    tv_titulo.setText("Instalar Actualizacion");
                    bt_actualizar.setVisibility(View.VISIBLE);
                    // Progress 100 marks the download as done, and focusing the button lets a
                    // D-pad OK press start the install.
                    pb_barra.setProgress(100);
                    bt_actualizar.requestFocus();
                    Log.e("Msj", "sedescargo");
                }
            }
            // The cursor is closed whether or not a row was found.
            myCursor.close();


        }
    }

    public void descargar(){
        String url="http://192.168.23.8/actualizaciones/tv/app-debug.apk";
        my_downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request my_Request= new DownloadManager.Request(Uri.parse(url));


        String ext = MimeTypeMap.getFileExtensionFromUrl(url);

        String nombreFichero= URLUtil.guessFileName(url, null, ext);
        File miFile = new File(Environment.getExternalStorageDirectory(),"apk");
        boolean idCreada=miFile.exists();
        // Creates the "apk" folder under the external storage root so the destination directory
        // exists before the download starts.
        if(idCreada==false){
            idCreada=miFile.mkdirs(); //creo la carpeta si no lo esta.
        }
        File apk = new File(Environment.getExternalStorageDirectory() + "/apk/", "app-debug.apk");
        // DownloadManager writes only to file URIs; the provider's URI is for the installer.
        Uri apkUri = Uri.fromFile(apk);
        my_Request.setDestinationUri(apkUri);
        Log.e("ruta_apk",apkUri.toString());
        Log.e("Descargar", "OK");

        // enqueue returns the download id at once; completion is reported later through the
        // broadcast that onReceive handles.
        idDescarga=my_downloadManager.enqueue(my_Request);

    }
    public void registrar(MyReceiver my_receiver)
    {
        // Registers through the activity context, so borrarRegistro must be called with the same
        // object before the activity goes away; unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        context.registerReceiver(my_receiver,my_intentFilter);
    }
    public void borrarRegistro(MyReceiver my_receiver)
    {
        context.unregisterReceiver(my_receiver);
    }
}
