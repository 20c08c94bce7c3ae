/*
 * Encrypts and decrypts a short string with AES in CBC mode. The key text comes from the
 * "chiper_pref" shared preferences, and the IV is kept in a file named "iv_gp" under a directory
 * the caller gives. encrypt lets the cipher pick a fresh IV, writes it to that file and returns
 * Base64 cipher text. decrypt reads the IV back from the same file and undoes the Base64 and
 * cipher steps. A round trip works only when both calls get the same preference key and directory.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.dalrivik.portal.activity.BaseActivity;

public final class AesCipherHelper {

    /**
     * @return Base64 encoded cipher text
     */
    public static byte[] encrypt(final String prefKeyForAesKey, final String gpAccountNo, final File path)
            throws IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException,
            IOException, BadPaddingException, NoSuchPaddingException {
        final SharedPreferences sharedPref = BaseActivity.getAppContext().getSharedPreferences("chiper_pref", Context.MODE_PRIVATE);
        // The key string must be present, or it is null and getBytes throws. Its byte length must
        // be 16, 24 or 32, or init throws InvalidKeyException.
        final String aesKey = sharedPref.getString(prefKeyForAesKey, null);

        final SecretKeySpec skeySpec = new SecretKeySpec(aesKey.getBytes(), "AES");
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // No IV is passed, so the cipher generates a random one here, and getIV below returns it.
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        // The plaintext bytes here and the decrypted string later both use the platform default
        // charset.
        final byte[] encrypted = Base64.encode(cipher.doFinal(gpAccountNo.getBytes()), Base64.DEFAULT);

        final File ivFile = new File(path, "iv_gp");

        // The file is created ahead of time only when missing. A creation failure is only printed,
        // and the write below still tries to open the file.
        if (!ivFile.exists()) {
            path.mkdirs();

            try {
                ivFile.createNewFile();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        // Every call overwrites the IV file, so only the latest encrypted value stays decryptable.
        // A write failure is thrown, so no cipher text is returned without its IV.
        try (final FileOutputStream stream = new FileOutputStream(ivFile.getAbsolutePath())) {
            stream.write(cipher.getIV());

        } catch (final IOException e) {
            e.printStackTrace();
            throw e;
        }

        return encrypted;
    }

    /**
     * @return decrypted text
     */
    public static String decrypt(final String prefKeyForAesKey, final byte[] encryptedText, final File path)
            throws IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, NoSuchPaddingException, IOException, InvalidAlgorithmParameterException {
        final SharedPreferences sharedPref = BaseActivity.getAppContext().getSharedPreferences("chiper_pref", Context.MODE_PRIVATE);
        final String aesKey = sharedPref.getString(prefKeyForAesKey, null);

        final File ivFile = new File(path, "iv_gp");
        DebugLog.logDebug("iv path=" + path + "iv");
        // Without an IV file there is nothing to decrypt with, so an empty string is returned
        // instead of an exception.
        if (!ivFile.exists()) {
            return "";
        }

        final byte[] b;
        try (final FileInputStream stream = new FileInputStream(ivFile.getAbsolutePath())) {
            // The whole file is used as the IV, and AES in CBC mode needs exactly 16 bytes, or
            // init throws InvalidAlgorithmParameterException.
            b = new byte[stream.available()];
            stream.read(b);
        }
        final IvParameterSpec iv = new IvParameterSpec(b);

        final SecretKeySpec skeySpec = new SecretKeySpec(aesKey.getBytes(), "AES");
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        // The input is Base64 text as produced by encrypt. A wrong key or IV usually shows up here
        // as a BadPaddingException.
        final byte[] decrypted = cipher.doFinal(Base64.decode(encryptedText, Base64.DEFAULT));
        return new String(decrypted);
    }

}
