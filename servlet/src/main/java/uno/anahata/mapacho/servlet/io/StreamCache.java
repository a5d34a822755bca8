package uno.anahata.mapacho.servlet.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A cache file that takes a copy of the bytes of one stream.
 */
public class StreamCache {

    private final OutputStream stream;

    /**
     * Opens the target file for writing, making its folder when missing.
     *
     * @param target the cache file
     * @throws IOException if the file cannot be opened
     */
    public StreamCache(File target) throws IOException {
        target.getAbsoluteFile().getParentFile().mkdirs();
        stream = new BufferedOutputStream(new FileOutputStream(target));
    }

    /**
     * @return the stream that takes the cached bytes
     */
    public OutputStream getStream() {
        return stream;
    }

    /**
     * Closes the cache file.
     *
     * @throws IOException if the file cannot be closed
     */
    public void close() throws IOException {
        stream.close();
    }
}
