/*
 * Shows two parallel lists, titles and file names, as rows that each hold a title and an icon
 * chosen by the file name. Both lists are read by the same position, so fileNames must be at least
 * as long as titles.
 */
package com.dranovio.attendee.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranovio.csattendee.e685a.R;

import java.util.List;

public final class AdditionalItemAdapter extends BaseAdapter {
    private List<String> titles;
    private LayoutInflater inflater = null;
    List<String> fileNames;

    public AdditionalItemAdapter(Context context, List<String> titles,
                                 List<String> fileNames) {
        this.titles = titles;
        this.fileNames = fileNames;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only titles decides the row count.
     */
    public final int getCount() {
        return titles.size();
    }

    /**
     * Returns the position itself, not the title.
     */
    public final Object getItem(int position) {
        return position;
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int pos, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.additional_item_row_layout, null);

        //set title
        TextView title = vi.findViewById(R.id.additional_item_TextView);
        ImageView imageView = vi.findViewById(R.id.additional_item_ImageView);

        // On a fresh inflation, saves the layout's original drawable in the tag, so a recycled row
        // can restore it for a PDF entry after an earlier use replaced it.
        if (convertView == null)
            imageView.setTag(imageView.getDrawable());

        // Rows whose file name ends in "pdf" show the image the layout was inflated with.
        if (!fileNames.get(pos).toLowerCase().endsWith("pdf"))
            imageView.setImageResource(R.drawable.icon_exh_info_press_release);
        else
            imageView.setImageDrawable((Drawable) imageView.getTag());

        title.setText(titles.get(pos));
        vi.setBackgroundResource(R.drawable.actionbar_item_background);

        return vi;
    }
}
