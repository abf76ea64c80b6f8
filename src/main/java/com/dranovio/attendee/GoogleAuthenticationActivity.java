package com.dranovio.attendee;

import com.dranovio.csattendee.e685a.R;

/**
 * Shows only its layout resource.
 */
public class GoogleAuthenticationActivity extends BaseActivity2
{
    @Override
    public final int getLayoutResId()
    {
        return R.layout.activity_google_authentication;
    }
}
