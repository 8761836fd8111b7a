/*
 * Implements Cipher with the KeyUtils library, passing workeyName as the key name on every encrypt
 * and decrypt call. Both init methods call KeyUtils.init, and init(String) also replaces the key
 * name. The byte-array methods skip the library for null or empty input and throw CryptException
 * when the library returns null.
 */
package org.apache.kafka.common.security;

import com.huawei.paas2.crypt.KeyUtils;

import org.apache.kafka.common.errors.CryptException;

public class HuaweiCipher implements Cipher {
    /**
     * Default key name, replaced only by init(String).
     */
    private String workeyName = "work.key";

    @Override
    public void init() {
        KeyUtils.init();
    }

    @Override
    public void init(String workeyName) {
        KeyUtils.init();
        this.workeyName = workeyName;
    }

    @Override
    public String encrypt(String encryptStr) {
        return KeyUtils.encrypt(encryptStr, workeyName);
    }

    @Override
    public String decrypt(String decryptStr) {
        // KeyUtils.decrypt gives a char array here, which copyValueOf turns into a String.
        return String.copyValueOf(KeyUtils.decrypt(decryptStr, workeyName));
    }

    @Override
    public byte[] encrypt(byte[] encryptByte) {
        // Null or empty input is returned as the same reference without calling KeyUtils.
        if (encryptByte == null || encryptByte.length == 0) return encryptByte;
        byte[] resultBytes = KeyUtils.encrypt(encryptByte, workeyName);
        if (null == resultBytes) {
            throw new CryptException("Encrypt message failed");
        }
        return resultBytes;
    }

    @Override
    public byte[] decrypt(byte[] decryptByte) {
        // Mirrors encrypt: null or empty input comes back as the same reference.
        if (decryptByte == null || decryptByte.length == 0) return decryptByte;
        byte[] resultBytes = KeyUtils.decrypt(decryptByte, workeyName);
        if (null == resultBytes) {
            throw new CryptException("Decrypt message failed");
        }
        return resultBytes;
    }
}
