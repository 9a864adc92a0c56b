/*
 * Implements fourteen fixed photo effects, each built from a few 4x5 colour matrices that combine
 * merges into one. filter then applies that matrix to every pixel, with optional glow and
 * vignette. saturation, contrast and channels build single steps, and combine chains them so the
 * first argument acts first. filter reads the source one row at a time, transforms red, green and
 * blue with the matrix, clamps each to 0 to 255 and writes into a new ARGB_8888 bitmap; alpha is
 * copied from the source.
 */
package com.rf.otg.imagefilter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;

/**
 * The photo effects. Each one returns a new bitmap of the same size and leaves its input as it
 * was, so one preview can be filtered again and again. Colours go through a ColorMatrix; some
 * effects also darken the corners (vignette) or lighten the image by screening it over itself
 * (glow). The pixels are worked one row at a time, so a full-size photo needs only one row of
 * extra memory.
 */
public class ImageFilterCustomEffect {

    /** sunny: brighter and warmer, a little more colour. */
    public Bitmap applyEffect1(Bitmap src) {
        return filter(src, combine(contrast(1.1f, 15), saturation(1.2f), channels(1.08f, 1.04f, 0.92f)), 0, false);
    }

    /** expose: overexposed, as with a longer exposure. */
    public Bitmap applyEffect2(Bitmap src) {
        return filter(src, combine(channels(1.35f, 1.35f, 1.35f), contrast(0.95f, 10)), 0, false);
    }

    /** mystery: washed-out cold colours, darker, with dark corners. */
    public Bitmap applyEffect3(Bitmap src) {
        return filter(src, combine(saturation(0.4f), channels(0.85f, 0.95f, 1.1f), contrast(1.15f, -20)), 0.6f, false);
    }

    /** enhance: more contrast and colour. */
    public Bitmap applyEffect4(Bitmap src) {
        return filter(src, combine(contrast(1.25f, 0), saturation(1.35f)), 0, false);
    }

    /** warm: more red, less blue. */
    public Bitmap applyEffect5(Bitmap src) {
        return filter(src, combine(channels(1.15f, 1.02f, 0.85f), contrast(1.05f, 5)), 0, false);
    }

    /** retro: faded yellowish print with soft dark corners. */
    public Bitmap applyEffect6(Bitmap src) {
        return filter(src, combine(saturation(0.6f), contrast(0.8f, 10), channels(1.05f, 1.0f, 0.8f)), 0.3f, false);
    }

    /** grayscale: luminance only. */
    public Bitmap applyEffect7(Bitmap src) {
        return filter(src, saturation(0), 0, false);
    }

    /** monochrome: black and white with hard contrast. */
    public Bitmap applyEffect8(Bitmap src) {
        return filter(src, combine(saturation(0), contrast(1.6f, 0)), 0, false);
    }

    /** vintage: sepia with dark corners. */
    public Bitmap applyEffect9(Bitmap src) {
        ColorMatrix sepia = new ColorMatrix(new float[] {
                0.393f, 0.769f, 0.189f, 0, 0,
                0.349f, 0.686f, 0.168f, 0, 0,
                0.272f, 0.534f, 0.131f, 0, 0,
                0, 0, 0, 1, 0 });
        return filter(src, combine(sepia, contrast(0.9f, 10)), 0.5f, false);
    }

    /** cherry: pink-red tint. */
    public Bitmap applyEffect10(Bitmap src) {
        return filter(src, combine(channels(1.2f, 0.9f, 1.0f), saturation(1.15f), contrast(1.05f, 5)), 0, false);
    }

    /** dawn: soft purple-orange light. */
    public Bitmap applyEffect11(Bitmap src) {
        return filter(src, combine(channels(1.1f, 0.92f, 1.08f), contrast(0.9f, 15), saturation(0.9f)), 0, false);
    }

    /** glow: the image screened over itself, so the light parts bloom. */
    public Bitmap applyEffect12(Bitmap src) {
        return filter(src, contrast(1.0f, 10), 0, true);
    }

    /** fade: lifted blacks, lower contrast and less colour. */
    public Bitmap applyEffect13(Bitmap src) {
        return filter(src, combine(saturation(0.7f), contrast(0.7f, 20)), 0, false);
    }

