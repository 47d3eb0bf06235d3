package com.google.android.gms.c;

import java.io.IOException;

/** Thrown by bz when the buffer has no room left for what is being written. */
public final class ca extends IOException {
    ca(int position, int limit) {
        super("Out of space: position " + position + ", limit " + limit + ".");
    }
}
