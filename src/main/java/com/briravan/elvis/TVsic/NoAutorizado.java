/*
 * Shows a fixed layout with no logic; LoginTest reaches it for an inactive device.
 */
package com.briravan.elvis.TVsic;

import android.app.Activity;
import android.os.Bundle;

public class NoAutorizado extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_autorizado);
    }
}
