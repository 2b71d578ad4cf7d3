package com.lanvatia;

public class AIEngine {

    /**
     * Called by the speech engine with each result.
     */
    public interface aiengine_callback {
        int run(byte[] id, int type, byte[] data, int size);
    }
}
