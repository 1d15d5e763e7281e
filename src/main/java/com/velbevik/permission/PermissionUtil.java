/*
 * Groups static helpers that open system settings screens, read a hash of the app's signing
 * certificate and check the Android version.
 */
package com.velbevik.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.lifecycle.LifecycleOwner;

import com.velbevik.helpers.LifecycleHelper;
import com.velbevik.tools.ExceptionReporter;
import com.tahiti.R;

import java.security.MessageDigest;

public final class PermissionUtil {
    public static void openAppSettings(int requestCode, LifecycleOwner owner) {
        // The settings screen opens for the package named in the URI, com.tahiti, and the result
        // comes back under the caller's request code.
        LifecycleHelper.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:com.tahiti")), requestCode, owner);
    }

    public static void openWirelessSettings(LifecycleOwner owner) {
        // Uses the fixed request code 116, so callers must look for that code in their result
        // handling.
        LifecycleHelper.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS),
                116, owner);
    }

    /**
     * Returns the Base64 of the SHA-1 digest of the first signing certificate, or null when there
     * is no signer or any step throws; failures are logged, not rethrown.
     */
    public static String getAppSignature(Context context) {
        String signatureHash = null;
        try {
            // API 28 and later read signers through SigningInfo, since GET_SIGNATURES is
            // deprecated there, while older versions use the signatures array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(),
                                PackageManager.GET_SIGNING_CERTIFICATES)
                        .signingInfo;
                Signature[] signatures = signingInfo.getApkContentsSigners();
                MessageDigest md = MessageDigest.getInstance("SHA");
                if (signatures.length > 0) {
                    md.update(signatures[0].toByteArray());
                    // Base64.DEFAULT ends its output with a newline, which trim removes so that
                    // the hash compares as a bare string.
                    signatureHash = new String(Base64.encode(md.digest(), Base64.DEFAULT)).trim();
                }
            } else {
                Signature[] signatures = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)
                        .signatures;
                if (signatures.length > 0) {
                    Signature signature = signatures[0];
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    signatureHash = new String(Base64.encode(md.digest(), Base64.DEFAULT)).trim();
                }
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
        return signatureHash;
    }

    public static boolean isBeforeAndroid10() {
        // Q is API 29, so these two checks are exact complements.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    public static boolean isAndroid10OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Label of the background location option: the system's own on Android 11+, else the app's string.
     */
    public static CharSequence getBackgroundPermissionLabel(Context context) {
        // getBackgroundPermissionOptionLabel exists only from API 30, which is why the version is
        // checked before calling it.
        return isAndroid11OrLater()
                ? context.getPackageManager().getBackgroundPermissionOptionLabel()
                : context.getString(R.string.Allow_all_the_time);
    }

    public static boolean isAndroid11OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}
