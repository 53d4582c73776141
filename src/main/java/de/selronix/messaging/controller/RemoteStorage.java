/*
 * Content store whose write returns the reference later passed to read.
 */
package de.selronix.messaging.controller;

import java.io.IOException;

public interface RemoteStorage {
    public String write(byte[] data) throws IOException;
    public byte[] read(String ref) throws IOException;
}
