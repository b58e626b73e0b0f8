/*
 * Exercises StreamingEngineImpl's save download and upload against a local storage HTTP server
 * backed by a temporary folder. Each test gets a fresh server on a free port, a fresh engine and
 * 5000 fixed pseudo-random bytes. tearDown stops the server and destroys the engine.
 */
package app.stream.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.volcengine.cloudgame.cgengine.PodInfo;
import com.volcengine.cloudgame.cgengine.StreamingEngine;

import org.junit.After;
import storage.StorageServer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DataTransferTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    File storage;
    HttpServer server;
    String base;
    StreamingEngineImpl engine;
    final byte[] save = new byte[5000];

    @Before
    public void setUp() throws Exception {
        storage = folder.newFolder("storage");
        // Port 0 lets the server pick a free port, which base then reads back.
        server = StorageServer.start(storage, 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        engine = (StreamingEngineImpl) StreamingEngine.create(RuntimeEnvironment.getApplication(),
                                                              new PodInfo("pod-1", "bytedance"), null, 0);
        // A fixed seed makes the save contents the same on every run.
        new Random(7).nextBytes(save);
    }

    @After
    public void tearDown() {
        server.stop(0);
        StreamingEngine.destroy();
    }

    @Test
    public void downloadSignsAndWritesTheFileWhole() throws Exception {
        Files.write(new File(storage, "save.bin").toPath(), save);
        File target = new File(folder.getRoot(), "got.bin");
        // The query stays on the URL; the download must report success and write the bytes
        // unchanged.
        assertTrue(engine.dataDownload(base + "/save.bin?user=u1", target.getPath()));
        assertArrayEquals(save, Files.readAllBytes(target.toPath()));

        // A missing remote file and a target whose directories do not exist must both give false.
        assertFalse(engine.dataDownload(base + "/missing.bin", target.getPath()));
        assertFalse(engine.dataDownload(base + "/save.bin", new File(folder.getRoot(), "no/dir/got.bin").getPath()));
    }

    @Test
    public void uploadArrivesWholeWithAMatchingSignature() throws Exception {
        File local = folder.newFile("local.bin");
        Files.write(local.toPath(), save);
        assertTrue(engine.dataUpload(base + "/upload", local.getPath()));
        // The server stores the upload under the local file's name.
        assertArrayEquals(save, Files.readAllBytes(new File(storage, "local.bin").toPath()));

        assertFalse(engine.dataUpload(base + "/upload", new File(folder.getRoot(), "missing.bin").getPath()));
        // Removing the storage folder makes the server fail the next upload.
        assertTrue(new File(storage, "local.bin").delete() && storage.delete());
        assertFalse("the server answers 500", engine.dataUpload(base + "/upload", local.getPath()));
        // Stopping here leaves no listener, so the last call cannot connect; tearDown stops the
        // server again.
        server.stop(0);
        assertFalse("unreachable", engine.dataUpload(base + "/upload", local.getPath()));
    }
}
