package de.selronix.messaging.example;

import de.selronix.messaging.controller.LocalStorage;
import de.selronix.messaging.controller.RemoteStorage;

import java.util.HashMap;
import java.util.Map;

import org.web3j.crypto.Hash;
import org.web3j.utils.Numeric;

/**
 * Stand-in for a real local cache and a real remote store: byte arrays in a map, in memory.
 * As a remote store it files data under the hex Keccak-256 of the data.
 */
public class InMemoryStorage implements LocalStorage, RemoteStorage {

    private final Map<String, byte[]> entries = new HashMap<>();

    public void write(String ref, byte[] data) {
        entries.put(ref, data.clone());
    }

    public String write(byte[] data) {
        String ref = Numeric.toHexStringNoPrefix(Hash.sha3(data));
        write(ref, data);
        return ref;
    }

    public byte[] read(String ref) {
        byte[] data = entries.get(ref);
        return data == null ? null : data.clone();
    }
}
