/*
 * Copies every byte written into a StreamCache file as well as the wrapped stream;
 * FilterOutputStream's array writes fall back to write(int), so all bytes pass through that one
 * method, and closing shuts the cache before the wrapped stream.
 */
package uno.anahata.mapacho.servlet.io;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An output stream which writes every byte both to the underlying stream and
 * to a cache file.
 *
 */
public class CachingOutputStream extends FilterOutputStream {

    private static final Logger log = LoggerFactory.getLogger(CachingOutputStream.class);

    private final StreamCache cache;
    /**
     * Counts bytes the wrapped stream accepted, used only to locate the failing byte in the error
     * log.
     */
    private long written = 0;

    public CachingOutputStream(OutputStream out, File target) throws IOException {
        super(out);
        cache = new StreamCache(target);
    }

    @Override
    public void close() throws IOException {
        log.debug("CachingStream close() calling cache.close()");
        cache.close();
        log.debug("CachingStream close() calling super.close() to close the underlying stream: " + out);
        
        super.close();
    }

    @Override
    public void flush() throws IOException {
        cache.getStream().flush();
        super.flush();
    }

    @Override
    public void write(int b) throws IOException {
        // The cache gets the byte before the wrapped stream, so a byte whose forward fails is
        // still in the cache file.
        cache.getStream().write(b);
        try {
            super.write(b);
            written++;
        } catch (Exception e) {
            log.error("Exception writing to stream byte# " + written + ":" + b, e);
            e.printStackTrace();
            throw e;
        }
    }
}
