/*
 * Starts MainActivity under Robolectric through the manifest's launcher intent, then drives the
 * objects it registers on the Capacitor bridge's WebView: the orientation interface, the updater
 * interface and the page's download listener. Each test begins in arrancar, which sets host state
 * (the WebView package and the installed app's signing key) before setup runs onCreate. A finished
 * download is played by writing bytes to the APK path, broadcasting ACTION_DOWNLOAD_COMPLETE and
 * idling the main looper so the activity's receiver runs. Assertions read the shadow
 * DownloadManager's queued requests, the next started activity and the latest toast.
 */
package com.miralia.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SombraServiceWorkerController.class, SombraSigningInfo.class,
        SombraMemoryMappedFileDataSource.class})
public class MainActivityTest {

    // The https address the updater accepts; an ftp address with the same path is used to check
    // rejection.
    private static final String URL = "https://miralia.example/ProjectSoldado.apk";
    // Expected both on the download request and on the install intent.
    private static final String TIPO_APK = "application/vnd.android.package-archive";
    private final Application app = RuntimeEnvironment.getApplication();
    // Template intent: used as-is to count registered receivers, and copied with an id extra as
    // the completion broadcast.
    private final Intent finDeDescarga = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    // The tests rely on the first request the activity enqueues getting download id 0 and the
    // second id 1, matching the request indices.
    private final ShadowDownloadManager gestor =
            shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    // The updater's destination in the app's own external Downloads folder; tests write bytes here
    // to act as the downloaded file.
    private final File apk =
            new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ProjectSoldado.apk");
    private ActivityController<MainActivity> control;
    private ShadowWebView web;
    private MainActivity.Actualizador actualizador;

