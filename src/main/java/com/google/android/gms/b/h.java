package com.google.android.gms.b;

/**
 * One round over a state object: j and m implement it. A call may read and rewrite the words of
 * that state in place; the two buffers are handed in by the caller.
 */
interface h {
    void ᐧˆ(byte[] input, byte[] output);
}
