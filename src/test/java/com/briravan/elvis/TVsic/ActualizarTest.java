/*
 * Checks the update flow of Actualizar: one download is queued on start with the install button
 * hidden, a successful download-complete broadcast turns the screen into an install prompt, and
 * the button launches the package installer with a readable content URI.
 */
package com.briravan.elvis.TVsic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class ActualizarTest {

    @Test
    public void downloadsTheUpdateThenOffersTheInstaller() throws Exception {
        TestApp.arrancar();
        Activity actualizar = TestApp.abrir(new Intent(TestApp.app(), Actualizar.class));
        DownloadManager manager = (DownloadManager) actualizar.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager descargas = shadowOf(manager);
        // Exactly one request must be queued by onCreate alone, before any user action.
        assertEquals(1, descargas.getRequestCount());
        assertEquals(View.GONE, actualizar.findViewById(R.id.bt_actualizar).getVisibility());

        // The only queued download is read back from DownloadManager to get the id that the
        // completion broadcast must carry.
        Cursor cursor = manager.query(new DownloadManager.Query());
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        assertEquals("DownloadManager takes only file URIs", "file", shadowOf(descargas.getRequest(id)).getDestination().getScheme());
        // The status is set to successful before the broadcast, and the broadcast carries this
        // same id in EXTRA_DOWNLOAD_ID.
        shadowOf(descargas.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        actualizar.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        TestApp.pasar(100);
        // The title and button change only after the broadcast, which is what ties the install
        // step to a finished download.
        assertEquals("Instalar Actualizacion", ((TextView) actualizar.findViewById(R.id.tv_titulo)).getText().toString());
        assertEquals(View.VISIBLE, actualizar.findViewById(R.id.bt_actualizar).getVisibility());

        actualizar.findViewById(R.id.bt_actualizar).performClick();
        Intent instalar = TestApp.siguiente();
        assertEquals(Intent.ACTION_VIEW, instalar.getAction());
        assertEquals("application/vnd.android.package-archive", instalar.getType());
        // The APK is offered through the app's file provider as a content URI, while the download
        // itself went to a file URI.
        assertEquals("content://com.briravan.elvis.TVsic.provider/apk/app-debug.apk", instalar.getData().toString());
        // Without the read-grant flag the installer could not open the content URI.
        assertTrue((instalar.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
