/*
 * Encrypts a string to Base64 text and decrypts it back with AES, using the password's bytes
 * directly as the key. AES accepts only 16-, 24- or 32-byte keys, so any other password length
 * fails. Every failure returns null. Encrypt returns a 256-byte buffer that holds the Base64 text
 * followed by a zero byte, and Decrypt takes Base64 bytes.
 */
package nn.pia.direct;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DirectCrypto
{
    private static final String Tag = "DirectCrypto";
    private static final String Algorithm = "AES";
    private static final int MaxCodeSize = 256;

    // 復号
    public static synchronized String Decrypt(final byte[] data, final String password)
    {
        try
        {
            final Cipher cipher = Cipher.getInstance(Algorithm);
            final byte[] keyData = password.getBytes();
            final Key key = new SecretKeySpec(keyData, Algorithm);

            cipher.init(Cipher.DECRYPT_MODE, key);

            final byte[] decryptData = Base64.decode(data, Base64.DEFAULT);

            // new String decodes with the platform default charset, which is also what getBytes
            // uses in Encrypt.
            return new String(cipher.doFinal(decryptData));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // 暗号化
    public static synchronized byte[] Encrypt(final String str, final String password)
    {
        try
        {
            final Cipher cipher = Cipher.getInstance(Algorithm);
            final byte[] keyData = password.getBytes();
            final Key key = new SecretKeySpec(keyData, Algorithm);

            cipher.init(Cipher.ENCRYPT_MODE, key);
            final byte[] encryptData = cipher.doFinal(str.getBytes());

            final byte[] base64Encrypt = Base64.encode(encryptData, Base64.DEFAULT);
            // The check uses >= so that index base64Encrypt.length stays inside the buffer for the
            // zero. A 255-byte encoding fits; one of 256 bytes returns null.
            if (base64Encrypt.length >= MaxCodeSize)
            {
                return null;
            }

            final byte[] returnData = new byte[MaxCodeSize];

            for (int i = 0; i < base64Encrypt.length; ++i)
            {
                returnData[i] = base64Encrypt[i];
            }

            // 番兵
            returnData[base64Encrypt.length] = 0;

            return returnData;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
