/*
 * Holds a fill that is either a solid color or a linear or radial gradient of colors, stops and
 * two points, and applies it to a Paint. applyToPaint maps the stored points into drawing space on
 * each call, while scaleX and scaleY rescale them in place. serialize and deserialize convert to
 * and from semicolon-separated text. Setters keep the passed arrays by reference, so scaling also
 * changes the caller's arrays.
 */
package com.telrarel.app;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.Log;

public class ColorGradient {
    // 0: solid color, 1: linear gradient, 2: radial gradient
    private int type = 0;
    private int solidColor = Color.BLACK;
    private int[] colors;
    private float[] startPoint;
    private float[] endPoint;
    private float[] stops;

    /**
     * For type 0, sets solidColor and clears the shader. Otherwise it rotates both points by
     * -degrees about (centerX, centerY), subtracts deltas and divides by coeffx/coeffy. For
     * example, start (110, 50), center (100, 50), 90 degrees, deltas (20, 10) and coeffs 2 give
     * (40, 15). Type 1 makes a linear gradient and type 2 a radial one centered on the start, with
     * radius equal to the distance to the end. Both use mirror tiling. Other types leave the
     * previous shader in place.
     */
    public void applyToPaint(Paint paint, float[] deltas, float coeffx, float coeffy, float degrees,
                             float centerX, float centerY) {
        paint.setColor(solidColor);
        if (type == 0) {
            paint.setShader(null);
            return;
        }
        double radians = Math.toRadians(-degrees);
        float[] sp = AppUtils.rotatePoint(startPoint, centerX, centerY, radians);
        sp[0] -= deltas[0]; sp[0] /= coeffx;
        sp[1] -= deltas[1]; sp[1] /= coeffy;
        float[] ep = AppUtils.rotatePoint(endPoint, centerX, centerY, radians);
        ep[0] -= deltas[0]; ep[0] /= coeffx;
        ep[1] -= deltas[1]; ep[1] /= coeffy;
        if (type == 1) {
            paint.setShader(new LinearGradient(
                    sp[0], sp[1], ep[0], ep[1], colors, stops, Shader.TileMode.MIRROR));
        } else if (type == 2) {
            paint.setShader(new RadialGradient(
                    sp[0], sp[1], AppUtils.distance(sp[0], sp[1], ep[0], ep[1]),
                    colors, stops, Shader.TileMode.MIRROR));
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStartPoint(float[] point) {
        this.startPoint = point;
    }

    public void setEndPoint(float[] point) {
        this.endPoint = point;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void setStops(float[] stops) {
        this.stops = stops;
    }

    public void setSolidColor(int color) {
        this.solidColor = color;
    }

    public void scaleX(float scaleX) {
        Log.d("ColorAndGradient", "scalePoints: " + scaleX);
        if (startPoint != null && endPoint != null) {
            startPoint[0] *= scaleX;
            endPoint[0] *= scaleX;
        }
    }

    public void scaleY(float scaleY) {
        Log.d("ColorAndGradient", "scalePoints: " + scaleY);
        if (startPoint != null && endPoint != null) {
            startPoint[1] *= scaleY;
            endPoint[1] *= scaleY;
        }
    }

    /**
     * Writes "type;" and then the solid hex, or colors, start, end and stops, each section ending
     * in ';' and each list item followed by a comma. An example is
     * 1;#FF000000,#FFFFFFFF,;0.0,0.0;10.0,0.0;0.0,1.0,;. Gradient types need colors, both points
     * and stops set.
     */
    public static String serialize(ColorGradient colorGradient) {
        StringBuilder sb = new StringBuilder();
        sb.append(colorGradient.type);
        sb.append(';');
        if (colorGradient.type == 0) {
            sb.append(AppUtils.colorToHex(colorGradient.solidColor));
        } else {
            for(int color: colorGradient.colors) {
                sb.append(AppUtils.colorToHex(color));
                sb.append(',');
            }
            sb.append(';');
            sb.append(colorGradient.startPoint[0]); sb.append(',');
            sb.append(colorGradient.startPoint[1]); sb.append(";");
            sb.append(colorGradient.endPoint[0]); sb.append(',');
            sb.append(colorGradient.endPoint[1]); sb.append(";");
            for (float stop: colorGradient.stops) {
                sb.append(stop); sb.append(',');
            }
            sb.append(';');
        }
        return sb.toString();
    }

    /**
     * String.split drops trailing empty strings, so the trailing commas add no empty entries.
     * Malformed numbers or colors throw.
     */
    public static ColorGradient deserialize(String data) {
        ColorGradient result = new ColorGradient();
        String[] majorSplits = data.split(";");
        result.type = Integer.parseInt(majorSplits[0]);
        if (result.type == 0) {
            result.solidColor = Color.parseColor(majorSplits[1]);
            return result;
        } else {
            String[] strs;
            strs = majorSplits[1].split(",");
            result.colors = new int[strs.length];
            for(int i=0; i < strs.length; i++) {
                result.colors[i] = Color.parseColor(strs[i]);
            }
            strs = majorSplits[2].split(",");
            result.startPoint = new float[] {
                    Float.parseFloat(strs[0]),
                    Float.parseFloat(strs[1])};
            strs = majorSplits[3].split(",");
            result.endPoint = new float[] {
                    Float.parseFloat(strs[0]),
                    Float.parseFloat(strs[1])};
            strs = majorSplits[4].split(",");
            result.stops = new float[strs.length];
            for(int i=0; i < result.stops.length; i++) {
                result.stops[i] = Float.parseFloat(strs[i]);
            }
        }
        return result;
    }
}
