package com.selvatix.gamepad.sdk.shell.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.selvatix.gamepad.sdk.shell.ShellLaunch.loaded;

import android.app.ProgressDialog;
import android.content.Context;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;
import com.selvatix.gamepad.sdk.shell.ShellLaunch;
import com.selvatix.gamepad.sdk.shell.task.TaskRunner;
import com.selvatix.gamepad.sdk.shell.util.FileUtils;
import com.selvatix.gamepad.sdk.shell.util.ShellPaths;
import com.selvatix.gamepad.sdk.shell.util.StatusStore;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The update answers come from a small server here, reached through the JVM's proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private static final String PACK_MD5 = FileUtils.getFileMd5(new File("stubs/packs/2"));

    private HttpServer server;
    private String answer;
    private volatile String query;
    private volatile int downloads;

    @Before
    public void setUp() throws Exception {
        ShellLaunch.reset();
        final byte[] pack = Files.readAllBytes(Paths.get("stubs/packs/2"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] data = pack;
            if (exchange.getRequestURI().getPath().equals("/tvapi/checkupdates.php")) {
                query = exchange.getRequestURI().getRawQuery();
                data = answer.getBytes("UTF-8");
            } else {
                downloads++;
            }
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static String offer(int version, String url, boolean force) {
        return String.format("{\"rows\":[{\"version\":%d,\"url\":\"%s\",\"md5\":\"%s\",\"force\":%b}]}",
                version, url, PACK_MD5, force);
    }

    private String packUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pack";
    }

    @Test
    public void plainUpdateIsDownloadedAfterTheShellLoadedAndRecorded() throws Exception {
        answer = offer(2, packUrl(), false);
        ShellLaunch.launch();

        assertTrue(query.startsWith("mac=")
                && query.contains("&baseVersion=1&currentVersion=1&channel=selvatix&packagename=com.selvatix.gamepad.sdk.shell&key="));
        assertTrue(loaded(1));
        assertFalse(loaded(2));
        assertEquals(1, downloads);
        assertEquals(2, ShellPaths.getVersion(ShellGlobal.mContext));
        assertEquals(PACK_MD5, ShellPaths.readMd5(ShellGlobal.mContext));
        assertTrue(ShellPaths.checkMd5(ShellPaths.getBaseDir() + "/2/update", PACK_MD5));
        assertTrue(ShellGlobal.mContext.getSharedPreferences("kyx_status", Context.MODE_PRIVATE)
                .getBoolean(StatusStore.updateSuccessKey, false));
    }

    @Test
    public void forcedUpdateShowsProgressThenTheShellLoadsTheNewVersion() throws Exception {
        answer = offer(2, packUrl(), true);
        ShellLaunch.launch();

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(loaded(1));
        assertTrue(loaded(2));
    }

    @Test
    public void answersWithoutANewerPackLeaveTheVersionAndTheChainGoesOn() throws Exception {
        for (String noUpdate : new String[] {"{\"rows\":[]}", offer(1, packUrl(), false), offer(2, "", false)}) {
            ShellLaunch.reset();
            answer = noUpdate;
            ShellLaunch.launch();
            assertEquals(1, ShellPaths.getVersion(ShellGlobal.mContext));
            assertTrue(loaded(1));
        }
        assertEquals(0, downloads);
    }

    @Test
    public void presentFileWithTheRightMd5IsTakenWithoutADownload() throws Exception {
        File update = new File(ShellPaths.getBaseDir() + "/2/update");
        update.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/packs/2"), update.toPath());
        answer = offer(2, packUrl(), false);
        ShellLaunch.launch();

        assertEquals(0, downloads);
        assertEquals(2, ShellPaths.getVersion(ShellGlobal.mContext));
        assertTrue(loaded(2));
    }

    @Test
    public void failedPlainDownloadMovesTheChainOnOnlyOnce() throws Exception {
        answer = offer(2, "http://127.0.0.1:1/pack", false); // nothing listens there
        final int[] runs = new int[1];
        UpdateTask next = () -> runs[0]++;
        TaskRunner.getInstance().add(new UpdateChecker());
        TaskRunner.getInstance().add(next);
        TaskRunner.getInstance().add(next);
        TaskRunner.getInstance().runNext();
        ShellLaunch.awaitChain();

        assertEquals(1, runs[0]);
        TaskRunner.getInstance().runNext(); // takes off the task that the chain did not reach
    }

    @Test
    public void signUrlAddsTheKeyOfHostPathAndBody() {
        // md5(md5("h.example/p.php") + "a=1"), worked out apart from the code
        assertEquals("a=1&key=82930c58fef616f539d3ea279872884f", UpdateChecker.signUrl("http://h.example/p.php", "a=1"));
    }
}
