/*
 * A Dagger module that hands the Service it was built with to whatever in the service component
 * asks for a Service.
 */
package com.welvelio.callshow.dagger.moulde;

import android.app.Service;

import dagger.Module;
import dagger.Provides;

@Module
public class ServiceModule {
    private final Service mService;

    public ServiceModule(Service service) {
        this.mService = service;
    }

    @Provides
    Service provideService() {
        return mService;
    }
}