    /** burnt: hard contrast, strong orange colours and deep dark corners. */
    public Bitmap applyEffect14(Bitmap src) {
        return filter(src, combine(contrast(1.4f, -10), saturation(1.3f), channels(1.1f, 0.95f, 0.8f)), 0.8f, false);
    }

    private static ColorMatrix saturation(float saturation) {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(saturation);
        return cm;
    }

    /**
     * Scales each channel around mid-grey by scale, then adds offset.
     */
    private static ColorMatrix contrast(float scale, float offset) {
        // The translate keeps the value 128 fixed. With scale 1.25 and offset 0 it is -32, so 128
        // stays 128, 200 becomes 218 and 50 becomes 30.5 before clamping.
        float translate = (1f - scale) * 128f + offset;
        return new ColorMatrix(new float[] {
                scale, 0, 0, 0, translate,
                0, scale, 0, 0, translate,
                0, 0, scale, 0, translate,
                0, 0, 0, 1, 0 });
    }

    private static ColorMatrix channels(float red, float green, float blue) {
        ColorMatrix cm = new ColorMatrix();
        // Channel values pushed above 255 by a scale over 1 are clamped later, in filter.
        cm.setScale(red, green, blue, 1f);
        return cm;
    }

    /**
     * One matrix that applies the given ones in order.
     */
    private static ColorMatrix combine(ColorMatrix... steps) {
        ColorMatrix cm = new ColorMatrix();
        for (ColorMatrix step : steps) {
            // postConcat puts each step after the ones before it, so combine(a, b) applies a to
            // the colour first and then b; the order matters because contrast and channel scaling
            // do not commute.
            cm.postConcat(step);
        }
        return cm;
    }

    /**
     * @param vignette how much the corners darken, from 0 (not at all) to 1 (to black)
     * @param glow whether to screen the result over itself afterwards
     */
    private Bitmap filter(Bitmap src, ColorMatrix colorMatrix, float vignette, boolean glow) {
        int width = src.getWidth();
        int height = src.getHeight();
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // getArray gives the 20 values row by row: indexes 0 to 4 make red, 5 to 9 green and 10 to
        // 14 blue, each from r, g, b, a and a constant. The alpha row, 15 to 19, is never read, so
        // alpha passes through unchanged.
        float[] m = colorMatrix.getArray();
        int[] row = new int[width];
        float halfWidth = width / 2f;
        float halfHeight = height / 2f;

        for (int y = 0; y < height; y++) {
            src.getPixels(row, 0, width, 0, y, width, 1);
            // dy, and dx below, map the pixel to -1 at one edge and 1 at the other, so the
            // vignette shape follows the bitmap's aspect ratio; dy is worked out once per row.
            float dy = (y - halfHeight) / halfHeight;
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                int a = Color.alpha(pixel);
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);

                float nr = m[0] * r + m[1] * g + m[2] * b + m[3] * a + m[4];
                float ng = m[5] * r + m[6] * g + m[7] * b + m[8] * a + m[9];
                float nb = m[10] * r + m[11] * g + m[12] * b + m[13] * a + m[14];

                // Glow clamps first so that screen works on 0 to 255, and it runs before the
                // vignette, so the darkened corners are not lifted again.
                if (glow) {
                    nr = screen(clamp(nr));
                    ng = screen(clamp(ng));
                    nb = screen(clamp(nb));
                }
                if (vignette > 0) {
                    float dx = (x - halfWidth) / halfWidth;
                    // 0 at the centre, 1 in the corners
                    float factor = 1f - vignette * (dx * dx + dy * dy) / 2f;
                    nr *= factor;
                    ng *= factor;
                    nb *= factor;
                }
                row[x] = Color.argb(a, clamp(nr), clamp(ng), clamp(nb));
            }
            out.setPixels(row, 0, width, 0, y, width, 1);
        }
        return out;
    }

    /**
     * Screen blend of a channel with half of itself: dark values stay, light values bloom.
     */
    private static float screen(int c) {
        // Example: 0 stays 0, 128 becomes about 160 and 255 stays 255, so the mid-tones lift most.
        return 255f - (255f - c) * (255f - c * 0.5f) / 255f;
    }

    private static int clamp(float value) {
        if (value < 0) {
            return 0;
        }
        if (value > 255) {
            return 255;
        }
        // The cast truncates, so 222.9 becomes 222.
        return (int) value;
    }
}
