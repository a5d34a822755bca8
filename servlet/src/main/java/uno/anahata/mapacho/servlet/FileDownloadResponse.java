package uno.anahata.mapacho.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * The download of one file.
 */
public class FileDownloadResponse extends DownloadResponse {

    private final File file;

    /**
     * @param request the request this answers
     * @param file the file to send, which need not exist
     */
    public FileDownloadResponse(DownloadRequest request, File file) {
        super(request);
        this.file = file;
        setLastModified(new Date(file.lastModified()));
        contentLength = file.length();
    }

    /**
     * @return the file's bytes, or null when there is no such file
     */
    @Override
    protected InputStream getInputStream() throws Exception {
        return file.isFile() ? new FileInputStream(file) : null;
    }
}
