package raldavik.de.cotrislauncher.util.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * Robolectric keeps only one default binder for bindService (the one LauncherTestBase.bindRealService sets last);
 * this registers a real service's binder for the intent the app binds it with, so several services can be bound.
 */
public final class RealServices {
    private RealServices() {
    }

    public static <S extends Service> S bind(Application app, Class<S> type) {
        S service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(app, type);
        ComponentName name = intent.getComponent();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        return service;
    }
}
