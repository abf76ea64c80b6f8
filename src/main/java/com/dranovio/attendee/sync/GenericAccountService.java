/*
 * Bound service that backs the sync account with a stub authenticator. getAccount supplies the
 * fixed account, whose type is the same string the sync code uses as its authority, and onBind
 * returns the binder of the authenticator created in onCreate.
 */
package com.dranovio.attendee.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class GenericAccountService extends Service {

    /**
     * Created in onCreate, which the service lifecycle runs before onBind, so onBind finds it set.
     */
    private StubAccountAuthenticator authenticator;

    /**
     * Builds a new Account on every call; Account equality compares name and type, so
     * ContentResolver calls made with different instances all refer to the same account.
     */
    public static Account getAccount() {
        return new Account("EAS2017Sync", "com.dranovio.csattendee.e685a");
    }

    @Override public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    @Override public void onCreate() {
        Log.i("GenericAccountService", "Service created");
        authenticator = new StubAccountAuthenticator(this);
    }

    @Override public void onDestroy() {
        Log.i("GenericAccountService", "Service destroyed");
    }

    /**
     * Stub authenticator: addAccount and confirmCredentials return null, and every other
     * overridden operation throws UnsupportedOperationException, so no credentials, tokens or
     * account properties are handled.
     */
    public final class StubAccountAuthenticator extends AbstractAccountAuthenticator {
        public StubAccountAuthenticator(Context context) {
            super(context);
        }

        @Override
        public final Bundle addAccount(AccountAuthenticatorResponse response,
                                       String accountType, String authTokenType, String[] requiredFeatures,
                                       Bundle options) {
            return null;
        }

        @Override
        public final Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                               Account account, Bundle options) {
            return null;
        }

        @Override
        public final Bundle editProperties(AccountAuthenticatorResponse response,
                                           String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final Bundle getAuthToken(AccountAuthenticatorResponse response,
                                         Account account, String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final Bundle hasFeatures(AccountAuthenticatorResponse response,
                                        Account account,
                                        String[] features) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final Bundle updateCredentials(AccountAuthenticatorResponse response,
                                              Account account, String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }
    }
}
