/*
 * Produces the backend API key and path by decrypting built-in Base64 strings, chosen according to
 * the configured server name. getKey and getPath both map the home_online_search_server string
 * resource to an index. The key comes from the string at that index and the path from the one
 * after it. Each result is cached in a static field, so the server in effect at the first call is
 * used for the rest of the process. Both getters are synchronized on the class, which guards the
 * lazy caching.
 */
package com.velnenor.home.search.suggest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;

import com.velnenor.home.R;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

public final class ApiConstants {
    private static final byte[] byteArray = new byte[] {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * Each environment has a key array and a path array, each of three fragments joined in order
     * before decoding. The indexes come in pairs: prod is 0 and 1, stage is 2 and 3, dev is 4 and
     * 5.
     */
    private static final String[] sProdArray = new String[] { "b_IKVH0NkAtHvtLvN", "NeUWAZMTTNysqFnH6l", "znmMnvkb09_ShMwg0B-3CrfF3dTJn" };
    private static final String[] sProdPathArray = new String[] { "3ZTcsE4S0NMyJtvIBN", "zSLB2qGC2mxfs", "WVDPLgo5hjtE=" };
    private static final String[] sStageArray = new String[] { "DM9h5EuKgegTLIGjI", "3QYj62OAIXZjJFjMopXdLvBog309", "_ShMwg0B-3CrfF3dTJn" };
    private static final String[] sStagePathArray = new String[] { "zplZJk10UBZkn-Sna6wr", "wN4hAkJKJMsaU0-Ff99qsM", "tnxKCMD73gSFYNDqmxnYTQ" };
    private static final String[] sDevArray = new String[] { "xbkUOkq", "v2Qd6f6", "NMoavNfQ==" };
    private static final String[] sDevPathArray = new String[] { "YSSQFi9qDez5aksxraS-", "VXFSraIV_OzgsFBjRFXLw", "MkxDRuovk6kj4zPiOk3Q_O3" };

    private static String sKey;
    private static String sPath;

    /**
     * Get the placement id for facebook.
     *
     * @return The {@code String}
     */
    public static String getFacebookPlacementId() {
        return "YOUR_FACEBOOK_PLACEMENT_ID";
    }

    /**
     * Get the api key used to authenticate in the backend
     *
     * @param context Context to read the current server info
     * @return The authentication key
     */
    public static synchronized String getKey(Context context) {
        // A null result from decrypt is not kept as a cached value, so the decryption is attempted
        // again on the next call.
        if (sKey == null) {
            sKey = decrypt(getServerToUse(context));
        }
        return sKey;
    }

    /**
     * Get the api path used for the backend
     *
     * @param context Context to read the current server info
     * @return The domain path
     */
    public static synchronized String getPath(Context context) {
        if (sPath == null) {
            // The path index is the key index plus one; for example, STAGE gives 2 for the key and
            // 3 for the path.
            sPath = decrypt(getServerToUse(context)+1);
        }
        return sPath;
    }

    private static int getServerToUse(Context context) {
        String url = context.getResources().getString(R.string.home_online_search_server);
        // Any resource value other than DEV or STAGE, PROD included, selects index 0.
        switch(url) {
            case "DEV":
                return 4;
            case "STAGE":
                return 2;
            case "PROD": // fall through
            default:
                return 0;
        }
    }

    private static String decrypt(int i) {
        String encryptedString;
        switch (i) {
            case 0:
                encryptedString = sProdArray[0] + sProdArray[1]+ sProdArray[2];
                break;
            case 1:
                encryptedString = sProdPathArray[0] + sProdPathArray[1] + sProdPathArray[2];
                break;
            case 2:
                encryptedString = sStageArray[0] + sStageArray[1] + sStageArray[2];
                break;
            case 3:
                encryptedString = sStagePathArray[0] + sStagePathArray[1] + sStagePathArray[2];
                break;
            case 4:
                encryptedString = sDevArray[0] + sDevArray[1] + sDevArray[2];
                break;
            case 5:
                encryptedString = sDevPathArray[0] + sDevPathArray[1] + sDevPathArray[2];
                break;
            default:
                // Only indexes 0 to 5 exist. getServerToUse returns only 0, 2 or 4, so the path
                // index is at most 5.
                throw new IllegalArgumentException("Illegal index");
        }
        return decrypt(encryptedString);
    }

    private static String decrypt(String encryptedString) {
        // result stays null when doFinal rejects the input because of its block size or padding.
        String result = null;
        try {
            Cipher cipher = getCipher();
            // URL_SAFE decoding expects '-' and '_' where standard Base64 has '+' and '/'. The
            // decoded bytes are decrypted in a single doFinal call and read as UTF-8.
            byte[] finalByte = cipher.doFinal(Base64.decode(encryptedString, Base64.URL_SAFE));
            result = new String(finalByte, StandardCharsets.UTF_8);
        } catch (IllegalBlockSizeException | BadPaddingException ignored) {

        }
        return result;
    }

    @SuppressLint("GetInstance")
    private static Cipher getCipher() {
        Cipher cipher = null;
        try {
            SecretKeySpec key = new SecretKeySpec(byteArray, "AES");
            // A transformation of just "AES", with no mode or padding, leaves both to the
            // provider's defaults.
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
        } catch (GeneralSecurityException ignored) {

        }
        return cipher;

    }
}
