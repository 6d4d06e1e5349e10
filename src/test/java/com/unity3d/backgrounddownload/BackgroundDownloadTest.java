/*
 * Tests the background download plugin against a local HTTP server. Each test queues file names
 * with BackgroundDownload, starts a run, starts DownloadService by hand and polls the reports that
 * CompletionReceiver's callback adds to results as "name status error". The server answers from
 * served and records any X-Token header in tokens. tearDown ends the run and clears the plugin's
 * static list and callback, so one test's queue or reports can't reach the next.
 */
package com.unity3d.backgrounddownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.valvirio.hoshinodq.EarthUnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadTest {
    /**
     * File name to response body; a name that is absent here is answered with 404.
     */
    private final Map<String, String> served = new ConcurrentHashMap<>();
    /**
     * File name to X-Token value, filled only for requests that carried the header.
     */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /**
     * Synchronized because reports arrive from other threads while the test thread polls.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private String domain;
    private File folder;
    private EarthUnityPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build domain.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash, so "/a.txt" becomes "a.txt", matching the names given to
            // addDownloadInfo; the download URL is therefore domain plus name.
            String name = exchange.getRequestURI().getPath().substring(1);
            String token = exchange.getRequestHeaders().getFirst("X-Token");
            if (token != null) tokens.put(name, token);
            String body = served.get(name);
            if (body == null) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
            }
            exchange.close();
        });
        server.start();
        domain = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        activity = Robolectric.setupActivity(EarthUnityPlayerActivity.class);
        folder = new File(activity.getFilesDir(), "dl");
        folder.mkdirs();
        // 100000 blocks each for total, free and available keeps the space check from failing; the
        // low-storage test replaces this with 100.
        ShadowStatFs.registerStats(folder, 100000, 100000, 100000);
        CompletionReceiver.setCallback((file, status, err) -> results.add(file + " " + status + " " + err));
    }

    @After
    public void tearDown() throws Exception {
        // Ends the run and waits for the service to drop it before clearing the queue and
        // callback, so nothing is cleared under a running download.
        endRun();
        BackgroundDownload.Clear();
        CompletionReceiver.setCallback(null);
        server.stop(0);
    }

    /** EndDownload, then waits until the service's run is over. */
    private void endRun() throws InterruptedException {
        // DownloadService.download becomes null once the service's run is over; after up to 10
        // seconds of polling, the assert fails if it hasn't.
        BackgroundDownload.EndDownload();
        long until = System.currentTimeMillis() + 10000;
        while (DownloadService.download != null && System.currentTimeMillis() < until) Thread.sleep(20);
        assertNull(DownloadService.download);
    }

    /** Starts the service that startDownload asked for, as Android does: onHandleIntent on its worker thread. */
    private void runStartedService() {
        Intent started = shadowOf(activity).getNextStartedService();
        // Also fails the test if startDownload asked for some other service.
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
    }

    /**
     * Idles the main looper on each round so completion broadcasts get delivered; containsAll
     * ignores order and extra reports, so callers check the count separately.
     */
    private void awaitResults(String... expected) throws InterruptedException {
        long until = System.currentTimeMillis() + 20000;
        while (!results.containsAll(List.of(expected)) && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(results.toString(), results.containsAll(List.of(expected)));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsListInParallelWithHeadersAndReportsEachFile() throws Exception {
        served.put("a.txt", "alpha");
        served.put("b.txt", "bravo");
        served.put("c.txt", "charlie");
        BackgroundDownload.addDownloadInfo("a.txt");
        BackgroundDownload.addDownloadInfo("b.txt");
        BackgroundDownload.addDownloadInfo("c.txt");
        // Only b.txt gets the header, and tokens must end up as exactly {b.txt=secret}, which
        // shows that headers are sent per file and not with the others.
        BackgroundDownload.addRequestHeader("b.txt", "X-Token", "secret");
        // With three files and two slots, one file waits until a slot frees.
        BackgroundDownload.setParallelNum(2);
        BackgroundDownload.startDownload(activity, domain, folder.getPath());
        runStartedService();

        // Status s with an empty error is a success, hence the trailing space.
        awaitResults("a.txt s ", "b.txt s ", "c.txt s ");
        assertEquals(3, results.size());
        assertEquals("alpha", read("a.txt"));
        assertEquals("bravo", read("b.txt"));
        assertEquals("charlie", read("c.txt"));
        assertEquals(Map.of("b.txt", "secret"), tokens);
    }

    @Test
    public void missingFileAndLowStorageAreReportedAsFailures() throws Exception {
        // gone.txt is not in served, so the server answers 404 and the file is reported as "f
        // response:404".
        BackgroundDownload.addDownloadInfo("gone.txt");
        BackgroundDownload.startDownload(activity, domain, folder.getPath());
        runStartedService();
        awaitResults("gone.txt f response:404");

        // The run must end before the next startDownload, and the old reports are cleared so the
        // next wait sees only new ones.
        endRun();
        results.clear();
        served.put("big.bin", "0123456789");
        // With only 100 blocks registered, the run reports big.bin as STORAGE_SPACE_LOW and leaves
        // no file behind.
        ShadowStatFs.registerStats(folder, 100, 100, 100);
        BackgroundDownload.addDownloadInfo("big.bin");
        BackgroundDownload.startDownload(activity, domain, folder.getPath());
        runStartedService();
        awaitResults("big.bin f STORAGE_SPACE_LOW");
        assertFalse(new File(folder, "big.bin").exists());
    }

    @Test
    public void stopHoldsResumeGoesOnRequeuedFailureIsFetchedAndEndFinishesTheRun() throws Exception {
        served.put("a.txt", "alpha");
        BackgroundDownload.addDownloadInfo("a.txt");
        BackgroundDownload.addDownloadInfo("late.txt");
        BackgroundDownload.startDownload(activity, domain, folder.getPath());
        // Stopping before the service starts means the run begins held, so after half a second
        // nothing has been reported.
        BackgroundDownload.StopDownload();
        runStartedService();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());

        // The failure holds every task, a.txt too if it is still running, until the scripts resume.
        BackgroundDownload.ResumeDownload();
        // late.txt isn't served yet, so it fails with 404.
        awaitResults("late.txt f response:404");

        served.put("late.txt", "later");
        // Queues the failed name again; dlList stays null, and after the next resume late.txt is
        // fetched within the same run.
        BackgroundDownload.addDownloadInfo("late.txt");
        assertNull(BackgroundDownload.dlList);
        BackgroundDownload.ResumeDownload();
        awaitResults("a.txt s ", "late.txt s ");
        // Three reports: the 404 for late.txt, then the successes of a.txt and late.txt.
        assertEquals(3, results.size());
        assertEquals("later", read("late.txt"));

        endRun();

        // The Wi-Fi-only flag reads back whatever was set.
        BackgroundDownload.setWifiDownloadOnlyFlg(true);
        assertTrue(BackgroundDownload.getWifiDownloadOnlyFlg());
    }

    @Test
    public void fileAddedDuringARunWaitsForTheNextAndARepeatedStartFindsNothingLeft() throws Exception {
        served.put("a.txt", "alpha");
        served.put("new.txt", "fresh");
        BackgroundDownload.addDownloadInfo("a.txt");
        BackgroundDownload.startDownload(activity, domain, folder.getPath());
        runStartedService();
        awaitResults("a.txt s ");
        // Added after the run's only file has finished, so it is not fetched in this run and waits
        // for the next.
        BackgroundDownload.addDownloadInfo("new.txt");
        endRun();

        // Two starts in a row: the first service start fetches new.txt, and the second request is
        // kept for later.
        BackgroundDownload.startDownload(activity, domain, folder.getPath());
        BackgroundDownload.startDownload(activity, domain, folder.getPath());
        runStartedService();
        Intent repeated = shadowOf(activity).getNextStartedService();
        awaitResults("new.txt s ");
        assertEquals("fresh", read("new.txt"));
        endRun();
        // The service handles the repeated start once the run before it has ended.
        Robolectric.buildService(DownloadService.class, repeated).create().get().onHandleIntent(repeated);
        assertNull(DownloadService.download);
    }
}
