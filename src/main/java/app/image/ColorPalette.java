/*
 * Builds an 11-color palette from one base color: black first, then five tints growing darker
 * toward the base, the base itself, and four shades stepping down to half-way toward black.
 */
package app.image;

import android.graphics.Color;

public class ColorPalette {

    public static int[] paletteOf(int baseColor) {

        // Index 0 is plain black whatever the base color is.
        int[] colors = new int[11];

        colors[0] = Color.BLACK;
        colors[1] = shadeColor(baseColor, 0.9);
        colors[2] = shadeColor(baseColor, 0.7);
        colors[3] = shadeColor(baseColor, 0.5);
        colors[4] = shadeColor(baseColor, 0.333);
        colors[5] = shadeColor(baseColor, 0.166);
        colors[6] = shadeColor(baseColor, 0.000);
        colors[7] = shadeColor(baseColor, -0.125);
        colors[8] = shadeColor(baseColor, -0.25);
        colors[9] = shadeColor(baseColor, -0.375);
        colors[10] = shadeColor(baseColor, -0.5);

        return colors;

    }
    // Положительный percent осветляет цвет к белому, отрицательный затемняет к чёрному
    public static int shadeColor(int color, double percent) {
        double t=percent<0?0:255, p=percent<0?percent*-1:percent;
        int R=Color.red(color), G=Color.green(color), B=Color.blue(color);
        // Example: a red channel of 100 with 0.5 gives round(155*0.5)=78, so 178; with -0.25 it
        // gives round(-25)=-25, so 75.
        return Color.rgb((int) (Math.round((t-R)*p)+R), (int) (Math.round((t-G)*p)+G), (int) (Math.round((t-B)*p)+B));
    }

}
