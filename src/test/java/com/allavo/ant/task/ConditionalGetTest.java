/*
 * Tests ConditionalGet against a local HTTP server that answers /page with the body 'Status: OK'
 * and records each request's raw query. Every test builds task XML and runs it through AntBuild;
 * failure() runs a build that must throw and returns its message. The server is started before
 * each test and stopped after it, and the downloaded file goes into a fresh temporary folder.
 */
package com.allavo.ant.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.tools.ant.BuildException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class ConditionalGetTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String page;
    private String dest;
    private String query;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back below to build the page url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> {
            // Kept raw, not decoded, so a test can check exactly how the task encoded the
            // parameters.
            query = exchange.getRequestURI().getRawQuery();
            byte[] body = "Status: OK".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        page = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
        dest = new File(tmp.getRoot(), "page.txt").getPath();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String failure(String tasks) {
        // Returns the BuildException message so a test can check which check stopped the build.
        return assertThrows(BuildException.class, () -> AntBuild.run(tmp.getRoot(), tasks)).getMessage();
    }

    @Test
    public void urlWithParametersBuildsTheQueryAndDownloadsThePage() throws IOException {
        AntBuild.run(tmp.getRoot(), "<conditionalget url='" + page + "' dest='" + dest + "'>"
                + "<parameter name='q' value='a b&amp;c'/><parameter name='n' value='1'/></conditionalget>");
        // The XML &amp; arrives as &, which is encoded to %26 and the space to +; each parameter
        // is followed by &, in build-file order.
        assertEquals("q=a+b%26c&n=1&", query);
        assertEquals("Status: OK", new String(Files.readAllBytes(Paths.get(dest)), "UTF-8"));
    }

    @Test
    public void conditionsFailTheBuildWithTheirMessage() throws IOException {
        String get = "<conditionalget src='" + page + "' dest='" + dest + "'>";
        // The body contains 'OK' but not 'Error', so each condition fails here and its message
        // becomes the build failure message.
        assertEquals("found", failure(get + "<failiffound text='OK' message='found'/></conditionalget>"));
        assertEquals("missing", failure(get + "<failifnotfound text='Error' message='missing'/></conditionalget>"));
        // With the texts swapped both conditions pass, and the build must complete without
        // throwing.
        AntBuild.run(tmp.getRoot(), get + "<failiffound text='Error' message='found'/>"
                + "<failifnotfound text='OK' message='missing'/></conditionalget>");
    }

    @Test
    public void parameterWithoutUrlAndFailedDownloadFailTheBuild() {
        // Parameters require the url attribute; with only src set the task rejects the nested
        // parameter.
        assertEquals("to add parameter, Url must be set",
                failure("<conditionalget src='" + page + "' dest='" + dest + "'><parameter name='q' value='1'/>"
                        + "</conditionalget>"));
        // The server has no context for /missing and answers 404, and the build still fails even
        // though ignoreerrors is true.
        assertEquals("Fail to download resource",
                failure("<conditionalget src='" + page.replace("page", "missing") + "' dest='" + dest + "' ignoreerrors='true'/>"));
    }
}
