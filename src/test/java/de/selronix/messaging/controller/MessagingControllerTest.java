/*
 * Tests MessagingController against Web3jCryptoOperations and in-memory storages, checking the
 * encrypt and decrypt round trip, the upload and download paths, and the maps inside each built
 * message and envelope. Every test shares the per-instance fields: a fresh key pair each for alice
 * and bob, a throwaway topic, fixed meta bytes and one plain-text Data built from alice's address.
 * Key bytes come from Example.publicKey and Example.privateKey, which give 64 and 32 bytes.
 * Assertions read only what the controller returns, so each test states the contract a change to
 * the controller must keep.
 */
package de.selronix.messaging.controller;

import static de.selronix.messaging.example.Example.privateKey;
import static de.selronix.messaging.example.Example.publicKey;
import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.ByteString;

import de.selronix.messaging.example.InMemoryStorage;
import de.selronix.messaging.example.Web3jCryptoOperations;
import de.selronix.messaging.proto.ProtobufMessage.Data;
import de.selronix.messaging.proto.ProtobufMessage.EncryptedData;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;

class MessagingControllerTest {

    /**
     * One crypto instance is shared by the controller and the tests, so keys and hashes made here
     * match what the controller uses.
     */
    private final Web3jCryptoOperations crypto = new Web3jCryptoOperations();
    private final MessagingController controller = new MessagingController(crypto);
    private final ECKeyPair alice = newKeys();
    private final ECKeyPair bob = newKeys();
    /**
     * The topic is "0x" plus the address of a key pair that is never used again, so it names no
     * participant.
     */
    private final String topic = "0x" + Keys.getAddress(newKeys());
    private final byte[] meta = {1, 2, 3};
    /**
     * Built without the "0x" prefix and reused; protobuf messages compare by value, so the
     * decrypted result can be checked against it with assertEquals.
     */
    private final Data data = controller.buildMessage(Keys.getAddress(alice), "text/plain", bytes("hello"));

