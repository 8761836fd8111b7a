/*
 * Stand-in for the extern of the interpreter's standard Buffer class (com.aussom.stdlib.ABuffer):
 * holds a byte array.
 */
package com.aussom.stdlib;

public class ABuffer {
    private byte[] buffer = new byte[0];

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }
}
