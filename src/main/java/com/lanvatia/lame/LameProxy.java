/*
 * Static front for MP3 encoding: each method passes its arguments unchanged to the object returned
 * by Lames.getInstance() and returns its result. Any encoder state lives there, and this class
 * holds none.
 */
package com.lanvatia.lame;

/**
 * Public entry to the LAME encoder, handing each call on to {@link Lames}.
 */
public final class LameProxy {

    public static void init(int inSamplerate, int inChannel, int outSamplerate, int outBitrate, int quality) {
        Lames.getInstance().init(inSamplerate, inChannel, outSamplerate, outBitrate, quality);
    }

    public static int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        return Lames.getInstance().encode(left, right, samples, mp3buf);
    }

    public static int flush(byte[] mp3buf) {
        return Lames.getInstance().flush(mp3buf);
    }

    public static void close() {
        Lames.getInstance().close();
    }

    /**
     * Private, so the class is only used through its static methods.
     */
    private LameProxy() {
    }
}
