/*
 * Keeps up to a fixed number of distinct strings in insertion order, dropping the oldest to make
 * room.
 */
package com.daltetra.mcmsdk.utils;

import java.util.ArrayList;

public class RequestCache extends ArrayList<String> {
    private static final long serialVersionUID = 7837250517984027385L;
    private static final int MAX_SIZE = 5;
    private int mMaxSize;

    /**
     * Constructor por defecto
     */
    public RequestCache() {
        mMaxSize = MAX_SIZE;
    }

    /**
     * Constructor con el tamaño máximo de la caché
     */
    public RequestCache(int maxSize) {
        mMaxSize = maxSize;
    }

    @SuppressWarnings("all")
    @Override
    public boolean add(String object) {
        boolean result = false;
        // Duplicates return false without moving; with the default limit of 5 holding a to e,
        // adding f removes a first.
        if (!super.contains(object)) {
            if (this.size() == mMaxSize)
                super.remove(0);
            super.add(object);
            result = true;
        }
        return result;
    }
}
