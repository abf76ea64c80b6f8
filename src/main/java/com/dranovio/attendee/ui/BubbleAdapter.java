/*
 * Base for adapters that supply bubble items to an observing view. It holds the item list plus
 * spacing, padding and colors read from resources, and notifies its Observers when the list is
 * cleared, shrunk or replaced. Subclasses decide, per index, the layout, the color and how a row
 * view is bound.
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.csattendee.e685a.R;

import java.util.List;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BubbleAdapter extends Observable {
    Context context;
    LayoutInflater inflater;
    List<ItemLabels> items;
    /**
     * Default to true and false respectively; not read in this class.
     */
    boolean hasBackground = true, tolerateDuplicate = false;
    /**
     * The spacing and padding values are resource dimensions cut to whole pixels by the int cast.
     */
    int bubbleSpacing;
    int bubbleLineSpacing;
    int bubblePadding;
    int bubbleSidePadding;
    int bubbleLayoutRes;
    int bubbleTextSize;
    int bubbleBackgroundRes;
    int grayColor;
    int primaryColor;

    public BubbleAdapter(Context cntx) {

        context = cntx;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Copy-on-write, so iterating sees a snapshot. setItems replaces it with whatever list the
        // caller passes.
        items = new CopyOnWriteArrayList<ItemLabels>();
        bubbleSpacing = (int) context.getResources().getDimension(R.dimen.bubble_spacing);
        bubbleLineSpacing = (int) context.getResources().getDimension(R.dimen.bubble_line_spacing);
        bubblePadding = (int) context.getResources().getDimension(R.dimen.bubble_padding);
        bubbleSidePadding = (int) context.getResources().getDimension(R.dimen.bubble_side_padding);

        grayColor = context.getResources().getColor(R.color.gray);
        // The color string from the app goes through Color.parseColor, which throws
        // IllegalArgumentException if it cannot parse it.
        primaryColor = Color.parseColor(AttendeeApp.getPrimaryColor());


    }

    public abstract int getItemLayout(int index);

    public abstract void bindItem(View row, int index);

    public abstract int getItemColor(int index);

    private void notifyChange() {
        // setChanged is needed first; without it notifyObservers sends nothing.
        setChanged();
        notifyObservers();
    }

    public final void clear() {
        items.clear();
        notifyChange();
    }

    public final void removeItem(ItemLabels item) {
        items.remove(item);
        notifyChange();
    }

    public final void setItems(List<ItemLabels> items) {
        this.items = items;
        notifyChange();
    }

    public final int size() {
        return items.size();
    }

    public final ItemLabels getItem(int index) {
        // An index past the end returns null instead of throwing; a negative index still throws.
        return index < size() ? items.get(index) : null;
    }

    protected final int getColor(int res) {
        return context.getResources().getColor(res);
    }
}
