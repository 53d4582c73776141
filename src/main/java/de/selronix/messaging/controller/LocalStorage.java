/*
 * Key-value byte cache by reference; a null read means not stored.
 */
package de.selronix.messaging.controller;

import java.io.IOException;

public interface LocalStorage {
    public void write(String ref, byte[] data) throws IOException;
    public byte[] read(String ref) throws IOException;
}
