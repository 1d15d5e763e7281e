package com.velbevik.dao.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * @see Service
 */
public abstract class BaseService extends Service {

    /**
     * Binder for the local service.
     */
    private final IBinder binder = new LocalBinder();

    // Binder
    /**
     * IBinder for the local service.
     */
    public final class LocalBinder extends Binder {

        public BaseService getService() {
            return BaseService.this;
        }
    }
    /**
     * {@inheritDoc}
     * @see Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder, through which clients get this service.
        return binder;
    }
}
