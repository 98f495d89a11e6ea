package cn.velveza.health.gravidaassistant.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.nathaniel.android.util.Logcat;

/**
 * The search answer comes AES-encrypted and Base64-encoded with the key shared with the server.
 */
public class CipherUtils {

    public static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private static final String KEY = "GravidaAssistant";

    public static String getKey() {
        return KEY;
    }

    /**
     * The plain text of the Base64 {@code text}, or null when it does not decrypt.
     */
    public static String decrypt(final String text, final String key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
            return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            Logcat.e("Decrypt failed!", e);
            return null;
        }
    }

}
