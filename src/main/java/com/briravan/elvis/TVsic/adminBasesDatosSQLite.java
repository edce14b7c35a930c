/*
 * SQLiteOpenHelper that creates the favourites table when the database is first made; the caller
 * picks the file name and version.
 */
package com.briravan.elvis.TVsic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class adminBasesDatosSQLite extends SQLiteOpenHelper {

    public adminBasesDatosSQLite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase BaseDeDatos) {
        // Runs only when the database file is created; the single url column has no key, so
        // nothing stops a url being stored twice.
        BaseDeDatos.execSQL("create table favoritos(url text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase BaseDeDatos, int oldVersion, int newVersion) {
    }
}
