/*
 * Fills a view holder's extra-info area from a finished query of label/value rows. Each row with a
 * non-empty label and value adds a bold label view and a value view. Rows whose label matches one
 * of the seven fields used for the name and details block are left out. Website and email values
 * become tappable links. The container is then shown or hidden depending on whether the cursor
 * returned any rows.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import bolts.Continuation;
import bolts.Task;

final class SpeakerInfoActivity$PresenterState$2 implements Continuation
{
  final SpeakerInfoActivity.PresenterState presenter;
  final RecyclerView.ViewHolder holder;

  SpeakerInfoActivity$PresenterState$2(SpeakerInfoActivity.PresenterState presenter, RecyclerView.ViewHolder holder)
  {
    this.presenter = presenter;
    this.holder = holder;
  }
  
  @Override
  public final Object then(Task task)
  {
    // A faulted task returns at once, leaving the container's visibility as it was.
    if (task.isFaulted())
      return null;
    // Stays false for a null or empty cursor, which hides the section below.
    boolean hasRows = false;
    Cursor cursor = (Cursor)task.getResult();
    if (cursor != null)
    {
      if ((cursor.getCount() > 0) && (cursor.moveToFirst()))
      {
        do
        {
          String label = cursor.getString(cursor.getColumnIndex("label"));
          String value = cursor.getString(cursor.getColumnIndex("value"));
          // Labels handled by the name/details continuation (city, state, country, zipcode, title,
          // prefix, suffix) are excluded, so they are not shown twice.
          if ((!TextUtils.isEmpty(label)) && (!TextUtils.isEmpty(value)) && !label.equals(this.presenter.activity.getResources().getString(R.string.city)) && !label.equals(this.presenter.activity.getResources().getString(R.string.state)) && !label.equals(this.presenter.activity.getResources().getString(R.string.country)) && !label.equals(this.presenter.activity.getResources().getString(R.string.zipcode)) && !label.equals(this.presenter.activity.getResources().getString(R.string.title)) && !label.equals(this.presenter.activity.getResources().getString(R.string.prefix)) && !label.equals(this.presenter.activity.getResources().getString(R.string.suffix)))
          {
            TextView labelView = new TextView(this.presenter.activity);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margin values are in pixels: 5 below each label and 10 below each value, spacing
            // each pair from the next.
            labelParams.setMargins(0, 0, 0, 5);
            TextView valueView = new TextView(this.presenter.activity);
            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            valueParams.setMargins(0, 0, 0, 10);
            labelView.setLayoutParams(labelParams);
            valueView.setLayoutParams(valueParams);
            // Style 1 is Typeface.BOLD; a null typeface keeps the default family.
            labelView.setTypeface(null, 1);
            labelView.setTextColor(this.presenter.activity.getResources().getColor(android.R.color.black));
            labelView.setText(ImageLoader.formatValue(label));
            valueView.setText(value);
            if ((label.equals(this.presenter.activity.getResources().getString(R.string.website))) || (label.equals(this.presenter.activity.getResources().getString(R.string.email))))
            {
              // Mask 15 is Linkify.ALL, which covers web, email, phone and map links. Only website
              // and email rows are linkified.
              Linkify.addLinks(valueView, 15);
              // -16776961 is Color.BLUE, fully opaque.
              valueView.setLinkTextColor(-16776961);
            }
            ((SpeakerInfoActivity.PresenterState.ViewHolder)this.holder).additionalInfoLayout.addView(labelView);
            ((SpeakerInfoActivity.PresenterState.ViewHolder)this.holder).additionalInfoLayout.addView(valueView);
          }
        }
        while (cursor.moveToNext());
        // Set once the cursor had at least one row, even when every row was filtered out. In that
        // case the container is shown with an empty layout.
        hasRows = true;
      }
      cursor.close();
    }
    // In the call below, 0 and 8 are View.VISIBLE and View.GONE.
    Log.e("V3", "---Yes I am in here---hide additionalinfo: " + hasRows);
    // The additional info section is shown only when the query returned rows
    ((SpeakerInfoActivity.PresenterState.ViewHolder)this.holder).additionalInfoContainer.setVisibility(hasRows ? 0 : 8);
    return null;
  }
}
