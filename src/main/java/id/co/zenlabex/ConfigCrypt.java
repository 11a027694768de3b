/*
 * Declares a source of two Cipher objects, one for encryption; both getters may throw.
 */
package id.co.zenlabex;

import javax.crypto.Cipher;

public interface ConfigCrypt {
    Cipher getEncryptCipher() throws Exception;

    Cipher getCipher() throws Exception;
}
