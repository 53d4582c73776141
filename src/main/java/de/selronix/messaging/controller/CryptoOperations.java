/*
 * Declares the crypto primitives the messaging controller depends on: public-key wrapping of
 * symmetric keys, EC signing and recovery, SHA-3 hashing, and hex and Base64 conversions.
 */
package de.selronix.messaging.controller;

import javax.crypto.SecretKey;

public interface CryptoOperations {

    public byte[] encrypt(byte[] plainData, byte[] recipientPublicKey);

    public byte[] decrypt(byte[] encryptedData, byte[] privateKey );


    public SecretKey generateSecretKey();
    
    /**
     * ecSign returns Base64 text, which the controller decodes with base64Decode; ecRecover takes
     * that Base64 form back.
     */
    public String ecSign(byte[] hash, byte[] privateKey);
    public String ecSignMessage(String message, byte[] privateKey);
    public String ecRecover(byte[] hash, String sig);

    public byte[] sha3(byte[] data);

    public byte[] merge(byte[]... parts);

    public String toHexString(byte[] data);
    public byte[] decodeHexString(String hex);
    public byte[] base64Encode(byte[] data);
    public byte[] base64Decode(String data);

}
