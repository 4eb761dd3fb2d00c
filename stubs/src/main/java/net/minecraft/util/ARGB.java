// Stand-in for Minecraft's net.minecraft.util.ARGB: packs and unpacks 32-bit ARGB colours.
package net.minecraft.util;

public class ARGB {
    public static int alpha(int color) {
        return color >>> 24;
    }

    public static int red(int color) {
        return color >> 16 & 0xFF;
    }

    public static int green(int color) {
        return color >> 8 & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
    }

    public static int color(int red, int green, int blue) {
        return color(255, red, green, blue);
    }

    public static int multiply(int a, int b) {
        return color(alpha(a) * alpha(b) / 255, red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255);
    }

    private static float toLinear(int channel) {
        float c = channel / 255.0F;
        return c <= 0.04045F ? c / 12.92F : (float) Math.pow((c + 0.055F) / 1.055F, 2.4F);
    }

    private static int fromLinear(float linear) {
        float c = linear <= 0.0031308F ? linear * 12.92F : (float) (1.055F * Math.pow(linear, 1.0F / 2.4F) - 0.055F);
        return Math.round(Math.max(0.0F, Math.min(1.0F, c)) * 255.0F);
    }

    public static int srgbLerp(float delta, int from, int to) {
        int a = Math.round(alpha(from) + delta * (alpha(to) - alpha(from)));
        return color(a,
                fromLinear(toLinear(red(from)) + delta * (toLinear(red(to)) - toLinear(red(from)))),
                fromLinear(toLinear(green(from)) + delta * (toLinear(green(to)) - toLinear(green(from)))),
                fromLinear(toLinear(blue(from)) + delta * (toLinear(blue(to)) - toLinear(blue(from)))));
    }
}
