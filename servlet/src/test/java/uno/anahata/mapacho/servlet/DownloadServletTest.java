package uno.anahata.mapacho.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadServletTest {

    /**
     * The value carries 123 ms, but HTTP dates hold whole seconds, so date checks compare against
     * MODIFIED / 1000 * 1000 = 1700000000000.
     */
    private static final long MODIFIED = 1700000000123L;
    private static final byte[] BODY = "mapacho download body\n".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Server server;
    private File tempDir;

    @Before
    public void start() throws Exception {
        File webapp = folder.newFolder("webapp");
        tempDir = folder.newFolder("tmp");
        write(new File(webapp, "app.txt"), BODY);
        write(new File(webapp, "app__V1.0.txt"), "version 1.0".getBytes(StandardCharsets.UTF_8));
        ServletContextHandler context = new ServletContextHandler();
        context.setResourceBase(webapp.getPath());
        // DownloadServlet reads this attribute as a File and puts its path + ".gz" copies there,
        // so pointing it at tmp lets the tests find the cache file.
        context.setAttribute(ServletContext.TEMPDIR, tempDir);
        context.addServlet(DownloadServlet.class, "/*");
        // This response never calls setLastModified, which lets a test send If-Modified-Since to a
        // download that has no date.
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                DownloadRequest dr = new DownloadRequest(req);
                new DownloadResponse(dr) {
                    @Override
                    protected InputStream getInputStream() {
                        return new ByteArrayInputStream(BODY);
                    }
                }.sendResponse(dr, resp);
            }
        }), "/undated/*");
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Binds to loopback only; with no port set, the connector takes a free one when the server
        // starts.
        connector.setHost("localhost");
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void downloadsFileWithHeaders() throws IOException {
        HttpURLConnection c = get("/app.txt");
        assertEquals(200, c.getResponseCode());
        assertArrayEquals(BODY, IOUtils.toByteArray(c.getInputStream()));
        assertEquals(BODY.length, c.getContentLengthLong());
        assertEquals(MODIFIED / 1000 * 1000, c.getLastModified());
        assertEquals("text/plain", c.getContentType());
        assertNull(c.getHeaderField("Content-Encoding"));
    }

    @Test
    public void gzipDownloadIsCompressedAndCached() throws IOException {
        HttpURLConnection c = get("/app.txt", "Accept-Encoding", "gzip");
        assertEquals(200, c.getResponseCode());
        byte[] sent = IOUtils.toByteArray(c.getInputStream());
        assertArrayEquals(BODY, IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(sent))));
        assertEquals("gzip", c.getHeaderField("Content-Encoding"));
        // With gzip, the test expects the uncompressed length in Real-Content-Length and no
        // Content-Length header.
        assertEquals(String.valueOf(BODY.length), c.getHeaderField("Real-Content-Length"));
        assertNull(c.getHeaderField("Content-Length"));
        // The cache file must hold exactly the compressed bytes that went to the client.
        assertArrayEquals(sent, Files.readAllBytes(new File(tempDir, "app.txt.gz").toPath()));
    }

    @Test
    public void notModifiedAndNotFoundEvenWithGzip() throws IOException {
        HttpURLConnection c = get("/app.txt", "Accept-Encoding", "gzip");
        c.setIfModifiedSince(MODIFIED / 1000 * 1000);
        assertEquals(304, c.getResponseCode());
        assertEquals(-1, c.getInputStream().read());
        assertEquals(404, get("/missing.txt", "Accept-Encoding", "gzip").getResponseCode());
        assertFalse(new File(tempDir, "app.txt.gz").exists());
        assertFalse(new File(tempDir, "missing.txt.gz").exists());
    }

    @Test
    public void ifModifiedSinceWithoutLastModifiedIsServed() throws IOException {
        HttpURLConnection c = get("/undated/body");
        // The dated request meets an undated response, so the full body is expected instead of a
        // 304.
        c.setIfModifiedSince(MODIFIED);
        assertEquals(200, c.getResponseCode());
        assertArrayEquals(BODY, IOUtils.toByteArray(c.getInputStream()));
    }

    @Test
    public void versionedDownloadNamesItsVersion() throws IOException {
        // version-id=1.0 turns /app.txt into /app__V1.0.txt: the last dot is at index 4, giving
        // "/app" + "__V1.0" + ".txt". A 2.0 file does not exist, hence the 404.
        HttpURLConnection c = get("/app.txt?version-id=1.0");
        assertEquals(200, c.getResponseCode());
        assertEquals("version 1.0", IOUtils.toString(c.getInputStream(), StandardCharsets.UTF_8));
        assertEquals("1.0", c.getHeaderField("x-java-jnlp-version-id"));
        assertEquals(404, get("/app.txt?version-id=2.0").getResponseCode());
    }

    private void write(File file, byte[] bytes) throws IOException {
        Files.write(file.toPath(), bytes);
        // Gives both webapp files the fixed MODIFIED time that the date checks rely on.
        file.setLastModified(MODIFIED);
    }

    private HttpURLConnection get(String path, String... header) throws IOException {
        // The port is only known after server.start(), so it is read on each call.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        // Only a single header name/value pair is applied; any other number of arguments adds no
        // header.
        if (header.length == 2) {
            c.setRequestProperty(header[0], header[1]);
        }
        return c;
    }
}