    @Before
    public void arrancar() throws IOException {
        // El WebView del sistema es estado del host: Capacitor lee su versión al arrancar.
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        // La clave con la que está firmada la app instalada, también del host.
        PackageInfo instalada =
                shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        instalada.signingInfo =
                new SigningInfo(3, List.of(new Signature(leer("propia.der"))), List.of(), null);
        // Como el lanzador: la actividad que el manifiesto declara como LAUNCHER.
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), lanzador.getComponent().getClassName());
        // setup drives the activity through create, start and resume, so host state must already
        // be set by this point.
        control = Robolectric.buildActivity(MainActivity.class, lanzador).setup();
        web = shadowOf(control.get().getBridge().getWebView());
        // If the activity registers nothing under this name, this is null and every updater test
        // fails with a NullPointerException.
        actualizador = (MainActivity.Actualizador) web.getJavascriptInterface("AndroidActualizador");
    }

    // Reads a classpath resource under /apk/; a missing resource makes getResourceAsStream return
    // null and this throws.
    private byte[] leer(String recurso) throws IOException {
        return getClass().getResourceAsStream("/apk/" + recurso).readAllBytes();
    }

    /** El gestor de descargas acaba la descarga {@code id}, con {@code contenido} en su destino. */
    private void terminarDescarga(long id, byte[] contenido) throws IOException {
        // A null content leaves no file at all, while an empty array writes a zero-length file;
        // the tests use both as broken downloads.
        if (contenido != null) Files.write(apk.toPath(), contenido);
        // Copying keeps the id extra off the shared template, so receiver counts and later
        // broadcasts are unaffected.
        app.sendBroadcast(new Intent(finDeDescarga).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The broadcast is only delivered when the main looper runs; without idling, assertions
        // would run before the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void arrancaConSusPuentesYSoltaElReceptorAlCerrar() {
        assertNotNull(web.getJavascriptInterface("AndroidOrientacion"));
        assertNotNull(web.getJavascriptInterface("AndroidActualizador"));
        assertNotNull(web.getDownloadListener());
        // Exactly one completion receiver after setup and none after destroy, so the activity must
        // unregister it on destroy.
        assertEquals(1, shadowOf(app).getReceiversForIntent(finDeDescarga).size());
        control.destroy();
        assertEquals(0, shadowOf(app).getReceiversForIntent(finDeDescarga).size());
    }

    @Test
    public void laPaginaGiraYLiberaLaPantalla() {
        MainActivity.Orientacion orientacion =
                (MainActivity.Orientacion) web.getJavascriptInterface("AndroidOrientacion");
        orientacion.horizontal();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, control.get().getRequestedOrientation());
        orientacion.libre();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, control.get().getRequestedOrientation());
    }

    @Test
    public void diceSiPuedeInstalarYAbreSusAjustes() {
        // Toggled both ways to show puedeInstalar reads the package manager on each call rather
        // than caching the first answer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(actualizador.puedeInstalar());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertFalse(actualizador.puedeInstalar());
        actualizador.pedirPermiso();
        Intent ajustes = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.miralia.fps", ajustes.getDataString());
    }

    @Test
    public void descargaLaActualizacionUnaSolaVezEnLaCarpetaDeLaApp() throws IOException {
        // A leftover one-byte file must be deleted when a new update download starts.
        Files.write(apk.toPath(), new byte[] {1});
        actualizador.descargarEInstalar(URL);
        assertFalse(apk.exists());
        ShadowDownloadManager.ShadowRequest pedido = shadowOf(gestor.getRequest(0));
        assertEquals(URL, pedido.getUri().toString());
        assertEquals(TIPO_APK, pedido.getMimeType());
        assertEquals(Uri.fromFile(apk), pedido.getDestination());
        // A second call while the first download is still pending must not enqueue another
        // request.
        actualizador.descargarEInstalar(URL);
        assertEquals(1, gestor.getRequestCount());
    }

    @Test
    public void unaUrlRechazadaAvisaYNoDejaDescargaPendiente() {
        // The rejected call must not leave a pending download behind, otherwise the following
        // valid call would be ignored and the count would stay 0.
        actualizador.descargarEInstalar("ftp://miralia.example/ProjectSoldado.apk");
        assertEquals("No se pudo descargar la actualización. Revisa tu conexión.",
                ShadowToast.getTextOfLatestToast());
        actualizador.descargarEInstalar(URL);
        assertEquals(1, gestor.getRequestCount());
    }

    @Test
    public void instalaLaActualizacionFirmadaConLaClaveDeLaApp() throws IOException {
        actualizador.descargarEInstalar(URL);
        // Id 0 matches the request just enqueued, and propia.apk must verify against the key set
        // in arrancar.
        terminarDescarga(0, leer("propia.apk"));
        Intent instalar = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalar.getAction());
        // The file is handed over through the FileProvider authority package name plus
        // ".fileprovider", under the "descargas" path.
        assertEquals("content://com.miralia.fps.fileprovider/descargas/ProjectSoldado.apk",
                instalar.getDataString());
        assertEquals(TIPO_APK, instalar.getType());
        // Without the read grant the installer could not open the content URI.
        assertTrue((instalar.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    // Robolectric guarda los APK leídos según su ruta, y cada prueba tiene su propia carpeta:
    // por eso cada APK ajeno va en una prueba aparte.
    @Test
    public void rechazaYBorraElApkDeOtroPaquete() throws IOException {
        rechazaYBorra("otro-paquete.apk");
    }

    @Test
    public void rechazaYBorraElApkFirmadoConOtraClave() throws IOException {
        rechazaYBorra("otra-clave.apk");
    }

    // Shared by both foreign-APK tests: the file must be gone, the error toast shown and no
    // installer started.
    private void rechazaYBorra(String ajeno) throws IOException {
        actualizador.descargarEInstalar(URL);
        terminarDescarga(0, leer(ajeno));
        assertFalse(apk.exists());
        assertEquals("El archivo descargado no es una actualización válida de este juego.",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unaDescargaSinArchivoOVaciaAvisaDeQueQuedoIncompleta() throws IOException {
        // First a download that left no file, then one that left an empty file; ids 0 and 1 match
        // the two enqueued requests, so the first failure must clear the pending download.
        byte[][] contenidos = {null, new byte[0]};
        for (int i = 0; i < contenidos.length; i++) {
            // Cleared so the second pass can't pass on the first pass's toast.
            ShadowToast.reset();
            actualizador.descargarEInstalar(URL);
            terminarDescarga(i, contenidos[i]);
            assertEquals("La descarga quedó incompleta. Inténtalo otra vez.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void ignoraElFinDeOtrasDescargas() throws IOException {
        actualizador.descargarEInstalar(URL);
        // Id 7 was never enqueued, so even a valid APK on disk must produce neither an install nor
        // any toast.
        terminarDescarga(7, leer("propia.apk"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void laWebDescargaConLaSesionDeLaPaginaEnDescargasPublicas() {
        String url = "https://miralia.example/mapa.zip";
        // The listener must copy the page's cookie for this address into the request.
        CookieManager.getInstance().setCookie(url, "sesion=abc");
        DownloadListener descargas = web.getDownloadListener();
        // Arguments are address, user agent, empty content disposition, MIME type and length 10.
        descargas.onDownloadStart(url, "Navegador/1.0", "", "application/zip", 10);
        ShadowDownloadManager.ShadowRequest pedido = shadowOf(gestor.getRequest(0));
        List<Pair<String, String>> cabeceras = pedido.getRequestHeaders();
        assertTrue(cabeceras.contains(Pair.create("Cookie", "sesion=abc")));
        assertTrue(cabeceras.contains(Pair.create("User-Agent", "Navegador/1.0")));
        // Page downloads go to the public Downloads folder, unlike the updater's app-private one,
        // named after the address's last path segment.
        assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "mapa.zip")), pedido.getDestination());
        assertEquals("Descargando mapa.zip.", ShadowToast.getTextOfLatestToast());
        // An ftp address is refused with the listener's own message, not the updater's.
        descargas.onDownloadStart("ftp://miralia.example/mapa.zip", "Navegador/1.0", "", "application/zip", 10);
        assertEquals("No se pudo iniciar la descarga.", ShadowToast.getTextOfLatestToast());
    }
}
