package com.miralia.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SombraServiceWorkerController.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent finDeDescarga = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    private ActivityController<MainActivity> control;
    private ShadowWebView web;

    @Before
    public void arrancar() {
        // El WebView del sistema es estado del host: Capacitor lee su versión al arrancar.
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        // Como el lanzador: la actividad que el manifiesto declara como LAUNCHER.
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), lanzador.getComponent().getClassName());
        control = Robolectric.buildActivity(MainActivity.class, lanzador).setup();
        web = shadowOf(control.get().getBridge().getWebView());
    }

    @Test
    public void arrancaConSusPuentesYSoltaElReceptorAlCerrar() {
        assertNotNull(web.getJavascriptInterface("AndroidOrientacion"));
        assertNotNull(web.getJavascriptInterface("AndroidActualizador"));
        assertNotNull(web.getDownloadListener());
        assertEquals(1, shadowOf(app).getReceiversForIntent(finDeDescarga).size());
        control.destroy();
        assertEquals(0, shadowOf(app).getReceiversForIntent(finDeDescarga).size());
    }
}
