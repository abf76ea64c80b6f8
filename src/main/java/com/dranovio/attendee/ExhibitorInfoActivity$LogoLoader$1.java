/*
 * Continuation that loads an exhibitor logo from a query result. The first row's url is handed to
 * ImageLoader for the captured image view. A null cursor shows the placeholder drawable instead.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.widget.ImageView;

import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

final class ExhibitorInfoActivity$LogoLoader$1 implements bolts.Continuation {
    final ExhibitorInfoActivity.LogoLoader logoLoader;
    final ImageView imageView;

    ExhibitorInfoActivity$LogoLoader$1(ExhibitorInfoActivity.LogoLoader logoloader, ImageView imageView1)
    {
        logoLoader = logoloader;
        imageView = imageView1;
    }

    @Override
    public final Object then(bolts.Task task)
    {
        // When task.isCompleted() is false nothing changes, not even the placeholder.
        if(task.isCompleted()) {
            Cursor cursor1 = (Cursor)task.getResult();
            if(cursor1 != null)
            {
                // An empty but non-null cursor loads nothing and sets no placeholder, so the image
                // view keeps what it showed before.
                if(cursor1.getCount() > 0)
                {
                    if(cursor1.moveToFirst())
                    {
                        String url = cursor1.getString(cursor1.getColumnIndex("url"));
                        cursor1.getString(cursor1.getColumnIndex("uid"));
                        ImageLoader.loadImage(url, imageView);
                    }
                }
                // Closing after loadImage is fine because the url string was already read out of
                // the cursor.
                cursor1.close();
            }else
            {
                imageView.setImageResource(R.drawable.placeholder);
            }
        }
        return null;
    }

}
