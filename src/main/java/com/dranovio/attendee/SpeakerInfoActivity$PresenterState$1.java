/*
 * Turns a finished query of label/value rows into a speaker's name line and details block in a
 * view holder. Each row's label is compared with localized resource strings, and its value is
 * added to one of seven parts: title, prefix, suffix, city, state, country or zipcode. Those parts
 * and the name fields passed in are then joined, stripped of HTML and written to the holder's two
 * text views. If the task faulted or gave a null cursor, nothing is written.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;

import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import bolts.Continuation;
import bolts.Task;

final class SpeakerInfoActivity$PresenterState$1 implements Continuation
{
  /**
   * Captured at construction; the holder is cast to SpeakerInfoActivity.PresenterState.ViewHolder
   * when the text is set.
   */
  final SpeakerInfoActivity.PresenterState presenter;
  final String firstName;
  final RecyclerView.ViewHolder holder;
  final String lastName;
  final String name;
  
  SpeakerInfoActivity$PresenterState$1(SpeakerInfoActivity.PresenterState presenter, String name, RecyclerView.ViewHolder holder, String firstName, String lastName)
  {
    this.presenter = presenter;
    this.name = name;
    this.holder = holder;
    this.firstName = firstName;
    this.lastName = lastName;
  }
  
  @Override
  public final Object then(Task task)
  {
    if (!task.isFaulted())
    {
      Cursor cursor = (Cursor)task.getResult();
      if (cursor != null)
      {
        String title = "";
        String prefix = "";
        String suffix = "";
        String city = "";
        String state = "";
        String country = "";
        String zipcode = "";
        // Rows whose label matches none of the seven resource strings are skipped here and add
        // nothing to the result.
        if ((cursor.getCount() > 0) && (cursor.moveToFirst()))
        {
          do
          {
            String label = cursor.getString(cursor.getColumnIndex("label"));
            String value = cursor.getString(cursor.getColumnIndex("value"));
            if (label.equals(this.presenter.activity.getResources().getString(R.string.title))) {
              title = title + ImageLoader.formatValue(value) + "<br>";
            }
            // City gets no separator, so it follows the name directly; the state adds ", " after
            // it and a <br> after itself.
            if (label.equals(this.presenter.activity.getResources().getString(R.string.city))) {
              city = city + value;
            }
            if (label.equals(this.presenter.activity.getResources().getString(R.string.state))) {
              state = state + ", " + value + "<br>";
            }
            if (label.equals(this.presenter.activity.getResources().getString(R.string.country))) {
              country = country + value;
            }
            if (label.equals(this.presenter.activity.getResources().getString(R.string.zipcode))) {
              zipcode = zipcode + ", " + value;
            }
            if (label.equals(this.presenter.activity.getResources().getString(R.string.prefix))) {
              prefix = prefix + ImageLoader.formatValue(value) + " ";
            }
            if (label.equals(this.presenter.activity.getResources().getString(R.string.suffix))) {
              suffix = suffix + ImageLoader.formatValue(value);
            }
          } while (cursor.moveToNext());
        }
        // The cursor is closed before the strings are used; everything needed has already been
        // copied out.
        cursor.close();
        // Example: title "Chair", name "Acme", city "Boston", state "MA", country "USA", zipcode
        // "02110" gives "Chair<br>AcmeBoston, MA<br>USA, 02110". Html.fromHtml turns each <br>
        // into a line break.
        String details = title + this.name + city + state + country + zipcode;
        // Example: prefix "Dr", first "Ann", last "Lee", suffix "PhD" gives "Dr Ann Lee, PhD".
        // With no suffix, no comma is added.
        String suffixText = TextUtils.isEmpty(suffix) ? "" : ", " + suffix;
        ((SpeakerInfoActivity.PresenterState.ViewHolder)this.holder).nameView.setText(prefix + Html.fromHtml(this.firstName + " " + this.lastName).toString() + suffixText);
        ((SpeakerInfoActivity.PresenterState.ViewHolder)this.holder).detailsView.setText(Html.fromHtml(details).toString());
      }
    }
    // The continuation yields no value to any task chained after it.
    return null;
  }
}
