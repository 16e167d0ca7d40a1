/*
 * Builds the plane array for an image from the reader that owns it, using the reader's width and
 * height and ignoring numPlanes and readerUsage. On a device the planes carry the camera's pixels;
 * here every image of one format has the same content, and RAW_SENSOR gets zeros rather than grey.
 * JPEG bytes are encoded once per size, and that one array is wrapped for every image.
 */
package com.jason.host;

import android.graphics.ImageFormat;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the camera's image buffers as an ImageReader hands them out (the native planes of
 * ImageReader.SurfaceImage). Robolectric's image has no planes; this one gives the frame the camera
 * stand-in wrote as a plain mid-grey picture of the reader's size: one plane of real JPEG bytes for
 * JPEG, three planes (Y, U, V; 8 bits, no padding) for YUV_420_888, one 16-bit plane for RAW_SENSOR,
 * no planes for PRIVATE.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowImageHost extends ShadowImageReader.ShadowSurfaceImage {
    private static final Map<String, byte[]> jpegs = new HashMap<>();

    @RealObject
    private Object image;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long readerUsage) throws Exception {
        ImageReader reader = ReflectionHelpers.getField(image, "this$0");
        int w = reader.getWidth();
        int h = reader.getHeight();
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Constructor<?> ctor = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
        ctor.setAccessible(true);
        Object planes;
        switch (readerFormat) {
            case ImageFormat.JPEG:
                planes = Array.newInstance(planeClass, 1);
                Array.set(planes, 0, ctor.newInstance(image, 0, 0, ByteBuffer.wrap(jpeg(w, h))));
                break;
            case ImageFormat.YUV_420_888:
            case ImageFormat.NV21:
            case ImageFormat.YV12:
                planes = Array.newInstance(planeClass, 3);
                Array.set(planes, 0, ctor.newInstance(image, w, 1, filled(w * h, (byte) 128)));
                Array.set(planes, 1, ctor.newInstance(image, w / 2, 1, filled((w / 2) * (h / 2), (byte) 128)));
                Array.set(planes, 2, ctor.newInstance(image, w / 2, 1, filled((w / 2) * (h / 2), (byte) 128)));
                break;
            case ImageFormat.RAW_SENSOR:
                planes = Array.newInstance(planeClass, 1);
                Array.set(planes, 0, ctor.newInstance(image, w * 2, 2, filled(w * h * 2, (byte) 0)));
                break;
            default:
                planes = Array.newInstance(planeClass, 0);
        }
        return planes;
    }

    private static ByteBuffer filled(int size, byte value) {
        byte[] bytes = new byte[size];
        java.util.Arrays.fill(bytes, value);
        return ByteBuffer.wrap(bytes);
    }

    private static synchronized byte[] jpeg(int w, int h) throws IOException {
        String key = w + "x" + h;
        byte[] bytes = jpegs.get(key);
        if (bytes == null) {
            BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = picture.createGraphics();
            g.setColor(new java.awt.Color(128, 128, 128));
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(picture, "jpg", out);
            bytes = out.toByteArray();
            jpegs.put(key, bytes);
        }
        return bytes;
    }
}
