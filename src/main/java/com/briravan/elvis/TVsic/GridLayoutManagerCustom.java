/*
 * A GridLayoutManager subclass that adds nothing: its one constructor passes context, span count,
 * orientation and reverse flag straight to the superclass.
 */
package com.briravan.elvis.TVsic;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public class GridLayoutManagerCustom extends GridLayoutManager {

    public GridLayoutManagerCustom(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
