/*
 * Cursor list adapter that indexes rows by a section column for fast scrolling and hands text
 * filtering to its hosting context. It renders each display column as HTML after dropping one
 * leading '*'. Separator headers appear where the section's first character changes between
 * neighbouring rows, or, in featured mode, where the isFeatured value changes. Outside
 * FilterActivity no separators are computed. In ProductListActivity a separator reads "Featured
 * Exhibitors" or the section initial.
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dranovio.attendee.FilterActivity;
import com.dranovio.attendee.ProductListActivity;
import com.dranovio.csattendee.e685a.R;

public class SectionedCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {

    /**
     * Indexes the section column; changeCursor keeps it pointed at the adapter's current cursor.
     */
    private final AlphabetIndexer indexer;
    private String[] displayColumns;
    private int[] viewIds;
    private int[] columnIndices;
    private int sectionColumnIndex;
    private Context context;
    /**
     * When true, separators follow changes in the isFeatured column instead of the section letter.
     */
    private boolean featuredMode;

    public SectionedCursorAdapter(Context context, Cursor cursor, String[] from,
                                  int[] to, String sectionColumn) {
        // The row layout is fixed and must hold the TextViews listed in to, plus an optional
        // separatortext.
        super(context, R.layout.exhibitors_filter_list_item, cursor, from, to);

        // Sections: blank, '*', '#' and the letters A-Z
        indexer = new AlphabetIndexer(cursor,
                cursor.getColumnIndex(sectionColumn),
                " *#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        this.context = context;
        // Column indices are looked up once from the first cursor, so later cursors must keep the
        // same columns in the same order.
        sectionColumnIndex = cursor.getColumnIndex(sectionColumn);
        displayColumns = from;
        viewIds = to;
        columnIndices = new int[displayColumns.length];
        featuredMode = false;
        for (int i = 0; i < displayColumns.length; i++) {
            // getColumnIndex gives -1 for a missing column.
            columnIndices[i] = cursor.getColumnIndex(displayColumns[i]);
        }
    }

    @Override
    public final Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        ((SearchListener) context).onSearchQuery(constraint);
        return null;
    }

    @Override
    public final void changeCursor(Cursor cursor) {
        // The indexer switches before the base class swaps cursors, so it never keeps reading the
        // old one.
        indexer.setCursor(cursor);
        super.changeCursor(cursor);
    }

    @Override
    public int getCount() {
        // Zero rows when there is no cursor.
        return getCursor() == null ? 0 : getCursor().getCount();
    }

    @Override
    public int getPositionForSection(int paramInt) {
        return indexer.getPositionForSection(paramInt);
    }

    @Override
    public int getSectionForPosition(int position) {
        return indexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return indexer.getSections();
    }

    @Override
    public View getView(final int paramInt, View paramView, ViewGroup paramViewGroup) {

        View localView = super.getView(paramInt, paramView, paramViewGroup);
        TextView separatorText = ((TextView) localView.findViewById(R.id.separatortext));
        String section;
        String str2;
        // Moves the shared cursor to this row, since later steps step back to the previous row.
        getCursor().moveToPosition(paramInt);

        section = getCursor().getString(sectionColumnIndex);
        section = section.trim();
        // Normalizes the section value: " 3M " trims to "3M" and becomes "#3M", "*Acme" and "Acme"
        // stay as they are, and an empty value stays empty.
        if (section.length() > 0 && !Character.isLetter(section.charAt(0))
                && section.charAt(0) != '*')
            section = "#" + section;
        int showSeparator = 0;
        for (int i = 0; i < displayColumns.length; i++) {
            TextView columnView = (TextView) localView.findViewById(viewIds[i]);
            str2 = getCursor().getString(columnIndices[i]);
            // One leading '*' is removed before HTML rendering; for example, "*<b>Acme</b>" shows
            // a bold Acme.
            if (str2.startsWith("*")) {
                str2 = str2.substring(1, str2.length());
            }
            columnView.setText(Html.fromHtml(str2));
        }
        // A separator is shown where the section (or the featured flag) changes
        if (!(context instanceof FilterActivity)) {
            // The first row always starts a section.
            if (paramInt == 0)
                showSeparator = 1;
            else if (!featuredMode) {
                // Reads the previous row's section with the same normalization; the cursor is
                // moved back before the separator text is read.
                getCursor().moveToPrevious();
                str2 = getCursor().getString(sectionColumnIndex).trim();
                if (str2.length() > 0 && !Character.isLetter(str2.charAt(0))
                        && str2.charAt(0) != '*')
                    str2 = "#" + str2;
                // If either value is empty, a separator shows only when exactly one of them is
                // empty; otherwise it shows when the first characters differ. For example, "Apple"
                // after "Acme" gets no separator, "Bolt" after "Acme" gets one, and "#3M" after
                // "#7up" gets none.
                if (section.length() == 0 || str2.length() == 0
                        ? section.length() != str2.length() : section.charAt(0) != str2.charAt(0))
                    showSeparator = 1;
            }
            if (featuredMode) {
                if (paramInt != 0) {
                    getCursor().moveToPosition(paramInt);
                    // Featured mode requires an isFeatured column in the cursor.
                    int featured = getCursor().getInt(getCursor().getColumnIndex("isFeatured"));
                    getCursor().moveToPrevious();
                    int previousFeatured = getCursor().getInt(getCursor().getColumnIndex("isFeatured"));
                    if (previousFeatured != featured)
                        showSeparator = 1;
                }
            }
        }
        if (separatorText != null) {
            if (showSeparator != 0) {
                // Returns to this row after the look-back.
                getCursor().moveToPosition(paramInt);
                // In any other host outside featured mode, no text is set here, so the separator
                // shows whatever text it already had.
                if (context instanceof ProductListActivity && !featuredMode) {
                    int featured = getCursor().getInt(getCursor().getColumnIndex("isFeatured"));
                    if (featured == 1) {
                        separatorText.setText("Featured Exhibitors");
                    } else {
                        // Only the first character shows, e.g. "#" for "#3M" or an empty label for
                        // an empty section.
                        String initial = section.length() > 0 ? Character.toString(section.charAt(0)) : "";
                        separatorText.setText(initial);
                    }
                } else if (featuredMode) {
                    int featured = getCursor().getInt(getCursor().getColumnIndex("isFeatured"));
                    if (featured == 1) {
                        separatorText.setText("Featured Exhibitors");
                    } else {
                        separatorText.setText("Booth Numbers");
                    }
                }
                separatorText.setVisibility(View.VISIBLE);
            } else {
                separatorText.setVisibility(View.GONE);
            }
        }

        return localView;
    }
    public interface SearchListener {
        void onSearchQuery(CharSequence constraint);
    }

}
