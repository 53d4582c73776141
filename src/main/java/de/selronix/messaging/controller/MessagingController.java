package de.selronix.messaging.controller;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import de.selronix.messaging.proto.ProtobufMessage.Data;
import de.selronix.messaging.proto.ProtobufMessage.EncryptedData;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MessagingController {

    private final String SYMMETRICCIPHERALGORITHM = "AES/CBC/PKCS5Padding";
    private byte[] iv = null;
    private SecretKey symmetricKey = null;
    private byte[] concatenated = null;
    private final CryptoOperations cryptoOperations;




    /**
     * This controller's constructor.
     *
     * @param cryptoOperations An object with implementations for crypto operations to be
     *                         used in this controller.
     */
    public MessagingController(CryptoOperations cryptoOperations) {
        this.cryptoOperations = cryptoOperations;
    }

    /**
     * This method encrypts data for a topic and several recipients. In addition, it creates encrypted messages for the recipients.
     *
     * @param topic            Address of the topic.
     * @param meta             Metadata for the encrypted message.
     * @param unencryptedData The plain data to be encrypted for the topic.
     * @param recipients The public keys of the recipients.
     * @return An EncryptedData object.
     */
    public EncryptedData encrypt(String topic, byte[] meta, Data unencryptedData, byte[]... recipients) {

        // prepare builder
        EncryptedData.Builder encryptedDataBuilder = EncryptedData.newBuilder();

        synchronized (this) {
            // create encrypted data
            encryptedDataBuilder.setEncrypted(ByteString.copyFrom(encryptInternal(unencryptedData.toByteArray())));

            // add meta data
            encryptedDataBuilder.setMeta(ByteString.copyFrom(meta));

            // create topic bytes
            byte[] storeBytes = cryptoOperations.decodeHexString(topic.replace("0x",""));

            // process recipients
            for (byte[] recipient : recipients) {

                // encrypt concatenated passphrase with recipients public key
                byte[] encryptedPassphrase = cryptoOperations.encrypt(concatenated, recipient);

                // create hex for recipient key
                String hashed = this.hash(recipient, storeBytes);

                // store recipient entry
                encryptedDataBuilder.putRecipients(hashed,  ByteString.copyFrom(encryptedPassphrase));
            }
        }

        return encryptedDataBuilder.build();
    }


    /**
     * This method decrypts data using one of the own key pairs. The privateKey must belong to the receipientPubKey.
     *
     * @param storeAddress  Address of the store being accessed.
     * @param encryptedData The EncryptedData object to be decrypted.
     * @param privateKey    The private key corresponding to receipientPubKey.
     * @param receipientPubKey    A public key corresponding to the privateKey.
     * @return The decrypted data in a Data object.
     */
    public Data decrypt(String storeAddress, EncryptedData encryptedData, byte[] privateKey, byte[] receipientPubKey) {

        // create topic bytes
        byte[] storeBytes = cryptoOperations.decodeHexString(storeAddress.replace("0x",""));

        // create hex for recipient key
        String hashed = this.hash(receipientPubKey, storeBytes);

        // get encrypted passphrase for the recipient
        ByteString recipientObj = encryptedData.getRecipientsMap().get(hashed);

        // validate
        if (recipientObj == null) {
            // decryption not possible - recepient unknown
            return null;
        }
        byte[] encryptedPassPhrase = recipientObj.toByteArray();

        // decrypt passphrase
        try {
            byte[] decryptedPassPhrase = cryptoOperations.decrypt(encryptedPassPhrase, privateKey);
            ArrayList<byte[]> splitted = splitSecretAndIV(decryptedPassPhrase);

            // create cipher
            Cipher cipher = Cipher.getInstance(SYMMETRICCIPHERALGORITHM);
            SecretKey originalKey = new SecretKeySpec(splitted.get(1), 0, splitted.get(1).length, "AES");

            // initialize
            cipher.init(Cipher.DECRYPT_MODE, originalKey, new IvParameterSpec(splitted.get(0)));

            // decrypt data object
            byte[] decryptedData = cipher.doFinal(encryptedData.getEncrypted().toByteArray());

            return Data.parseFrom(decryptedData);

        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
    

    /**
     * Upload an `EncryptedData` message.
     *
     * @param encryptedData The EncryptedData object to be uploaded.
     * @return The reference of the uploaded data in the remote storage.
     * @throws IOException
     */
    public String upload(EncryptedData encryptedData, LocalStorage localStorage, RemoteStorage remoteStorage) throws IOException {
        String ref = remoteStorage.write(encryptedData.toByteArray());
        localStorage.write(ref, encryptedData.toByteArray());
        return ref;
    }


    /**
     * Download data and deserialize it into a `EncryptedData` object. If data is
     * stored locally, the remote storage will not be used.
     *
     * @param ref The reference of the data.
     * @return The `EncryptedData` object.
     * @throws IOException
     */
    public EncryptedData download(String ref, LocalStorage localStorage, RemoteStorage remoteStorage) throws IOException {
        // check local storage
        byte[] data = localStorage.read(ref);
        // if unknown, get it from the remote storage
        if(data == null) {
            data = remoteStorage.read(ref);
            localStorage.write(ref, data);
        }
        return EncryptedData.parseFrom(data);
    }

    /**
     * This method encrypts a byte array message with a random secret and an initialization vector (IV). This is mostly used for encrypting the data object.
     *
     * @param message A message to be encrypted.
     * @return The encrypted message.
     */
    private byte[] encryptInternal(byte[] message) {

        // create a fresh key and iv for this message
        createSymmetricPassphrase();

        try {
            // create cipher
            Cipher cipher = Cipher.getInstance(SYMMETRICCIPHERALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, this.symmetricKey, new IvParameterSpec(iv));
            return cipher.doFinal(message);

        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * This method creates a symmetric key for encryption of the data object.
     *
     */
    private synchronized void createSymmetricPassphrase() {

        this.symmetricKey = cryptoOperations.generateSecretKey();
        SecureRandom randomSecureRandom = new SecureRandom();
        this.iv = new byte[16];
        randomSecureRandom.nextBytes(this.iv);
        byte[] encodedKey = this.symmetricKey.getEncoded();
        this.concatenated = new byte[this.iv.length + encodedKey.length];
        System.arraycopy(this.iv, 0, this.concatenated, 0, this.iv.length);
        System.arraycopy(encodedKey, 0, this.concatenated, this.iv.length, encodedKey.length);
    }


    /**
     * Create the hash needed for table lookups.
     * @param recipient
     * @param topic
     * @return the hash
     */
    final private String hash(byte[] recipient, byte[] topic) {
        byte[] merged = cryptoOperations.merge(recipient, topic);
        byte[] hashed = cryptoOperations.sha3(merged);
        return cryptoOperations.toHexString(hashed);
    }

    /**
     * Split a concatenated IV and secret.
     *
     * @param concatenated A byte array consisting of IV + secret in this order.
     * @return A list consisting of (1) the IV and (2) the secret as byte arrays.
     */
    final private ArrayList<byte[]> splitSecretAndIV(byte[] concatenated) {

        // prepare iv and secret
        byte[] iv = Arrays.copyOfRange(concatenated, 0,16);
        byte[] symmetricKey = Arrays.copyOfRange(concatenated,16,concatenated.length);

        // return
        ArrayList<byte[]> splitted =  new ArrayList<>(2);
        splitted.add(0, iv);
        splitted.add(1, symmetricKey);
        return splitted;
    }

    /**
     * Create the purchase message to be posted by the buyer.
     *
     * @param buyerPubKey     Public key of the buyer.
     * @param message         An optional Message (may be null).
     * @param purchaseUrl     The purchase URL.
     * @param conversationKey A secret key for the conversation.
     * @return A Data object.
     */
    public Data buildPurchaseMessage(ByteString buyerPubKey, String message, String purchaseUrl, byte[] conversationKey) {

        Data.Builder dataObjBuilder = Data.newBuilder();

        // put buyer pub key
        dataObjBuilder.putMappings("buyer", buyerPubKey);

        // put Eth Pay URL
        dataObjBuilder.putMappings("ethpayUrl", ByteString.copyFrom(purchaseUrl.getBytes()));

        // put purchaseTime
        long purchaseTime = System.currentTimeMillis();
        dataObjBuilder.putMappings("purchaseTime", ByteString.copyFrom(BigInteger.valueOf(purchaseTime).toByteArray()));

        // generate keys
        byte[] encryptionKey = cryptoOperations.generateSecretKey().getEncoded();
        byte[] authenticationKey = cryptoOperations.generateSecretKey().getEncoded();

        // put keys
        dataObjBuilder.putMappings("encryptionKey", ByteString.copyFrom(encryptionKey));
        dataObjBuilder.putMappings("authenticationKey", ByteString.copyFrom(authenticationKey));
        dataObjBuilder.putMappings("conversationKey", ByteString.copyFrom(conversationKey));

        // put message
        if (message != null && message.length() > 0) {
            dataObjBuilder.putMappings("message", ByteString.copyFrom(message.getBytes()));
        }

        // return
        return dataObjBuilder.build();
    }

    /**
     * Create a direct message. Set `message` to null if you only want to initiate a conversation.
     *
     * @param message                  A Message (may be null).
     * @param suggestedConversationKey A secret key to use in this conversation.
     * @return A Data object.
     */
    public Data buildDirectMessage(String message, byte[] suggestedConversationKey) {

        Data.Builder dataObjBuilder = Data.newBuilder();

        // generate conversation keys
        byte[] encryptionKey = cryptoOperations.generateSecretKey().getEncoded();
        byte[] authenticationKey = cryptoOperations.generateSecretKey().getEncoded();
        // put keys
        dataObjBuilder.putMappings("encryptionKey", ByteString.copyFrom(encryptionKey));
        dataObjBuilder.putMappings("authenticationKey", ByteString.copyFrom(authenticationKey));
        // use suggested conversation key
        dataObjBuilder.putMappings("conversationKey", ByteString.copyFrom(suggestedConversationKey));

        // put message
        if (message != null && message.length() > 0) {
            dataObjBuilder.putMappings("message", ByteString.copyFrom(message.getBytes()));
        }

        // return
        return dataObjBuilder.build();
    }

    /**
     * This message creates a pure text message from a sender.
     * @param senderAddress the address of the message author
     * @param mimeType mime type used for custom content
     * @param messageBytes message content as raw byte array
     * @return a Data object with mappings and no feed.
     */
    public Data buildMessage(String senderAddress, String mimeType, byte[] messageBytes) {

        Data.Builder dataObjBuilder = Data.newBuilder();

        // set sender
        byte[] senderBytes = cryptoOperations.decodeHexString(senderAddress.replace("0x",""));
        dataObjBuilder.putMappings("sender", ByteString.copyFrom(senderBytes));

        // set mime type
        dataObjBuilder.putMappings("mime", ByteString.copyFrom(mimeType.getBytes()));

        // put message
        dataObjBuilder.putMappings("message", ByteString.copyFrom(messageBytes));

        // return
        return dataObjBuilder.build();
    }

    public Data extractConversationMessage(byte[] messagePayload) throws InvalidProtocolBufferException {

        // create data object
        Data data = Data.parseFrom(messagePayload);

        // drop the message if a mapping is missing
        if (!data.containsMappings("c") || !data.containsMappings("m") || !data.containsMappings("s")) {
            return null;
        }

        // extract conversation address
        byte[] conversation = data.getMappingsMap().get("c").toByteArray();

        // recalculate sha3 over message
        byte[] message = data.getMappingsMap().get("m").toByteArray();
        byte[] messageSha3 = cryptoOperations.sha3(message);

        // extract signature
        byte[] signature = data.getMappingsMap().get("s").toByteArray();
        String signatureBase64 = new String(cryptoOperations.base64Encode(signature));

        // recover conversation address from signature
        String hexVerifiedConversation = cryptoOperations.ecRecover(messageSha3, signatureBase64);
        String hexConversation = cryptoOperations.toHexString(conversation);

        // check
        if (hexConversation.equals(hexVerifiedConversation)) {
            // return if the message was verified as correctly signed
            return data;
        } else {
            // drop otherwise
            return null;
        }

    }

    /**
     * Create a Data object for a direct message (no feed).
     *
     * @param messageRef Unencrypted data address.
     * @param recipient  Recipient of the message.
     * @return A Data object.
     */
    public Data buildDirectMessageEnvelop(byte[] messageRef, byte[] recipient) {

        Data.Builder dataObjBuilder = Data.newBuilder();

        // build type
        byte[] type = new byte[1];
        type[0] = 0x2A;
        dataObjBuilder.putMappings("t", ByteString.copyFrom(type));

        // build message
        dataObjBuilder.putMappings("m", ByteString.copyFrom(messageRef));

        // build receipient
        dataObjBuilder.putMappings("r", ByteString.copyFrom(recipient));

        // build and return
        return dataObjBuilder.build();
    }


    /**
     * Create a Data object for a message with feed.
     *
     * @param messageRef      The address of the unencrypted message.
     * @param feedUri         The URI of the feed to be used in this message.
     * @param privateFeedKey The signer key used for creating the signature below.
     * @return A Data object
     */
    public Data buildFeedEnvelop(byte[] messageRef,  String feedUri, byte[] privateFeedKey) {

        Data.Builder dataObjBuilder = Data.newBuilder();

        // build type
        byte[] type = new byte[1];
        type[0] = 0x0A;
        dataObjBuilder.putMappings("t", ByteString.copyFrom(type));

        // build signature
        String signature = cryptoOperations.ecSignMessage(feedUri + "/" + cryptoOperations.toHexString(messageRef), privateFeedKey);
        byte[] signatureBytes = cryptoOperations.decodeHexString(signature.replace("0x",""));
        dataObjBuilder.putMappings("s", ByteString.copyFrom(signatureBytes));

        // build message
        dataObjBuilder.putMappings("m", ByteString.copyFrom(messageRef));

        // build feedUri
        byte[] uriBytes = feedUri.getBytes();
        dataObjBuilder.putMappings("f", ByteString.copyFrom(uriBytes));

        // return
        return dataObjBuilder.build();
    }

    /**
     * Create a Data object for a conversation message (no feed).
     *
     * @param messageRef          Unencrypted data address.
     * @param conversationKey          Private key of the conversation.
     * @param conversationAddress Corresponding address.
     * @return A sigend object.
     */
    public Data buildConversationMessageEnvelop(byte[] messageRef, byte[] conversationKey, byte[] conversationAddress) {

        Data.Builder dataObjBuilder = Data.newBuilder();

        // calculate sha3 hash of message
        byte[] sha3Hash = cryptoOperations.sha3(messageRef);

        // build type
        byte[] type = new byte[1];
        type[0] = 0x01;
        dataObjBuilder.putMappings("t", ByteString.copyFrom(type));

        // build signature
        String signatureBase64 = cryptoOperations.ecSign(sha3Hash, conversationKey);
        byte[] signature = cryptoOperations.base64Decode(signatureBase64);
        dataObjBuilder.putMappings("s", ByteString.copyFrom(signature));

        // build conversation address
        dataObjBuilder.putMappings("c", ByteString.copyFrom(conversationAddress));

        // build message
        dataObjBuilder.putMappings("m", ByteString.copyFrom(messageRef));

        return dataObjBuilder.build();
    }


}
