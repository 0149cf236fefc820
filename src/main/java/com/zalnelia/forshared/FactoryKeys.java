/*
 * Supplies per-server credentials chosen by Config.getServerUsed(). TEST and DEV each map to their
 * own value, and any other server falls to the default branch. The reference key is built from
 * char arrays, while the consumer key and secret are decoded from byte arrays by
 * MD5Utils.decodeHexKey. The consumer key and secret are only available in the free build.
 */
package com.zalnelia.forshared;

import android.content.SharedPreferences;

import com.lanvilor.sdk.client.MD5Utils;
import com.zalnelia.utils.PackageUtils;

public class FactoryKeys {

    // ==========================================
    // Methods
    // ==========================================

    public static String getForSyncRefKey(){

        char[] obfKeyRMMD1 = new char[]{'P', 'R', 'O', 'D', '_', 'K', 'E', 'Y', '_', 'X'};
        char[] obfKeyRMMD2 = new char[]{'D', 'E', 'V', '_', 'K', 'E', 'Y', '_', 'X', 'X'};
        char[] obfKeyRMMD3 = new char[]{'D', 'E', 'V', '_', 'K', 'E', 'Y', '_', 'X', 'X'};

        // Any server other than TEST or DEV returns the first array, so a newly added server type
        // gets the default key without changes here.
        switch (Config.getServerUsed()) {
            case TEST:
                return String.valueOf(obfKeyRMMD3);
            case DEV:
                return String.valueOf(obfKeyRMMD2);
            default:
                return String.valueOf(obfKeyRMMD1);
        }
    }

    public static String getForSharedMusicConsumerKey(final SharedPreferences preferences) {
        // The guard runs before any key material is built, so a non-free build gets an
        // IllegalStateException instead of a key.
        if (!PackageUtils.isFreeVersion()) {
            throw new IllegalStateException("app is not free - add keys for paid app");
        }

        byte[] oFSConsKeyRMMD;
        byte[] oFSConsKeyRMMD1;
        byte[] oFSConsKeyRMMD2;

        // placeholder key bytes
        oFSConsKeyRMMD = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        oFSConsKeyRMMD1 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        oFSConsKeyRMMD2 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        // The arrays map in reverse suffix order: TEST uses the one ending in 2, DEV the one
        // ending in 1, and every other server the unsuffixed one.
        switch (Config.getServerUsed()) {
            case TEST:
                return MD5Utils.decodeHexKey(oFSConsKeyRMMD2);
            case DEV:
                return MD5Utils.decodeHexKey(oFSConsKeyRMMD1);
            default:
                return MD5Utils.decodeHexKey(oFSConsKeyRMMD);
        }
    }

    public static String getForSharedMusicConsumerSecret(final SharedPreferences preferences) {
        if (!PackageUtils.isFreeVersion()) {
            throw new IllegalStateException("app is not free - add keys for paid app");
        }

        byte[] oFSConsSecretRMMD;
        byte[] oFSConsSecretRMMD1;
        byte[] oFSConsSecretRMMD2;

        // placeholder secret bytes
        oFSConsSecretRMMD = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        oFSConsSecretRMMD1 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        oFSConsSecretRMMD2 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        // Same server mapping as the consumer key, but the secret arrays hold 20 bytes where the
        // key arrays hold 16.
        switch (Config.getServerUsed()) {
            case TEST:
                return MD5Utils.decodeHexKey(oFSConsSecretRMMD2);
            case DEV:
                return MD5Utils.decodeHexKey(oFSConsSecretRMMD1);
            default:
                return MD5Utils.decodeHexKey(oFSConsSecretRMMD);
        }
    }

}
