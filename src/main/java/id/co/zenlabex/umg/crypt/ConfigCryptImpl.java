/*
 * Builds AES/CBC ciphers for either direction, reading the key from the system property each time
 * a cipher is made, so a changed property applies to the next cipher; both directions use the one
 * IV constant.
 */
package id.co.zenlabex.umg.crypt;

import id.co.zenlabex.ConfigCrypt;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES dengan key yang sama di kedua sisi link, dari system property umg.crypt.key (16, 24 atau 32 karakter).
 */
public class ConfigCryptImpl implements ConfigCrypt {
    protected static final byte[] IV = "UMG-Connect-IV!!".getBytes();

    protected Cipher createCipher(int mode) throws Exception {
        String key = System.getProperty("umg.crypt.key");
        if (key == null) throw new Exception("System property umg.crypt.key is not set.");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key is used as its UTF-8 bytes, so a non-ASCII character adds bytes and can move the
        // length off a valid AES size, which makes init throw.
        cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(IV));
        return cipher;
    }

    public Cipher getEncryptCipher() throws Exception {
        return createCipher(Cipher.ENCRYPT_MODE);
    }

    /**
     * Despite its name, this gives the decrypting cipher.
     */
    public Cipher getCipher() throws Exception {
        return createCipher(Cipher.DECRYPT_MODE);
    }
}
