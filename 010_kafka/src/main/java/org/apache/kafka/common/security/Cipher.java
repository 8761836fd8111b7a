/*
 * Contract for a pluggable cipher: two init hooks, one taking a key name, and encrypt and decrypt
 * pairs for strings and byte arrays.
 */
package org.apache.kafka.common.security;

public interface Cipher {

    void init();

    void init(String workeyName);

    String encrypt(String encryptStr);

    String decrypt(String decryptStr);

    byte[] encrypt(byte[] encryptByte);

    byte[] decrypt(byte[] decryptByte);
}
