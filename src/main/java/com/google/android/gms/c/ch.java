package com.google.android.gms.c;

/** A message that bz can size and write; callers supply the concrete messages. */
public abstract class ch {
    private int size = -1;

    /** The encoded size of this message's fields. */
    protected abstract int computeSize();

    /** Writes this message's fields. */
    public abstract void a(bz output) throws ca;

    /** Computes the encoded size and keeps it for d(). */
    public final int e() {
        size = computeSize();
        return size;
    }

    /** The size that e() last computed, computing it when there is none yet. */
    public final int d() {
        if (size < 0) {
            return e();
        }
        return size;
    }
}
