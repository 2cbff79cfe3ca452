/*
 * Builds a vertical LinearLayout of TextViews, one per floor. setList rebuilds the rows, and the
 * selection and user-position setters store a floor index. Each change ends in updateItems, which
 * restyles every row from the stored indices. A tapped row updates the selection first and then
 * notifies the listener set with setOnFloorSelectionChangedListener. The view starts hidden; show
 * toggles it. Zoom changes are ignored, and automatic floor change is always reported off.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The floor selector MapControl shows when the app sets none: a column of floor names, highest
 * floor on top, at the map's end edge. Tapping a floor selects it.
 */
public class MPDefaultFloorSelector implements MPFloorSelectorInterface {

    private final LinearLayout view;
    private final List<MPFloor> floors = new ArrayList<>();
    private OnFloorSelectionChangedListener listener;
    /**
     * Integer.MAX_VALUE stands for "none yet": no row is highlighted unless a floor really has
     * that index.
     */
    private int selectedFloorIndex = Integer.MAX_VALUE;
    private int userPositionFloorIndex = Integer.MAX_VALUE;

    public MPDefaultFloorSelector(Context context) {
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(Color.WHITE);
        // These FrameLayout parameters take effect only when the parent is a FrameLayout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        int margin = DisplayUtils.dpToPx(8);
        params.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(params);
        // Hidden until show(true) is called.
        view.setVisibility(View.GONE);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void setList(List<MPFloor> floorList) {
        // The floors are copied into our own list, so later changes to the caller's list leave the
        // rows unchanged; a null list empties the selector.
        floors.clear();
        if (floorList != null) {
            floors.addAll(floorList);
        }
        view.removeAllViews();
        // Rows are added from the last floor to the first, so the given order ends up reversed on
        // screen. For floors [0, 1, 2] the rows read 2, 1, 0 from top to bottom.
        for (int i = floors.size() - 1; i >= 0; i--) {
            final MPFloor floor = floors.get(i);
            TextView item = new TextView(view.getContext());
            item.setText(floor.getDisplayName());
            item.setGravity(Gravity.CENTER);
            int padding = DisplayUtils.dpToPx(10);
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(v -> {
                setSelectedFloor(floor);
                if (listener != null) {
                    listener.onFloorSelectionChanged(floor);
                }
            });
            view.addView(item);
        }
        // The new rows are restyled at once, so an earlier selection or user floor carries over if
        // its index is still present.
        updateItems();
    }

    @Override
    public void setSelectedFloor(MPFloor floor) {
        // A null floor is ignored and leaves the current selection in place.
        if (floor != null) {
            setSelectedFloorByZIndex(floor.getFloorIndex());
        }
    }

    @Override
    public void setSelectedFloorByZIndex(int floorIndex) {
        selectedFloorIndex = floorIndex;
        updateItems();
    }

    @Override
    public void setUserPositionFloor(int floorIndex) {
        userPositionFloorIndex = floorIndex;
        updateItems();
    }

    @Override
    public void setPositionFloorIndex(int floorIndex) {
        setUserPositionFloor(floorIndex);
    }

    @Override
    public void zoomLevelChanged(float newZoomLevel) {
    }

    @Override
    public boolean isAutoFloorChangeEnabled() {
        return false;
    }

    @Override
    public void show(boolean show, boolean animated) {
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setOnFloorSelectionChangedListener(OnFloorSelectionChangedListener listener) {
        this.listener = listener;
    }

    /**
     * The selected floor is shown in bold on a grey background, and the user's floor in blue.
     */
    private void updateItems() {
        for (int i = 0; i < view.getChildCount(); i++) {
            // Undoes the reversal: row i shows floors[size-1-i]. This holds because setList always
            // creates exactly one row per floor.
            MPFloor floor = floors.get(floors.size() - 1 - i);
            TextView item = (TextView) view.getChildAt(i);
            // Matching is by floor index, not by object, so a floor with the same index from a new
            // list is still shown as selected.
            boolean selected = floor.getFloorIndex() == selectedFloorIndex;
            item.setBackgroundColor(selected ? Color.LTGRAY : Color.TRANSPARENT);
            item.setTypeface(null, selected ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            item.setTextColor(floor.getFloorIndex() == userPositionFloorIndex ? Color.BLUE : Color.BLACK);
        }
    }
}
