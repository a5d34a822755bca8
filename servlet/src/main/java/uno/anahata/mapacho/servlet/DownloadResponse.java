package uno.anahata.mapacho.servlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.Deflater;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipParameters;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uno.anahata.mapacho.servlet.io.CachingOutputStream;

/**
 * Base for one download. Subclasses supply the body through getInputStream, and the fields here
 * decide which headers sendResponse writes.
 */
public abstract class DownloadResponse {

    private static final Logger log = LoggerFactory.getLogger(DownloadResponse.class);

    protected Date lastModified;
    protected String mimeType;
    protected long contentLength;
    
    //only set in gzipped downloads
    protected long realContentLength;
    protected String contentEncoding;
    protected String versionId;
    protected boolean gz = false;
    protected File cacheTarget;

    protected final DownloadRequest request;
     /* the stream that is still open and will be used for sendResponse */
    private OutputStream effectiveOs;
    
    public DownloadResponse(DownloadRequest request) {
        this.request = request;
    }
 
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
        // HTTP dates carry whole seconds only, so a header sent with milliseconds would never
        // equal the If-Modified-Since value sent back. For example, 1700000000123 becomes
        // 1700000000000.
        if (lastModified != null) {
            //removes the ms so it doesnt cause issues
            this.lastModified = new Date(lastModified.getTime() / 1000 * 1000);
        }
    }
    
    /**
     * The order of wrapping matters. The cache wraps the raw response stream first and gzip wraps
     * the cache, so the cache file receives the compressed bytes. This method also rewrites the
     * length fields, so it has to run before the headers are set.
     */
    private OutputStream getOutputStream(HttpServletResponse resp) throws IOException {
        effectiveOs = resp.getOutputStream();
        
        //always cache first
        if (cacheTarget != null) {
            log.debug("{} wrapping in CachingOutputStream {}", request.getId(), this);
            effectiveOs = new CachingOutputStream(effectiveOs, cacheTarget);
        }
        if (gz) {
            log.debug("{} wrapping in GzipCompressorOutputStream {}", request.getId(), this);
            GzipParameters params = new GzipParameters();
            params.setCompressionLevel(Deflater.BEST_COMPRESSION);
            effectiveOs = new GzipCompressorOutputStream(effectiveOs, params);
        }
        
        // For example, contentLength 5000 becomes realContentLength 5000 and contentLength 0. The
        // client then gets Real-Content-Length: 5000 and no Content-Length.
        if (gz) {
            //keep the uncompressed length for the Real-Content-Length header
            realContentLength = contentLength;
            //the compressed length is unknown, so no Content-Length is sent
            contentLength = 0;
        }
        return effectiveOs;
    }

    public void sendResponse(DownloadRequest dr, HttpServletResponse resp) throws IOException, ServletException {
        try {
            try (InputStream is = getInputStream()) {
                try {
                    if (is == null) {
                        log.error("{} Not Found {}", dr.getId(), this);
                        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                        return;
                    } else if (dr.getIfModifiedSince() != null && this.lastModified != null
                            && !this.lastModified.after(dr.getIfModifiedSince())) {
                        log.debug("{} Not Modified {}", dr.getId(), this);
                        resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
                        return;
                    }
                    // This is taken after the 404 and 304 answers, which send no body, so no cache
                    // file is written for them, and before any header is set because it changes
                    // contentLength and realContentLength, which the header block below reads.
                    OutputStream os = getOutputStream(resp);
                    if (lastModified != null) {
                        log.debug("{} {}:{} {}", dr.getId(), "Last-Modified", lastModified.getTime(), this);
                        log.debug("Last-Modified: " + lastModified.getTime());
                        resp.setDateHeader("Last-Modified", lastModified.getTime());
                    }
                    if (versionId != null) {
                        log.debug("{} {}:{} {}", dr.getId(), "x-java-jnlp-version-id", versionId, this);
                        resp.setHeader("x-java-jnlp-version-id", versionId);
                    }
                    // Zero means no Content-Length header is sent, so an empty body also goes out
                    // without one.
                    if (contentLength != 0) {
                        log.debug("{} {}:{} {}", dr.getId(), "Content-Length", contentLength, this);
                        resp.setContentLengthLong(contentLength);
                    }
                    if (realContentLength != 0) {
                        log.debug("{} {}:{} {}", dr.getId(), "Real-Content-Length", realContentLength, this);
                        resp.setHeader("Real-Content-Length", realContentLength + "");
                    }
                    if (contentEncoding != null) {
                        log.debug("{} {}:{} {}", dr.getId(), "Content-Encoding", contentEncoding, this);
                        resp.setHeader("Content-Encoding", contentEncoding);
                    }
                    if (mimeType != null) {
                        log.debug("{} {}:{} {}", dr.getId(), "Content-Type (MimeType):", mimeType, this);
                        resp.setContentType(mimeType);
                    }

                    log.debug("{} Streaming starts: " + is + " to " + os + " {}", request.getId(), this);
                    // The headers must all be set before this copy, because body bytes commit the
                    // response.
                    IOUtils.copyLarge(is, os);
                    // The stream is flushed but not closed here. It stays reachable through
                    // getEffectiveOs.
                    os.flush();
                    log.debug("{} Streaming ends: " + is + " to " + os + " {}", request.getId(), this);
                } catch (Exception ex) {
                    // The ServletException thrown here is caught again by the outer handler and
                    // wrapped a second time.
                    log.error(dr.getId() + " Exception in sendResponse 1" + dr, ex);
                    throw new ServletException(ex);
                }
            }
        } catch (Exception ex) {
            // This also catches failures from getInputStream itself and from closing the input
            // stream.
            log.error(dr.getId() + " Exception in sendResponse 2" + dr, ex);
            throw new ServletException(ex);
        }
    }

    /**
     * @throws Exception if something goes wrong
     * @return null if not found
     */
    protected abstract InputStream getInputStream() throws Exception;

    @Override
    public String toString() {
        return " "
                + ", lastModified=" + lastModified
                + ", mimeType=" + mimeType
                + ", contentLength=" + contentLength
                + ", realContentLength=" + realContentLength
                + ", contentEncoding=" + contentEncoding
                + ", versionId=" + versionId
                + ", cacheTarget=" + cacheTarget
                + ", gz=" + gz + "\n\t"
                + " request=" + request;
    }

    /**
     * @return the lastModified
     */
    public Date getLastModified() {
        return lastModified;
    }

    /**
     * @return the mimeType
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * @return the contentLength
     */
    public long getContentLength() {
        return contentLength;
    }

    /**
     * @return the realContentLength
     */
    public long getRealContentLength() {
        return realContentLength;
    }

    /**
     * @return the contentEncoding
     */
    public String getContentEncoding() {
        return contentEncoding;
    }

    /**
     * @return the versionId
     */
    public String getVersionId() {
        return versionId;
    }

    /**
     * @param mimeType the mimeType to set
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
    
    /**
     * @param contentEncoding the contentEncoding to set
     */
    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    /**
     * @param versionId the versionId to set
     */
    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    /**
     * @param gz the gz to set
     */
    public void setGz(boolean gz) {
        this.gz = gz;
    }

    /**
     * @return the gz
     */
    public boolean isGz() {
        return gz;
    }

    /**
     * @param cacheTarget the cacheTarget to set
     */
    public void setCacheTarget(File cacheTarget) {
        this.cacheTarget = cacheTarget;
    }

    /**
     * @return the cacheTarget
     */
    public File getCacheTarget() {
        return cacheTarget;
    }

    /**
     * @return the request
     */
    public DownloadRequest getRequest() {
        return request;
    }
    
    /**
     * @return the effecive output stream
     */
    public OutputStream getEffectiveOs() {
        // This is null until sendResponse has reached getOutputStream.
        return effectiveOs;
    }


   

}
