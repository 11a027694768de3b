package id.co.zenlabex.umg.crypt;

import id.co.zenlabex.ConfigCrypt;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES dengan key yang sama di kedua sisi link.
 */
public class ConfigCryptImpl implements ConfigCrypt {
    protected static final byte[] KEY = "UMG-Connect-Key!".getBytes();
    protected static final byte[] IV = "UMG-Connect-IV!!".getBytes();

    protected Cipher createCipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }

    public Cipher getEncryptCipher() throws Exception {
        return createCipher(Cipher.ENCRYPT_MODE);
    }

    public Cipher getCipher() throws Exception {
        return createCipher(Cipher.DECRYPT_MODE);
    }
}
