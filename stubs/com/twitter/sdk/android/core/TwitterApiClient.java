// Stand-in for Twitter Kit 2.x's TwitterApiClient. Its services are Retrofit 1 interfaces that the
// served Retrofit 1.9 makes, against the Twitter API of the event web service stand-in: the
// address is the app's twitterApiURL string (res/values/config.xml).
package com.twitter.sdk.android.core;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.twitter.sdk.android.core.models.SafeListAdapter;
import com.twitter.sdk.android.core.models.SafeMapAdapter;
import com.twitter.sdk.android.core.services.AccountService;
import com.twitter.sdk.android.core.services.StatusesService;

import io.fabric.sdk.android.Fabric;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class TwitterApiClient {
    final Session session;
    private final RestAdapter restAdapter;

    public TwitterApiClient(Session session) {
        this.session = session;
        Context context = Fabric.getContext();
        restAdapter = new RestAdapter.Builder()
                .setEndpoint(context.getString(context.getResources().getIdentifier("twitterApiURL", "string", context.getPackageName())))
                .setConverter(new GsonConverter(new GsonBuilder()
                        .registerTypeAdapterFactory(new SafeListAdapter())
                        .registerTypeAdapterFactory(new SafeMapAdapter())
                        .create()))
                .build();
    }

    public AccountService getAccountService() {
        return getService(AccountService.class);
    }

    public StatusesService getStatusesService() {
        return getService(StatusesService.class);
    }

    protected <T> T getService(Class<T> cls) {
        return restAdapter.create(cls);
    }
}
