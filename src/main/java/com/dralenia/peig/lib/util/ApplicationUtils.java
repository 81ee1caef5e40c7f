/*
 * Static helpers for an Android app. They test the running SDK level, query the package manager
 * for installed packages and this app's version, and load and convert bitmaps from assets,
 * resources and byte arrays. They also log device and display details and report whether Bluetooth
 * and NFC adapters are present. The class holds no state beyond two constant strings, so each
 * method can be called alone and in any order. Several methods catch their own failures and return
 * a sentinel instead: false, -1 or null.
 */
package com.dralenia.peig.lib.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class ApplicationUtils {
    private static final String LOG_TAG = "ApplicationUtils";
    /**
     * Format used by getVersionName, with the name first and then the code after a "b":
     * versionName "1.2" with versionCode 34 gives "1.2 (b34)".
     */
    private static final String VERSION_TOKEN = "%s (b%s)";

    /**
     * True when the device runs API level 8 or higher; the debug line is written only on the true
     * path.
     */
    public static boolean isSdk8() {
        if (android.os.Build.VERSION.SDK_INT >= 8) {
            Log.d(LOG_TAG, "isSdk8");
            return true;
        } else {
            return false;
        }
    }

    /**
     * General form of the fixed-level checks around it: on an API 11 device, isSdk(11) returns
     * true and logs "isSdk11", while isSdk(14) returns false and logs nothing.
     */
    public static boolean isSdk(int sdkVersion) {
        if (android.os.Build.VERSION.SDK_INT >= sdkVersion) {
            Log.d(LOG_TAG, "isSdk" + sdkVersion);
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSdk11() {
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            Log.d(LOG_TAG, "isSdk11");
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSdk14() {
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            Log.d(LOG_TAG, "isSdk14");
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSdk17() {
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            Log.d(LOG_TAG, "isSdk17");
            return true;
        } else {
            return false;
        }
    }


    /**
     * Reports whether the package com.android.vending is installed by asking the package manager
     * for its info; a NameNotFoundException means it is absent and yields false.
     */
    public static boolean hasMarket(final Context ctx)
    {
        final PackageManager packageManager = ctx.getPackageManager();
        boolean hasMarket = false;
        try
        {
            packageManager.getPackageInfo("com.android.vending", 0);
            hasMarket = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            hasMarket = false;
        }
        return hasMarket;
    }

    public static int getVersionCode(final Context ctx)
    {
        // Returned unchanged as -1 when the lookup of this app's own package info throws, after
        // the stack trace is printed.
        int version = -1;
        try
        {
            final PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0);
            version = pinfo.versionCode;
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }

        return version;
    }


    public static String getVersionName(final Context ctx)
    {
        // Stays null if the package lookup fails, so callers get null rather than an exception.
        String version = null;
        try
        {
            final PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0);
            version = String.format(VERSION_TOKEN, pinfo.versionName,
                    pinfo.versionCode);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Reads the int value of a field named variableName from class c by reflection, for example a
     * generated resource id class; a missing name or any other reflection failure yields -1.
     */
    public static int getResId(String variableName, Context context, Class<?> c) {
        int resId; // return -1 if resource is not found
        try {
            Field idField = c.getDeclaredField(variableName);
            // For a static field the object passed to getInt is ignored, so passing the Field
            // itself works; an instance field would throw here and fall through to -1.
            resId = idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            resId = -1;
        }
        return resId;
    }

    /**
     * Opens the named asset, decodes it and closes the stream; an IOException returns null, and
     * bytes that do not decode also leave null, because decodeStream returns null for them.
     */
    public static Bitmap getBitmapFromAssets(AssetManager assetManager, String name) {
        Bitmap bitmap = null;
        try {
            InputStream is = assetManager.open(name);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException on reading bitmap(" + name + ") from assets");
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Decodes the drawable resource, then re-encodes it as JPEG at quality 100 into a byte array.
     * JPEG has no alpha channel, so transparency is not kept. If the resource does not decode, the
     * null bitmap makes compress throw, and the catch returns null.
     */
    public static byte[] getByteStreamFromDrawable(Context context, int resourceId) {
        byte[] byteStream = null;
        try {
            BitmapDrawable br = new BitmapDrawable(context.getResources(), getBitmapFromDrawable(context,resourceId));
            Bitmap bitmap = br.getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byteStream = stream.toByteArray();
        } catch (Exception e) {
            Log.e(LOG_TAG, "IOException on reading byte stream(resource id:" + resourceId + ") from drawable");
            e.printStackTrace();
        }
        return byteStream;
    }

    /**
     * Uses the same JPEG encoding as the overload above, but starts from a ready bitmap; a null
     * bitmap is caught and yields null.
     */
    public static byte[] getByteStreamFromDrawable(Context context, Bitmap bitmap) {
        byte[] byteStream = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byteStream = stream.toByteArray();
        } catch (Exception e) {
            Log.e(LOG_TAG, "IOException on convert byte stream from bitmap");
            e.printStackTrace();
        }
        return byteStream;
    }

    public static Bitmap getBitmapFromDrawable(Context context, int drawableId) {
        return BitmapFactory.decodeResource(context.getResources(), drawableId);
    }

    public static Drawable getDrawableFromResource(Context context, int resourceId) {
        return context.getResources().getDrawable(resourceId);
    }

    public static Bitmap getBitmapFromBuffer(byte[] buffer) {
        // Decodes the whole buffer from offset 0; a null buffer throws on buffer.length, and bytes
        // that do not decode give null.
        return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        // The final true turns on filtering while scaling, which smooths the result.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Width is scaled by a fraction and truncated, height by a whole factor: a 200x100 bitmap with
     * 0.75 and 2 becomes 150x200.
     */
    public static Bitmap resizeBitmapScaled(Bitmap bitmap, double scaleWidth, int scaleHeight) {
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleWidth), bitmap.getHeight() * scaleHeight, true);
    }

    /**
     * Logs this app's version name, the default display's size, orientation and density, then the
     * build fields. If the app's own package info cannot be read, NameNotFoundException is thrown
     * before anything is logged.
     */
    @SuppressWarnings("static-access")
    public static void printInfoDisplay(Activity context) throws PackageManager.NameNotFoundException {
        String verName;
        PackageInfo pInfo;
        PackageManager pManager;

        pManager = context.getPackageManager();
        pInfo = pManager.getPackageInfo(context.getPackageName(), 0);
        verName = pInfo.versionName;
        WindowManager wm = (WindowManager)context.getSystemService(context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();


        // Density is read as densityDpi from DisplayMetrics filled through the activity's own
        // window manager.
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int density = metrics.densityDpi;

        Log.d(LOG_TAG, "Version " + verName + ", display " + display.getWidth() + "x" + display.getHeight() + ", display orientation " + display.getOrientation() + ", screen density " + density);

        Log.d(LOG_TAG, String.format(" ** BUILD VERSION SDK: %s", Build.VERSION.SDK_INT));

        Log.d(LOG_TAG, String.format(" ** BUILD BRAND: %s", Build.BRAND));

        Log.d(LOG_TAG, String.format(" ** BUILD MANUFACTURER: %s", Build.MANUFACTURER));

        Log.d(LOG_TAG, String.format(" ** BUILD MODEL: %s", Build.MODEL));

        Log.d(LOG_TAG, String.format(" ** BUILD PRODUCT: %s", Build.PRODUCT));


    }

    /**
     * Check whether Bluetooth is available on device.
     */
    public static final boolean isBluetoothAvailable() {
        // A null default adapter means the device has no Bluetooth support; an adapter that is
        // present but switched off still counts as available.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        return true;
    }

    /**
     * Unlike the Bluetooth check, NFC counts only when an adapter exists and is also enabled.
     */
    public static final boolean isNFCAvailable(Context context) {
        NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            return false;
        }
        return true;
    }
}
