/*
 * Bound service for the account authenticator. The first onBind creates the authenticator, and
 * every later bind returns the binder of that same instance.
 */
package com.priralor.android.outlooksync.code;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EPIMAccountService extends Service {
    private EPIMAccountAuthenticator auth;

    public EPIMAccountService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (auth == null) {
            auth = new EPIMAccountAuthenticator(this);
        }
        return auth.getIBinder();
    }
}
