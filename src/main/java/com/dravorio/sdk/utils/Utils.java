/*
 * Static helpers: checks whether an optional plugin's library is present by loading one of its
 * classes, hashes text to MD5 hex, and asks the platform about granted permissions and installed
 * packages. PZTwitterHelper uses isPackageInstalled to choose between sending straight to the
 * Twitter app and showing a chooser.
 */
package com.dravorio.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.dravorio.sdk.PZType;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * A plugin is supported when the class that carries it is in the build.
     */
    public static boolean isSupported(PZType.PZPlugin plugin) {
        String className;
        // Each supported plugin maps to one class from its library; any plugin with no case here
        // is reported unsupported without a lookup.
        switch (plugin) {
            case PZ_ADJUST:
                className = "com.adjust.sdk.Adjust";
                break;
            case PZ_APPSFLYER:
                className = "com.appsflyer.AppsFlyerLib";
                break;
            case PZ_FACEBOOK:
                className = "com.facebook.appevents.AppEventsLogger";
                break;
            case PZ_TWITTER:
                className = "com.dravorio.sdk.twitter.PZTwitterHelper";
                break;
            default:
                return false;
        }
        // Throwable is caught so a class that is present but fails to load or link also counts as
        // unsupported instead of crashing the caller.
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, 32 characters.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the 16 digest bytes as a positive number, and %032x pads with leading
            // zeros, so a digest starting with byte 0x0a still gives 32 characters instead of 31.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this only wraps the checked exception.
            throw new IllegalStateException(e);
        }
    }

    public static boolean checkSelfPermission(Context context, String permission) {
        // A null context gives false instead of reaching ContextCompat.
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra package data; a package the package manager does not know
            // throws NameNotFoundException and reads as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
