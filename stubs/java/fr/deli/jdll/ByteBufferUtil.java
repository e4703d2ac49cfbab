/*
 * Stand-in for the native buffer helpers of the framework (fr.deli.jdll), which is not here:
 * copies of native order values out of a buffer into arrays.
 */
package fr.deli.jdll;

import java.nio.ByteBuffer;

/**
 * Reads arrays out of a buffer, from a byte offset, leaving its position alone.
 */
public final class ByteBufferUtil {
    private ByteBufferUtil() {
    }

    public static void get(float[] dst, int dstIndex, int count, ByteBuffer buffer, int offset) {
        for (int i = 0; i < count; i++) {
            dst[dstIndex + i] = buffer.getFloat(offset + i * Float.BYTES);
        }
    }

    public static void get(short[] dst, int dstIndex, int count, ByteBuffer buffer, int offset) {
        for (int i = 0; i < count; i++) {
            dst[dstIndex + i] = buffer.getShort(offset + i * Short.BYTES);
        }
    }

    public static void get(int[] dst, int dstIndex, int count, ByteBuffer buffer, int offset) {
        for (int i = 0; i < count; i++) {
            dst[dstIndex + i] = buffer.getInt(offset + i * Integer.BYTES);
        }
    }
}
