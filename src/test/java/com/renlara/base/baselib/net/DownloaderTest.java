/*
 * Runs Downloader on the test thread against TestSupport's local server and checks its callbacks
 * and the files left behind. It covers redirects, HTTP errors and their codes, connections closed
 * after an error, and a local file error. The download helper turns each callback into a string in
 * results, so a test compares one list.
 */
package com.renlara.base.baselib.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renlara.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * One entry per callback, in the order they fired; onProgress adds nothing.
     */
    private final List<String> results = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serve();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void followsRedirectsAndRenamesIntoTarget() throws Exception {
        // Directory a does not exist yet, so this also needs Downloader to create the parent.
        File target = new File(folder.getRoot(), "a/target");
        // /r1 answers 302 to /r2, which answers 301 to /img.
        download("/r1", target);
        assertEquals(Arrays.asList("success " + target), results);
        assertArrayEquals(TestSupport.IMAGE, Files.readAllBytes(target.toPath()));
        // Only one entry is left beside the target, so nothing else written during the download
        // remains there.
        assertEquals(1, target.getParentFile().list().length);
    }

    @Test
    public void httpErrorReportsItsCodeAndLeavesNoFile() {
        download("/missing", new File(folder.getRoot(), "target"));
        assertEquals(Arrays.asList("failure 404 with exception"), results);
        // The 404 must not leave a partial or empty file behind.
        assertEquals(0, folder.getRoot().list().length);
    }

    @Test
    public void httpErrorClosesItsConnection() throws Exception {
        // A bare socket with backlog 1 plays the server, so the test can see whether the client
        // closes its end after an error.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The callback is null; this test watches only the socket.
            Thread download = new Thread(() -> new Downloader("http://127.0.0.1:" + listener.getLocalPort() + "/missing",
                    new File(folder.getRoot(), "target").getPath(), null).run());
            download.start();
            try (Socket socket = listener.accept()) {
                // Reads the request first so the response comes after it.
                socket.getInputStream().read(new byte[4096]);
                socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 1\r\n\r\nx".getBytes(StandardCharsets.US_ASCII));
                // Waits until run has finished with the 404.
                download.join();
                socket.setSoTimeout(5000);
                // End of stream means the client closed the connection; the 5 second timeout turns
                // a connection left open into a failure instead of a hang.
                assertEquals(-1, socket.getInputStream().read());
            }
        }
    }

    @Test
    public void unwritableTargetReportsLocalFileError() throws Exception {
        // The target's parent is a regular file, so no directory can be made there.
        download("/img", new File(folder.newFile("plain"), "target"));
        // The test expects code -2 and a null exception for a local file error.
        assertEquals("failure -2 without exception", results.get(0));
        // Only the plain file is left in the folder.
        assertEquals(1, folder.getRoot().list().length);
    }

    private void download(String path, File target) {
        // run is called directly, so every callback has fired by the time download returns.
        new Downloader(TestSupport.url(server, path), target.getPath(), new Downloader.Callback() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onSuccess(String file) {
                results.add("success " + file);
            }

            @Override
            public void onFailure(int httpCode, Exception e) {
                results.add("failure " + httpCode + (e == null ? " without" : " with") + " exception");
            }
        }).run();
    }
}
