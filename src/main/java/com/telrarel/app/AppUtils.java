/*
 * Static helpers shared across the app: bitmap scaling, cropping and checkerboard drawing, plane
 * geometry, intents that open system screens, and package queries. Methods without a Context
 * argument get one from SBApplication.getAppContext(). ColorGradient relies on colorToHex for
 * serialization and on rotatePoint and distance to place gradient points.
 */
package com.telrarel.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.List;

public class AppUtils {
    /**
     * Scales each axis separately, so a 200x100 source resized to 100x100 uses factors 0.5 and 1.0
     * and loses its aspect ratio. A null source yields null, and filtering is off.
     */
    public static Bitmap resizeBitmap(Bitmap src, int width, int height) {
        if (src == null) {
            return null;
        }
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(((float) width) / srcWidth, ((float) height) / srcHeight);
        return Bitmap.createBitmap(src, 0, 0, srcWidth, srcHeight, matrix, false);
    }

    /**
     * Uses the application context, so callers need no Activity.
     */
    public static void showToast(String message) {
        Toast.makeText(SBApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Euclidean distance: (0, 0) to (3, 4) gives 5.
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        float h = x2 - x1;
        float v = y2 - y1;
        return (float) Math.sqrt(h * h + v * v);
    }

    /**
     * Opens the system details screen for this app's package and delivers the result to the
     * fragment's onActivityResult under the given code. The fragment must be attached, because
     * getActivity() is dereferenced.
     */
    static void openAppSettingsForResult(Fragment fragment, int code) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", fragment.getActivity().getPackageName(), null);
        intent.setData(uri);
        fragment.startActivityForResult(intent, code);
    }

    public static void openAppSettings(Fragment fragment) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", fragment.getActivity().getPackageName(), null);
        intent.setData(uri);
        fragment.startActivity(intent);
    }

    /**
     * Same screen as the fragment overload, with the result going to the Activity.
     */
    static void openAppSettingsForResult(Activity activity, int code) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, code);
    }

    static void sendEmail(Context context, String subject, String text) {
        // Subject and text are percent-encoded before being placed in the mailto URI.
        // Both subject and text must be non-null.
        String uri = "mailto:" + "admin@app.example" + "?subject=" +
                Uri.encode(subject) + "&body=" +
                Uri.encode(text);
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle that scheme. The
        // subject doubles as the chooser title.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
        context.startActivity(Intent.createChooser(intent, subject));
    }

    static void rateApp(Context context) {
        String packageName = context.getPackageName();
        openPlayStore(context, packageName);
    }

    /**
     * Treats NameNotFoundException as not installed and any successful lookup as installed.
     */
    public static boolean isPackageInstalled(String packageName) {
        Context context = SBApplication.getAppContext();
        PackageManager mPackageManager = context.getPackageManager();
        try {
            mPackageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    static void openPlayStore(Context context, String packageName) {
        boolean appInGooglePlay = false;
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        List<ResolveInfo> otherApps = context.getPackageManager()
                .queryIntentActivities(rateIntent, 0);
        for (ResolveInfo otherApp: otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                rateIntent.setComponent(componentName);
                context.startActivity(rateIntent);
                appInGooglePlay = true;
                break;
            }
        }
        if (!appInGooglePlay) {
            // this method works with browser only
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Eight uppercase hex digits in ARGB order. Negative ints print unsigned, so Color.BLACK
     * becomes #FF000000, which Color.parseColor reads back.
     */
    public static String colorToHex(int color) {
        return String.format("#%08X", color);
    }

    /**
     * Fills an opaque RGB_565 bitmap with the base color. It then paints the top-left and
     * bottom-right squares of every 2x2-square cell in the darker color.
     */
    static Bitmap createCheckerboardBackground(int width, int height, float squareSize) {
        Log.d("ContentValues", "initializeTransparentBackground with width = " + width + ", height = " + height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.DITHER_FLAG);
        canvas.drawColor(Color.argb(255, 248, 248, 248));
        paint.setColor(Color.argb(255, 216, 216, 216));
        // The compound assignment casts the float sum back to int. With squareSize 10, cells start
        // at 0, 20, 40.
        for(int x=0; x<bitmap.getWidth(); x+= 2.0f*squareSize) {
            for(int y=0; y<bitmap.getHeight(); y+= 2.0f*squareSize) {
                canvas.drawRect(x, y, x + squareSize, y + squareSize, paint);
                canvas.drawRect(x + squareSize, y + squareSize, x + 2 * squareSize, y + 2 * squareSize, paint);
            }
        }
        return bitmap;
    }

    /**
     * Evaluates a cubic Bezier at t with weights (1-t)^3, 3(1-t)^2 t, 3(1-t)t^2 and t^3, writing x
     * to output[0] and y to output[1]. t = 0 gives (x1, y1) and t = 1 gives (x2, y2).
     */
    public static void createBezierPoint(float x1, float y1, float ctrlx1, float ctrly1, float ctrlx2, float ctrly2, float x2, float y2, float t, float[] output) {
        float h = 1 - t;
        output[0] = (float) (x1 * Math.pow(h, 3) + 3 * ctrlx1 * Math.pow(h, 2) * t + 3 * ctrlx2 * (1 - t) * t * t +
                x2 * t * t * t);
        output[1] = (float) (y1 * Math.pow(h, 3) + 3 * ctrly1 * Math.pow(h, 2) * t + 3 * ctrly2 * (1 - t) * t * t +
                y2 * t * t * t);
    }

    /**
     * Rotates by angle radians about (ox, oy) into a new array and leaves point untouched. For
     * example, (2, 1) about (1, 1) by pi/2 gives (1, 2).
     */
    public static float[] rotatePoint(float[] point, float ox, float oy, double angle) {
        float[] returnPoint = new float[2];
        float px = point[0] - ox;
        float py = point[1] - oy;
        returnPoint[0] = (float)(px * Math.cos(angle) - py * Math.sin(angle)) + ox;
        returnPoint[1] = (float)(px * Math.sin(angle) + py * Math.cos(angle)) + oy;
        return returnPoint;
    }

    /**
     * t is not clamped: between 10 and 20, t = 0.5 gives 15 and t = 2 gives 30.
     */
    public static float lerp(float a, float b, float t) {
        return a + t * (b - a);
    }

    public static void hideKeyboard(Context context, View fromView) {
        InputMethodManager mInputMethodManager
                = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mInputMethodManager.hideSoftInputFromWindow(fromView.getWindowToken(), 0);
    }

    /**
     * Clamps negative x and y to 0, then treats width and height as inclusive right and bottom
     * coordinates capped at the source edge. On a 100-pixel-wide source, x = 10 and width = 50
     * give min(41, 90) = 41 columns.
     */
    public static Bitmap cropBitmap(Bitmap source, int x, int y, int width, int height) {
        x = Math.max(x, 0);
        y = Math.max(y, 0);
        width = Math.min(width + 1 - x, source.getWidth() - x);
        height = Math.min(height + 1 - y, source.getHeight() - y);
        return Bitmap.createBitmap(source, x, y, width, height);
    }


    /**
     * First install time of this app in epoch milliseconds. A lookup failure is rethrown
     * unchecked.
     */
    public static long getFirstInstallTime() {
        Context context = SBApplication.getAppContext();
        long result;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            result = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException ex) {
            throw new RuntimeException();
        }
        return result;
    }

    /**
     * Integer division truncates, so a time 90 minutes ago gives 1.
     */
    public static int hoursSince(long millis) {
        return (int)((System.currentTimeMillis() - millis)/(60*60*1000));
    }
}
