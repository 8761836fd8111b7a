/*
 * Pass-through Cipher: both init methods do nothing, and each encrypt and decrypt returns its
 * argument as the same reference, null included.
 */
package org.apache.kafka.common.security;

public class DefaultCipher implements Cipher {
    @Override
    public void init() {

    }

    @Override
    public void init(String workeyName) {

    }

    @Override
    public String encrypt(String encryptStr) {
        return encryptStr;
    }

    @Override
    public String decrypt(String decryptStr) {
        return decryptStr;
    }

    @Override
    public byte[] encrypt(byte[] encryptByte) {
        return encryptByte;
    }

    @Override
    public byte[] decrypt(byte[] decryptByte) {
        return decryptByte;
    }
}
