/*
 * Singleton that binds the native mp3lame library, loaded once at class initialization, and
 * exposes its init, encode, flush and close methods.
 */
package com.lanvatia.lame;

final class Lames {

    private static Lames instance;
    static {
        instance = new Lames();
        // The instance is created before the library loads.
        System.loadLibrary("mp3lame");
    }

    protected native void init(int inSamplerate, int inchannel, int outSamplerate, int outBitrate, int quality);

    protected native int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3buf);

    protected native int flush(byte[] mp3buf);

    protected native void close();

    public static Lames getInstance() {
        return instance;
    }

    private Lames() {

    }
}
