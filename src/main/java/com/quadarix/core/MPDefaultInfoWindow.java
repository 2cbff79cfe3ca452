package com.quadarix.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadarix.core.models.IInfoWindowAdapter;
import com.quadarix.core.models.MPIMarker;

/**
 * The info window MapControl shows when the app sets none: the name of the marker's location on
 * a white rounded box.
 */
public class MPDefaultInfoWindow implements IInfoWindowAdapter {

    private final Context context;
    private final ViewGroup parent;

    public MPDefaultInfoWindow(Context context, ViewGroup parent) {
        this.context = context;
        this.parent = parent;
    }

    /**
     * Null, so no info window, when the marker's location is unknown.
     */
    @Override
    public View infoContents(MPIMarker marker) {
        MPLocation location = QuadaRix.getLocationById(marker.getId());
        if (location == null) {
            return null;
        }
        TextView view = new TextView(context);
        view.setText(location.getName());
        view.setTextColor(Color.BLACK);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = DisplayUtils.dpToPx(8);
        view.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(DisplayUtils.dpToPx(4));
        view.setBackground(background);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * The map view the info windows are shown over.
     */
    public ViewGroup getParent() {
        return parent;
    }
}
