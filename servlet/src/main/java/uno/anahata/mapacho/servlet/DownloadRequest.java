package uno.anahata.mapacho.servlet;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

/**
 * What a download needs of one HttpServletRequest.
 */
public class DownloadRequest {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final long id = SEQUENCE.incrementAndGet();
    private final String path;
    private final Date ifModifiedSince;

    /**
     * @param req the request to download for
     */
    public DownloadRequest(HttpServletRequest req) {
        path = req.getPathInfo();
        long ims = req.getDateHeader("If-Modified-Since");
        ifModifiedSince = ims == -1 ? null : new Date(ims);
    }

    /**
     * @return the sequence number that names this request in the log lines
     */
    public long getId() {
        return id;
    }

    /**
     * @return the If-Modified-Since header, or null when the request has none
     */
    public Date getIfModifiedSince() {
        return ifModifiedSince;
    }

    @Override
    public String toString() {
        return "DownloadRequest #" + id + " " + path + ", ifModifiedSince=" + ifModifiedSince;
    }
}
