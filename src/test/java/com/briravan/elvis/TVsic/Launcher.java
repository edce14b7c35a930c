/*
 * Starts the app from its launcher entry, lets it run for 5000 ms, then prints what is on screen:
 * the activity name, its visible view tree with ids and texts, the last toast and any activity it
 * started. It then draws the window into a bitmap and saves it as target/launch.png.
 */
package com.briravan.elvis.TVsic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start command (README): launches the app as a launcher does and shows its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        TestApp.arrancar();
        Activity activity = TestApp.lanzar();
        TestApp.pasar(5000);
        System.out.println("=== Screen: " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        View decor = activity.getWindow().getDecorView();
        mostrar(decor, "");
        System.out.println("Toast: " + TestApp.toast());
        android.content.Intent next = TestApp.siguiente();
        // Nothing is printed when no activity was started.
        if (next != null) System.out.println("Started: " + next.getComponent().getShortClassName());
        // The bitmap takes the window's measured size; Bitmap.createBitmap throws
        // IllegalArgumentException if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path resolved against the working directory; FileOutputStream throws
        // FileNotFoundException if the target directory does not exist.
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Bitmap.compress ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Prints the tree depth first; a view that is INVISIBLE or GONE is skipped along with its
     * whole subtree.
     */
    private static void mostrar(View v, String sangria) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        try {
            // getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for an
            // id with no resource name, and the view is then printed with no id.
            if (v.getId() != View.NO_ID) id = " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException sinNombre) {
            // an id made at run time has no name
        }
        String texto = "";
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            texto = " \"" + tv.getText() + "\"";
            // An empty EditText also shows its hint so the field can still be told apart.
            if (v instanceof EditText && tv.getText().length() == 0) texto += " hint=\"" + tv.getHint() + "\"";
        }
        System.out.println(sangria + v.getClass().getSimpleName() + id + texto);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Each level adds two spaces of indent.
            for (int i = 0; i < g.getChildCount(); i++) mostrar(g.getChildAt(i), sangria + "  ");
        }
    }
}
