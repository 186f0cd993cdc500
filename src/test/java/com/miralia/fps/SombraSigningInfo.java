package com.miralia.fps;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

/**
 * Sustituto de prueba de la sombra de SigningInfo de Robolectric, que sólo devuelve lo que sus
 * propios setters ponen: ésta deja pasar al código real, así se ven los firmantes leídos del APK.
 */
@Implements(SigningInfo.class)
public class SombraSigningInfo {
}
