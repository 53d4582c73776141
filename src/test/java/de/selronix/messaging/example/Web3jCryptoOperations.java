/*
 * Implements CryptoOperations on web3j and BouncyCastle for secp256k1 keys. encrypt and decrypt
 * both go through one ECIES helper that builds the key from its spec and wraps every failure as
 * IllegalArgumentException. ecSign and ecRecover form a pair: both use a base64 string of r, s and
 * v over a hash that is not hashed again, and recovery yields a hex address. ecSignMessage instead
 * signs text with the Ethereum prefix and returns "0x" hex. merge, hex and base64 are plain byte
 * utilities that the signing methods also use.
 */
package de.selronix.messaging.example;

import de.selronix.messaging.controller.CryptoOperations;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Key;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Hash;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;
import org.web3j.utils.Numeric;

/**
 * The caller's crypto on web3j and BouncyCastle: secp256k1 keys, a public key being the 64 bytes x||y
 * and a private key 32 bytes; ECIES for sealing, Keccak-256 for sha3, Ethereum signatures r||s||v.
 */
public class Web3jCryptoOperations implements CryptoOperations {

    /**
     * The provider object is passed straight to each getInstance call, so it never has to be
     * registered globally.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final ECNamedCurveParameterSpec CURVE = ECNamedCurveTable.getParameterSpec("secp256k1");

    public byte[] encrypt(byte[] plainData, byte[] recipientPublicKey) {
        // The 0x04 prefix marks an uncompressed SEC1 point, turning the 64-byte x||y into the 65
        // bytes decodePoint accepts.
        byte[] point = merge(new byte[] {0x04}, recipientPublicKey);
        return ecies(Cipher.ENCRYPT_MODE, plainData, new ECPublicKeySpec(CURVE.getCurve().decodePoint(point), CURVE));
    }

    public byte[] decrypt(byte[] encryptedData, byte[] privateKey) {
        // Signum 1 reads the bytes as unsigned, so a key whose first byte has its high bit set
        // does not turn negative.
        return ecies(Cipher.DECRYPT_MODE, encryptedData, new ECPrivateKeySpec(new BigInteger(1, privateKey), CURVE));
    }

    private byte[] ecies(int mode, byte[] data, java.security.spec.KeySpec keySpec) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("EC", BC);
            // Only encrypt mode builds a public key; decrypt with a key that does not fit the data
            // fails inside the cipher and surfaces as IllegalArgumentException.
            Key key = mode == Cipher.ENCRYPT_MODE ? keyFactory.generatePublic(keySpec) : keyFactory.generatePrivate(keySpec);
            Cipher cipher = Cipher.getInstance("ECIES", BC);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public SecretKey generateSecretKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            return keyGenerator.generateKey();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String ecSign(byte[] hash, byte[] privateKey) {
        // The false flag signs the given bytes as the hash, without hashing them again.
        Sign.SignatureData signature = Sign.signMessage(hash, ECKeyPair.create(privateKey), false);
        // r(32), s(32) and v(1) make 65 bytes, which base64 turns into 88 ASCII characters.
        return new String(base64Encode(merge(signature.getR(), signature.getS(), signature.getV())), StandardCharsets.US_ASCII);
    }

    public String ecSignMessage(String message, byte[] privateKey) {
        Sign.SignatureData signature = Sign.signPrefixedMessage(message.getBytes(StandardCharsets.UTF_8), ECKeyPair.create(privateKey));
        return "0x" + toHexString(merge(signature.getR(), signature.getS(), signature.getV()));
    }

    public String ecRecover(byte[] hash, String sig) {
        // Expects the layout ecSign produces, with v at index 64 after r and s.
        byte[] signature = base64Decode(sig);
        Sign.SignatureData data = new Sign.SignatureData(signature[64],
                Arrays.copyOfRange(signature, 0, 32), Arrays.copyOfRange(signature, 32, 64));
        try {
            BigInteger publicKey = Sign.signedMessageHashToKey(hash, data);
            // The recovered key is padded to 64 bytes, and its 20-byte address is returned as 40
            // hex characters without a prefix.
            return toHexString(Keys.getAddress(Numeric.toBytesPadded(publicKey, 64)));
        } catch (SignatureException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public byte[] sha3(byte[] data) {
        return Hash.sha3(data);
    }

    /**
     * Concatenates the parts in order, for example {1} and {2, 3} give {1, 2, 3}; no parts give an
     * empty array.
     */
    public byte[] merge(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] merged = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, merged, offset, part.length);
            offset += part.length;
        }
        return merged;
    }

    public String toHexString(byte[] data) {
        return Numeric.toHexStringNoPrefix(data);
    }

    public byte[] decodeHexString(String hex) {
        // Numeric strips an optional "0x", so hex with or without the prefix decodes to the same
        // bytes.
        return Numeric.hexStringToByteArray(hex);
    }

    public byte[] base64Encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public byte[] base64Decode(String data) {
        return Base64.getDecoder().decode(data);
    }
}
