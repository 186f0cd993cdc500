/*
 * Replaces ServiceWorkerController so Capacitor's setup can set a service worker client without a
 * WebView provider; settings come back null and the client is dropped.
 */
package com.miralia.fps;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Sustituto de prueba del ServiceWorkerController del sistema: en Robolectric no hay proveedor
 * de WebView y el original lanza una excepción. Éste acepta el cliente y no hace nada más.
 */
@Implements(ServiceWorkerController.class)
public class SombraServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        // Each call returns a new controller, so nothing set on one is kept.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