    /**
     * Field initializers cannot throw the checked exception of createEcKeyPair under the implicit
     * constructor, so it is rethrown unchecked.
     */
    private static ECKeyPair newKeys() {
        try {
            return Keys.createEcKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static ByteString string(String text) {
        return ByteString.copyFrom(bytes(text));
    }

    @Test
    void encryptedDataKeepsMetaAndDecryptsForEachRecipient() {
        // Sealed for two recipients, so the recipients map must hold two entries, and the meta
        // bytes stay readable without a key.
        EncryptedData encrypted = controller.encrypt(topic, meta, data, publicKey(alice), publicKey(bob));

        assertArrayEquals(meta, encrypted.getMeta().toByteArray());
        assertEquals(2, encrypted.getRecipientsMap().size());
        assertEquals(data, controller.decrypt(topic, encrypted, privateKey(alice), publicKey(alice)));
        assertEquals(data, controller.decrypt(topic, encrypted, privateKey(bob), publicKey(bob)));
    }

    @Test
    void decryptRefusesStrangersAndWrongPrivateKeys() {
        EncryptedData encrypted = controller.encrypt(topic, meta, data, publicKey(alice));
        ECKeyPair stranger = newKeys();

        // A key pair not among the recipients gets null rather than an exception.
        assertNull(controller.decrypt(topic, encrypted, privateKey(stranger), publicKey(stranger)));
        // A listed public key paired with a private key that does not match it must throw
        // IllegalArgumentException instead of returning null.
        assertThrows(IllegalArgumentException.class,
                () -> controller.decrypt(topic, encrypted, privateKey(stranger), publicKey(alice)));
    }

    @Test
    void uploadWritesToRemoteStoreAndLocalCache() throws Exception {
        EncryptedData encrypted = controller.encrypt(topic, meta, data, publicKey(alice));
        InMemoryStorage local = new InMemoryStorage();
        InMemoryStorage remote = new InMemoryStorage();

        // The returned ref must address the same serialized bytes in both stores.
        String ref = controller.upload(encrypted, local, remote);

        assertArrayEquals(encrypted.toByteArray(), remote.read(ref));
        assertArrayEquals(encrypted.toByteArray(), local.read(ref));
    }

    @Test
    void downloadPrefersLocalCacheElseFetchesAndCaches() throws Exception {
        EncryptedData encrypted = controller.encrypt(topic, meta, data, publicKey(alice));
        InMemoryStorage cached = new InMemoryStorage();
        // The remote store given next is empty, so a correct result can only come from the local
        // cache under "ref".
        cached.write("ref", encrypted.toByteArray());
        assertEquals(encrypted, controller.download("ref", cached, new InMemoryStorage()));

        InMemoryStorage remote = new InMemoryStorage();
        // Here the local cache starts empty and the remote files the bytes under their hash, so
        // download must fetch them and then leave a copy in the cache under the same ref.
        String ref = remote.write(encrypted.toByteArray());
        InMemoryStorage local = new InMemoryStorage();
        assertEquals(encrypted, controller.download(ref, local, remote));
        assertArrayEquals(encrypted.toByteArray(), local.read(ref));
    }

    @Test
    void purchaseMessageHoldsBuyerUrlTimeFreshKeysAndOptionalMessage() {
        ByteString buyer = ByteString.copyFrom(publicKey(alice));
        // AES-256 from generateSecretKey, so the encoded key is 32 bytes.
        byte[] conversationKey = crypto.generateSecretKey().getEncoded();
        long before = System.currentTimeMillis();
        Map<String, ByteString> mappings = controller.buildPurchaseMessage(buyer, "hi", "https://pay", conversationKey).getMappingsMap();
        long after = System.currentTimeMillis();

        assertEquals(buyer, mappings.get("buyer"));
        assertEquals(string("https://pay"), mappings.get("ethpayUrl"));
        // The time bytes are read as a signed big-endian integer, and the value must fall between
        // the clock readings taken just before and just after the build.
        long purchaseTime = new BigInteger(mappings.get("purchaseTime").toByteArray()).longValue();
        assertTrue(before <= purchaseTime && purchaseTime <= after);
        assertFreshKeys(mappings, conversationKey);
        assertEquals(string("hi"), mappings.get("message"));

        // Both a null and an empty message must leave out the "message" key entirely.
        assertFalse(controller.buildPurchaseMessage(buyer, null, "https://pay", conversationKey).containsMappings("message"));
        assertFalse(controller.buildPurchaseMessage(buyer, "", "https://pay", conversationKey).containsMappings("message"));
    }

    @Test
    void directMessageHoldsFreshKeysSuggestedKeyAndOptionalMessage() {
        byte[] conversationKey = crypto.generateSecretKey().getEncoded();
        Map<String, ByteString> mappings = controller.buildDirectMessage("hi", conversationKey).getMappingsMap();

        assertFreshKeys(mappings, conversationKey);
        assertEquals(string("hi"), mappings.get("message"));
        assertFalse(controller.buildDirectMessage(null, conversationKey).containsMappings("message"));
    }

    /**
     * Both generated keys must be 32 bytes and differ from each other, and the caller's
     * conversation key must come back byte for byte.
     */
    private void assertFreshKeys(Map<String, ByteString> mappings, byte[] conversationKey) {
        assertEquals(32, mappings.get("encryptionKey").size());
        assertEquals(32, mappings.get("authenticationKey").size());
        assertNotEquals(mappings.get("encryptionKey"), mappings.get("authenticationKey"));
        assertArrayEquals(conversationKey, mappings.get("conversationKey").toByteArray());
    }

    @Test
    void messageDecodesSenderWithOrWithoutPrefix() {
        String sender = Keys.getAddress(alice);
        // The sender is given with "0x" here; its bytes must equal the hex decoding without the
        // prefix, and the build without the prefix must equal the shared data field.
        Map<String, ByteString> mappings = controller.buildMessage("0x" + sender, "text/plain", bytes("hello")).getMappingsMap();

        assertArrayEquals(crypto.decodeHexString(sender), mappings.get("sender").toByteArray());
        assertEquals(string("text/plain"), mappings.get("mime"));
        assertEquals(string("hello"), mappings.get("message"));
        assertEquals(data, controller.buildMessage(sender, "text/plain", bytes("hello")));
    }

    @Test
    void directMessageEnvelopHoldsTypeMessageAndRecipient() {
        byte[] ref = crypto.sha3(bytes("message"));
        Map<String, ByteString> mappings = controller.buildDirectMessageEnvelop(ref, publicKey(bob)).getMappingsMap();

        // The test pins the exact type byte for this envelope; "m" holds the ref and "r" the
        // recipient's 64-byte public key.
        assertArrayEquals(new byte[] {0x2A}, mappings.get("t").toByteArray());
        assertArrayEquals(ref, mappings.get("m").toByteArray());
        assertArrayEquals(publicKey(bob), mappings.get("r").toByteArray());
    }

    @Test
    void feedEnvelopIsSignedByTheFeedKey() throws Exception {
        byte[] ref = crypto.sha3(bytes("message"));
        Map<String, ByteString> mappings = controller.buildFeedEnvelop(ref, "feed://news", privateKey(alice)).getMappingsMap();

        assertArrayEquals(new byte[] {0x0A}, mappings.get("t").toByteArray());
        assertArrayEquals(ref, mappings.get("m").toByteArray());
        assertEquals(string("feed://news"), mappings.get("f"));
        byte[] s = mappings.get("s").toByteArray();
        // The "s" mapping is 65 raw bytes: r in 0 to 31, s in 32 to 63 and v at index 64.
        Sign.SignatureData signature = new Sign.SignatureData(s[64], Arrays.copyOfRange(s, 0, 32), Arrays.copyOfRange(s, 32, 64));
        // The signed text is the feed name, a slash and the ref as hex without a prefix, signed as
        // an Ethereum prefixed message; recovering its key must give alice's address.
        BigInteger signer = Sign.signedPrefixedMessageToKey(bytes("feed://news/" + crypto.toHexString(ref)), signature);
        assertEquals(Keys.getAddress(alice), Keys.getAddress(signer));
    }

    @Test
    void conversationEnvelopVerifiesOnlyUnalteredForItsAddress() throws Exception {
        byte[] ref = crypto.sha3(bytes("message"));
        // The last argument is the 20-byte address of the signing key pair.
        Data envelope = controller.buildConversationMessageEnvelop(ref, privateKey(alice), Keys.getAddress(publicKey(alice)));

        assertEquals(envelope, controller.extractConversationMessage(envelope.toByteArray()));
        // Replacing "m" or swapping "c" for bob's address must make extraction return null, while
        // the untouched bytes come back equal to the envelope.
        Data altered = envelope.toBuilder().putMappings("m", string("other")).build();
        assertNull(controller.extractConversationMessage(altered.toByteArray()));
        Data otherAddress = envelope.toBuilder().putMappings("c", ByteString.copyFrom(Keys.getAddress(publicKey(bob)))).build();
        assertNull(controller.extractConversationMessage(otherAddress.toByteArray()));
    }
}
