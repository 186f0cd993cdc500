package com.miralia.fps;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * MainActivity — versión web (Capacitor):
 *  - Descarga la actualización con el DownloadManager nativo del móvil
 *    (corre en segundo plano).
 *  - Cuando la descarga termina, lanza el instalador del sistema.
 */
public class MainActivity extends BridgeActivity {

    private static final String ARCHIVO_APK = "ProjectSoldado.apk";

    /**
     * -1 means no update download is pending. Otherwise this holds the id returned by enqueue.
     */
    private long descargaEnCurso = -1;
    private BroadcastReceiver alTerminarDescarga;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Manejador universal de descargas (para que las descargas funcionen).
        ponerDescargas();

        // Control de orientación desde JavaScript.
        bridge.getWebView().addJavascriptInterface(new Orientacion(), "AndroidOrientacion");

        // Puente de actualización (descarga nativa + instalador).
        bridge.getWebView().addJavascriptInterface(new Actualizador(), "AndroidActualizador");

        // Escuchar cuándo termina la descarga para lanzar el instalador.
        escucharFinDeDescarga();
    }

    @Override
    public void onDestroy() {
        if (alTerminarDescarga != null) {
            try {
                // unregisterReceiver throws if the receiver was never registered. That error is
                // ignored so super.onDestroy still runs.
                unregisterReceiver(alTerminarDescarga);
            } catch (IllegalArgumentException ignored) {
            }
        }
        super.onDestroy();
    }

    /** Se dispara cuando el DownloadManager (descarga nativa) acaba. */
    private void escucharFinDeDescarga() {
        alTerminarDescarga = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long idTerminado = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Ignores completions of other downloads, including those started by the web
                // download listener, and any broadcast that arrives while no update is pending.
                if (idTerminado != descargaEnCurso || descargaEnCurso == -1) {
                    return;
                }
                // Cleared before launching, so a repeated broadcast cannot open the installer
                // twice and a new update can be requested.
                descargaEnCurso = -1;
                lanzarInstalador();
            }
        };
        IntentFilter filtro = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // En Android 13+ (API 33) hay que decir si el receptor es exportado o no.
        // RECEIVER_EXPORTED = lo necesita el sistema (DownloadManager).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(alTerminarDescarga, filtro, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(alTerminarDescarga, filtro);
        }
    }

    /** Abre el instalador del sistema con el APK ya descargado. */
    private void lanzarInstalador() {
        try {
            File archivo = new File(
                    getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ARCHIVO_APK);
            // The complete broadcast also fires when a download fails. A missing or empty file is
            // treated as that case.
            if (!archivo.exists() || archivo.length() == 0) {
                avisar("La descarga quedó incompleta. Inténtalo otra vez.");
                return;
            }
            if (!esActualizacionPropia(archivo)) {
                // The rejected file is removed so a later launch cannot pick it up.
                archivo.delete();
                avisar("El archivo descargado no es una actualización válida de este juego.");
                return;
            }
            // The authority must match the declared FileProvider. Otherwise getUriForFile throws
            // and the catch below shows the toast.
            Uri uri = FileProvider.getUriForFile(
                    this, getPackageName() + ".fileprovider", archivo);
            Intent instalar = new Intent(Intent.ACTION_VIEW);
            instalar.setDataAndType(uri, "application/vnd.android.package-archive");
            // The installer can read the content URI only through this grant.
            instalar.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            instalar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(instalar);
        } catch (Exception e) {
            avisar("La actualización se descargó, pero no se pudo abrir el instalador.");
        }
    }

    /** Comprueba que el APK es de este mismo paquete y está firmado con la misma clave. */
    private boolean esActualizacionPropia(File archivo) {
        try {
            PackageManager pm = getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo apk = pm.getPackageArchiveInfo(
                        archivo.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (apk == null || apk.signingInfo == null
                        || !getPackageName().equals(apk.packageName)) {
                    return false;
                }
                PackageInfo propia = pm.getPackageInfo(
                        getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (propia.signingInfo == null) return false;
                // With a single signer, the certificate history covers past rotated keys as well
                // as the current one. An APK whose lineage still includes our certificate
                // therefore passes.
                Signature[] nuevas = apk.signingInfo.hasMultipleSigners()
                        ? apk.signingInfo.getApkContentsSigners()
                        : apk.signingInfo.getSigningCertificateHistory();
                Signature[] actuales = propia.signingInfo.getApkContentsSigners();
                // An empty current-signer list would make containsAll return true for any APK, so
                // it counts as a rejection.
                if (nuevas == null || actuales == null || actuales.length == 0) return false;
                // Every signer of the installed app must appear in the new APK's list. Extra
                // signers in the new APK are allowed, and order does not matter.
                return Arrays.asList(nuevas).containsAll(Arrays.asList(actuales));
            } else {
                PackageInfo apk = pm.getPackageArchiveInfo(
                        archivo.getPath(), PackageManager.GET_SIGNATURES);
                if (apk == null || apk.signatures == null
                        || !getPackageName().equals(apk.packageName)) {
                    return false;
                }
                PackageInfo propia = pm.getPackageInfo(
                        getPackageName(), PackageManager.GET_SIGNATURES);
                if (propia.signatures == null || propia.signatures.length == 0) return false;
                // Before API 28 the two signature sets must match exactly. Order and duplicates
                // are ignored.
                return new HashSet<>(Arrays.asList(apk.signatures))
                        .equals(new HashSet<>(Arrays.asList(propia.signatures)));
            }
        } catch (Exception e) {
            // Any failure reading either package, including a file that is not an APK, counts as
            // not valid.
            return false;
        }
    }

    /** Atajo para mostrar un aviso emergente en la pantalla. */
    private void avisar(final String mensaje) {
        // Called from bridge and listener threads, and the toast has to be shown on the UI thread.
        runOnUiThread(() ->
                Toast.makeText(MainActivity.this, mensaje, Toast.LENGTH_LONG).show());
    }

    // ---- control de descargas de la web ----

    private void ponerDescargas() {
        bridge.getWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // Keeps the file's own name and extension; only an APK is offered for installing.
                String nombre = URLUtil.guessFileName(url, contentDisposition, mimetype);
                String cookie = CookieManager.getInstance().getCookie(url);
                // Sends the WebView's cookies and user agent so the server sees the same session
                // as the page.
                if (cookie != null) request.addRequestHeader("Cookie", cookie);
                if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
                request.setMimeType(mimetype);
                request.setTitle("El Soldado");
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // These downloads go to the public Downloads folder, not the app folder the
                // installer step reads. Their id is not stored either.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nombre);
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
                avisar(nombre.endsWith(".apk")
                        ? "Descargando. Ábrela desde las notificaciones para instalarla."
                        : "Descargando " + nombre + ".");
            } catch (Exception e) {
                avisar("No se pudo iniciar la descarga.");
            }
        });
    }

    // ================================================================
    // Puente "Orientacion" → JavaScript
    // ================================================================
    public class Orientacion {
        @JavascriptInterface
        public void horizontal() {
            // JavaScript interface calls arrive off the UI thread, so the orientation change is
            // posted to it.
            runOnUiThread(() -> setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE));
        }

        @JavascriptInterface
        public void libre() {
            runOnUiThread(() -> setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        }
    }

    // ================================================================
    // Puente "Actualizador" → descarga nativa + instalador
    // ================================================================
    public class Actualizador {

        /** ¿La app tiene permiso para instalar APKs? */
        @JavascriptInterface
        public boolean puedeInstalar() {
            // Below API 26 there is no per-app install permission to check, so the bridge reports
            // true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
            return getPackageManager().canRequestPackageInstalls();
        }

        /** Abre los ajustes del sistema para dar el permiso de instalar. */
        @JavascriptInterface
        public void pedirPermiso() {
            // The per-app "unknown sources" settings screen only exists from API 26.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } catch (Exception e) {
                    avisar("Activa «Instalar apps desconocidas» para este juego en Ajustes.");
                }
            });
        }

        /** Descarga el APK con el gestor de descargas nativo (en segundo plano). */
        @JavascriptInterface
        public void descargarEInstalar(String urlApk) {
            runOnUiThread(() -> {
                // Runs on the UI thread, like onReceive, so this check and the assignment of the
                // download id cannot interleave between two calls.
                if (descargaEnCurso != -1) return; // ya hay una descarga en curso
                try {
                    // Borrar un APK viejo si existe.
                    File viejo = new File(
                            getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ARCHIVO_APK);
                    // The old file is deleted so the installer step never finds a previous APK
                    // under the same name.
                    if (viejo.exists()) viejo.delete();

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlApk));
                    request.setMimeType("application/vnd.android.package-archive");
                    request.setTitle("El Soldado");
                    request.setDescription("Descargando la actualización...");
                    // VISIBLE = el progreso se ve en la barra de notificaciones.
                    request.setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE);
                    // Guardar en la carpeta de Descargas de la APP (no necesita
                    // permiso de almacenamiento y el instalador la puede leer).
                    request.setDestinationInExternalFilesDir(
                            MainActivity.this, Environment.DIRECTORY_DOWNLOADS, ARCHIVO_APK);

                    DownloadManager gestor = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    descargaEnCurso = gestor.enqueue(request);
                } catch (Exception e) {
                    descargaEnCurso = -1;
                    avisar("No se pudo descargar la actualización. Revisa tu conexión.");
                }
            });
        }
    }
}
