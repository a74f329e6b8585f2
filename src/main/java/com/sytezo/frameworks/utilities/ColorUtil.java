package com.sytezo.frameworks.utilities;

public class ColorUtil {
    /**
     * The same colour with its alpha replaced, for example (0x80FF0000, 255) gives 0xFFFF0000.
     */
    public static int updateAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
