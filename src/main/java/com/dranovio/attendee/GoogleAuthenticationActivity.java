/*
 * Supplies the Google authentication layout to the shared toolbar activity base.
 */
package com.dranovio.attendee;

import com.dranovio.csattendee.e685a.R;

public class GoogleAuthenticationActivity extends BaseToolbarActivity
{
    @Override
    public final int getLayoutResId()
    {
        return R.layout.activity_google_authentication;
    }
}
