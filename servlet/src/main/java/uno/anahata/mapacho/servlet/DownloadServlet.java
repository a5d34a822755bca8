package uno.anahata.mapacho.servlet;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the files of the web application. A {@code version-id} parameter asks for the JNLP
 * version {@code name__V<version>.ext} of {@code name.ext}; an Accept-Encoding that names gzip
 * gets a gzip body, also copied to a cache file under the container's temp folder.
 */
@WebServlet("/*")
public class DownloadServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ServletContext context = getServletContext();
        DownloadRequest dr = new DownloadRequest(req);
        String path = req.getPathInfo();
        String versionId = req.getParameter("version-id");
        if (versionId != null) {
            int dot = path.lastIndexOf('.');
            if (dot < path.lastIndexOf('/')) {
                dot = path.length();
            }
            path = path.substring(0, dot) + "__V" + versionId + path.substring(dot);
        }
        DownloadResponse response = new FileDownloadResponse(dr, new File(context.getRealPath(path)));
        response.setMimeType(context.getMimeType(path));
        response.setVersionId(versionId);
        String acceptEncoding = req.getHeader("Accept-Encoding");
        if (acceptEncoding != null && acceptEncoding.contains("gzip")) {
            response.setGz(true);
            response.setContentEncoding("gzip");
            response.setCacheTarget(new File((File) context.getAttribute(ServletContext.TEMPDIR), path + ".gz"));
        }
        response.sendResponse(dr, resp);
        if (response.getEffectiveOs() != null) {
            response.getEffectiveOs().close();
        }
    }
}
