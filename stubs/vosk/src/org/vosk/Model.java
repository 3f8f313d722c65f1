/*
 * STAND-IN for the Vosk speech model (org.vosk.Model). The real library and its Russian model
 * can't be had here (no Arm native library, no model download), so this class only checks that the
 * model folder that VoiceController unpacked from the app's assets exists. The README names it.
 */
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {
    /** Fails, as the real model does, when the folder is missing. */
    public Model(String path) throws IOException {
        if (!new File(path).isDirectory()) {
            throw new IOException("Failed to create a model from " + path);
        }
    }

    @Override
    public void close() {
    }
}
