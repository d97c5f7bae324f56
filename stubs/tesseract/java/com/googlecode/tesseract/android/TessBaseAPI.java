/*
 * Stand-in for tess-two's com.googlecode.tesseract.android.TessBaseAPI (whose aar holds only
 * Android-native libraries): it hands on to the machine's libtesseract (Debian's libtesseract5)
 * through JNA. Only the members the app calls are here, with tess-two's behaviour.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.File;

/**
 * Drives the system's libtesseract through JNA: one library binding, loaded on first use, is
 * shared by every instance, and each instance owns its own native handle. init loads the language
 * data ahead of setImage and getUTF8Text. end frees the handle, after which setImage, getUTF8Text
 * and clear throw, while init creates a fresh handle.
 */
public class TessBaseAPI {

    private interface Tess extends Library {
        Pointer TessBaseAPICreate();
        int TessBaseAPIInit3(Pointer api, String datapath, String language);
        void TessBaseAPISetImage(Pointer api, byte[] data, int width, int height,
                                 int bytesPerPixel, int bytesPerLine);
        Pointer TessBaseAPIGetUTF8Text(Pointer api);
        void TessDeleteText(Pointer text);
        void TessBaseAPIClear(Pointer api);
        void TessBaseAPIEnd(Pointer api);
        void TessBaseAPIDelete(Pointer api);
    }

    private static Tess lib;
    private Pointer api;

    private static synchronized Tess lib() {
        if (lib == null) {
            try {
                lib = Native.load("tesseract", Tess.class);
            } catch (UnsatisfiedLinkError e) { // no libtesseract.so dev symlink
                lib = Native.load("libtesseract.so.5", Tess.class);
            }
        }
        return lib;
    }

    private Pointer api() {
        if (api == null) throw new IllegalStateException("TessBaseAPI has been ended");
        return api;
    }

    public TessBaseAPI() {
        api = lib().TessBaseAPICreate();
    }

    /** Reads {@code <dataPath>/tessdata/<lang>.traineddata}; dataPath may end with '/' or not. */
    public boolean init(String dataPath, String lang) {
        File tessdata = new File(dataPath, "tessdata");
        File data = new File(tessdata, lang + ".traineddata");
        if (!data.isFile()) throw new IllegalArgumentException("Data file not found at " + data);
        if (api == null) api = lib().TessBaseAPICreate(); // tess-two allows init again after end
        return lib().TessBaseAPIInit3(api, tessdata.getPath() + File.separator, lang) == 0;
    }

    public void setImage(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] rgb = new byte[w * h * 3];
        for (int i = 0; i < argb.length; i++) {
            rgb[3 * i] = (byte) (argb[i] >> 16);
            rgb[3 * i + 1] = (byte) (argb[i] >> 8);
            rgb[3 * i + 2] = (byte) argb[i];
        }
        lib().TessBaseAPISetImage(api(), rgb, w, h, 3, 3 * w); // tesseract copies the pixels
    }

    public String getUTF8Text() {
        Pointer text = lib().TessBaseAPIGetUTF8Text(api());
        if (text == null) return null;
        try {
            return text.getString(0, "UTF-8").trim();
        } finally {
            lib().TessDeleteText(text);
        }
    }

    public void clear() {
        lib().TessBaseAPIClear(api());
    }

    public void end() {
        if (api != null) {
            lib().TessBaseAPIEnd(api);
            lib().TessBaseAPIDelete(api);
            api = null;
        }
    }
}
