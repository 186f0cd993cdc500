/*
 * Lets Android's APK signature check read a region of the file with positional channel reads
 * instead of memory mapping. The constructor records the descriptor, region start and size;
 * feedIntoDataDigester reads the requested slice and passes it to the digester.
 */
package com.miralia.fps;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Sustituto de prueba de MemoryMappedFileDataSource, con el que Android lee un APK para comprobar
 * sus firmas: en la JVM de Robolectric su lectura mapeada en memoria falla; éste lee los bytes.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class SombraMemoryMappedFileDataSource {
    private FileDescriptor archivo;
    private long inicio;
    private long tamano;

    @Implementation
    protected void __constructor__(FileDescriptor archivo, long inicio, long tamano) {
        this.archivo = archivo;
        this.inicio = inicio;
        this.tamano = tamano;
    }

    @Implementation
    protected long size() {
        return tamano;
    }

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digestor,
            long desde, int cuantos) throws Exception {
        ByteBuffer bytes = ByteBuffer.allocate(cuantos);
        // El descriptor es del llamador: se lee por posición y no se cierra.
        FileChannel canal = new FileInputStream(archivo).getChannel();
        // Reads from file offset inicio + desde + bytes read so far, until full or end of file.
        // Example: inicio 100, desde 20, after 8 bytes the next read starts at 128.
        while (bytes.hasRemaining() && canal.read(bytes, inicio + desde + bytes.position()) >= 0) {
        }
        // Flipping limits the buffer to the bytes actually read before consume sees it.
        bytes.flip();
        // DataDigester is outside the public SDK, so consume is reached by reflection.
        Method consumir = Class.forName("android.util.apk.DataDigester")
                .getDeclaredMethod("consume", ByteBuffer.class);
        consumir.setAccessible(true);
        consumir.invoke(digestor, bytes);
    }
}
