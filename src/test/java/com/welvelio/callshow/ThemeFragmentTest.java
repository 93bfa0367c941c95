/*
 * Drives ThemeFragment through the launched MainActivity with a ThemeBean whose images are a temp
 * file and whose video is served by a local HTTP server. The tests cover the preview, a background
 * already on disk, a download with progress, theme 0 using its video path directly, and a download
 * cut midway. The server holds back all but the first 10 bytes until mRelease is counted down, so
 * a test can observe the in-progress state before the download finishes.
 */
package com.welvelio.callshow;

import android.app.*;
import android.content.*;
import android.graphics.drawable.*;
import android.view.*;
import android.widget.*;

import com.google.common.util.concurrent.Uninterruptibles;
import com.sun.net.httpserver.HttpServer;
import com.welvelio.callshow.bean.ThemeBean;
import com.welvelio.callshow.ui.activity.MainActivity;
import com.welvelio.callshow.ui.fragment.ThemeFragment;

import app.common.ThemeManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.*;

import static com.welvelio.callshow.TestSupport.busEvents;
import static com.welvelio.callshow.TestSupport.waitUntil;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ThemeFragmentTest {
    /**
     * This is 23 bytes. The server sends 10 first, and 10 / 23 ≈ 43.5 %, which the tests expect to
     * see shown as "loading 43%".
     */
    private static final byte[] BACKGROUND = "theme background bytes!".getBytes();

    /**
     * Counting this down lets a blocked 200 handler send the remaining 13 bytes. A test or
     * tearDown may do it, and a second countDown has no effect.
     */
    private final CountDownLatch mRelease = new CountDownLatch(1);
    private HttpServer mServer;
    private Activity mActivity;
    private ThemeManager mThemeManager;

    @After
    public void tearDown() {
        // Releasing before stopping keeps any handler thread from staying parked on the latch
        // after the test.
        mRelease.countDown();
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    /** A theme whose video a local server answers with 404, or 10 bytes and the rest after mRelease. */
    private ThemeBean theme(int themeId, int status) throws IOException {
        // Port 0 lets the OS choose a free port, which is read back later through getAddress().
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            // For a 200 reply, Content-Length announces all 23 bytes even though only 10 arrive at
            // first, so the client can compute a percentage. A length of -1 sends no body for the
            // 404.
            exchange.sendResponseHeaders(status, status == 200 ? BACKGROUND.length : -1);
            OutputStream out = exchange.getResponseBody();
            if (status == 200) {
                out.write(BACKGROUND, 0, 10);
                out.flush();
                Uninterruptibles.awaitUninterruptibly(mRelease);
                out.write(BACKGROUND, 10, BACKGROUND.length - 10);
            }
            out.close();
        });
        // A thread per exchange keeps a handler blocked on the latch from holding up other
        // requests.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
        String path = Files.write(Files.createTempFile("image", ".gif"), BACKGROUND).toString();
        // Every image path is the same temp file. Theme 0 also gets it as its video path, while
        // other ids get the server URL.
        return new ThemeBean(themeId, "Alice", path, path, path, path,
                themeId == 0 ? path : "http://127.0.0.1:" + mServer.getAddress().getPort() + "/video.gif");
    }

    private void launch(ThemeBean bean) throws Exception {
        mActivity = Launch.launch(new Intent().putExtra(MainActivity.EXTRA_THEME, bean));
        // The fragment's own mThemeManager instance is read, so the assertions query the same
        // download state that the fragment uses.
        mThemeManager = ((ThemeFragment) mActivity.getFragmentManager().findFragmentById(android.R.id.content)).mThemeManager;
    }

    private View view(int id) {
        return mActivity.findViewById(id);
    }

    private void assertBackgroundShown() {
        assertEquals(View.VISIBLE, view(R.id.bg_gif).getVisibility());
        assertNotNull(((ImageView) view(R.id.bg_gif)).getDrawable());
        assertEquals(View.GONE, view(R.id.progress_download).getVisibility());
    }

    @Test
    public void previewShowsTheBeansImagesAndName() throws Exception {
        launch(theme(7, 404));
        for (int id : new int[]{R.id.bg, R.id.avatar_icon, R.id.accept_icon, R.id.reject_icon}) {
            assertTrue(((ImageView) view(id)).getDrawable() instanceof BitmapDrawable);
        }
        assertEquals("Alice", ((TextView) view(R.id.name)).getText().toString());
        // The 404 for the video does not stop the preview images, name and accept-icon animation
        // from being set.
        assertNotNull(view(R.id.accept_icon).getAnimation());
    }

    @Test
    public void backgroundOnDiskIsShownWithoutDownload() throws Exception {
        ThemeBean bean = theme(8, 200);
        // The file is written where a fresh ThemeManager places this theme, before launch. The
        // fragment should then show it and never start a download, which would otherwise stall at
        // 10 bytes.
        Files.write(new File(new ThemeManager(RuntimeEnvironment.getApplication()).getThemeFilePath(bean)).toPath(), BACKGROUND);
        launch(bean);
        assertBackgroundShown();
        assertFalse(mThemeManager.isDownloading(8));
    }

    @Test
    public void missingBackgroundIsDownloadedWithProgressThenShown() throws Exception {
        List<Integer> events = busEvents();
        ThemeBean bean = theme(9, 200);
        launch(bean);
        TextView progress = (TextView) view(R.id.progress);
        waitUntil(() -> "loading 43%".equals(progress.getText().toString()));
        assertEquals(View.VISIBLE, view(R.id.progress_download).getVisibility());
        assertTrue(mThemeManager.isDownloading(9));

        // Releasing sends the last 13 bytes. The test then waits until a BusEvent of type 8 has
        // been posted before checking the views and the saved file.
        mRelease.countDown();
        waitUntil(() -> events.contains(8));
        assertBackgroundShown();
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(mThemeManager.isDownloading(9));
        // The saved file must hold all 23 bytes, so both parts of the response reached disk.
        assertArrayEquals(BACKGROUND, Files.readAllBytes(new File(mThemeManager.getThemeFilePath(bean)).toPath()));
    }

    @Test
    public void themeZeroShowsItsVideoUrlWithoutDownload() throws Exception {
        List<Integer> events = busEvents();
        launch(theme(0, 200));
        assertBackgroundShown();
        // For theme 0, exactly one bus event is posted, and its type is 8.
        assertEquals(List.of(8), events);
    }

    @Test
    public void downloadCutMidwayHidesProgressAndKeepsNoPartialFile() throws Exception {
        ThemeBean bean = theme(10, 200);
        launch(bean);
        waitUntil(() -> "loading 43%".equals(((TextView) view(R.id.progress)).getText().toString()));
        // stop(0) does not wait for the handler parked on the latch; it closes the open
        // connection, leaving the client with 10 of 23 bytes.
        mServer.stop(0);
        waitUntil(() -> view(R.id.progress).getVisibility() == View.GONE);
        assertEquals(View.GONE, view(R.id.progress_download).getVisibility());
        assertEquals(View.GONE, view(R.id.bg_gif).getVisibility());
        assertEquals(-1, bean.getCompleteFlag());
        assertFalse(mThemeManager.isDownloading(10));
        // No partial file may remain at the theme path, since a file found there is shown without
        // downloading, as backgroundOnDiskIsShownWithoutDownload checks.
        assertFalse(new File(mThemeManager.getThemeFilePath(bean)).exists());
    }
}
