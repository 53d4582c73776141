/*
 * Runs one message through MessagingController end to end and prints what each party gets. The
 * program arguments are joined into a text message from alice, sealed for alice and bob, and
 * uploaded to an in-memory remote store. It is then downloaded through a separate empty local
 * cache, so the bytes are fetched from the remote. Next it tries decryption as alice, bob and a
 * third key pair. Last, it signs a conversation envelope over the stored ref and prints whether
 * extraction accepts it.
 */
package de.selronix.messaging.example;

import de.selronix.messaging.controller.MessagingController;
import de.selronix.messaging.proto.ProtobufMessage.Data;
import de.selronix.messaging.proto.ProtobufMessage.EncryptedData;

import java.nio.charset.StandardCharsets;

import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Keys;
import org.web3j.utils.Numeric;

/** The caller's part: hands the controller its crypto and storages, and runs a message through it. */
public class Example {

    public static void main(String[] args) throws Exception {
        String text = String.join(" ", args);
        Web3jCryptoOperations crypto = new Web3jCryptoOperations();
        MessagingController controller = new MessagingController(crypto);
        InMemoryStorage remote = new InMemoryStorage();

        ECKeyPair alice = Keys.createEcKeyPair();
        ECKeyPair bob = Keys.createEcKeyPair();
        ECKeyPair stranger = Keys.createEcKeyPair();
        String topic = "0x" + Keys.getAddress(Keys.createEcKeyPair());

        Data message = controller.buildMessage(Keys.getAddress(alice), "text/plain", text.getBytes(StandardCharsets.UTF_8));
        // Empty meta bytes; only alice and bob are listed as recipients.
        EncryptedData encrypted = controller.encrypt(topic, new byte[0], message, publicKey(alice), publicKey(bob));
        String ref = controller.upload(encrypted, new InMemoryStorage(), remote);
        EncryptedData downloaded = controller.download(ref, new InMemoryStorage(), remote);
        System.out.println("uploaded as " + ref);

        for (ECKeyPair keys : new ECKeyPair[] {alice, bob, stranger}) {
            // Identity comparison on the loop's own array entries picks the printed name.
            String name = keys == alice ? "alice" : keys == bob ? "bob" : "stranger";
            // Each party uses its own public key, so the stranger gets null and prints "nothing"
            // instead of failing.
            Data data = controller.decrypt(topic, downloaded, privateKey(keys), publicKey(keys));
            System.out.println(name + " gets: " + (data == null ? "nothing"
                    : data.getMappingsMap().get("message").toString(StandardCharsets.UTF_8)));
        }

        ECKeyPair conversation = Keys.createEcKeyPair();
        // The hex ref is decoded to raw bytes to serve as the envelope's message reference.
        Data envelope = controller.buildConversationMessageEnvelop(crypto.decodeHexString(ref),
                privateKey(conversation), Keys.getAddress(publicKey(conversation)));
        boolean verified = controller.extractConversationMessage(envelope.toByteArray()) != null;
        System.out.println("conversation envelope verified: " + verified);
    }

    public static byte[] publicKey(ECKeyPair keys) {
        // Padding to 64 bytes keeps x and y fixed-width when the key's leading bytes are zero and
        // BigInteger would emit fewer bytes.
        return Numeric.toBytesPadded(keys.getPublicKey(), 64);
    }

    public static byte[] privateKey(ECKeyPair keys) {
        return Numeric.toBytesPadded(keys.getPrivateKey(), 32);
    }
}
