/*
 * Checks which new media-store images the screenshot monitor reports and that it releases the
 * cursors it queries. Each test grants the image permission and starts listening through listen,
 * inserts images through the fake provider and asserts on the recording dispatcher's calls. The
 * monitor is one shared instance, so setUp points it at this test's dispatcher and tearDown stops
 * listening, which keeps an observer from outliving its test.
 */
package com.dalrevex.sdk.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Looper;
import android.provider.MediaStore;

import com.dalrevex.sdk.MediaStoreProvider;
import com.dalrevex.sdk.RecordingDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The SDK's classes are instrumented so that their clock is Robolectric's, which idleFor moves. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dalrevex.sdk")
public class ScreenShotMonitorTest {
    private static final String SCREENSHOT = "/sdcard/DCIM/Screenshots/Screenshot_20261216.png";

    private final RecordingDispatcher<String> dispatcher = new RecordingDispatcher<>();
    private final ScreenShotMonitor monitor = ScreenShotMonitor.getInstance();
    private MediaStoreProvider provider;
    private Activity activity;
    private Point screen;

    @Before
    public void setUp() {
        // Each test gets a fresh provider, so provider.cursors counts only that test's queries.
        provider = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new Point();
        // Uses the real screen size, so images built from it match the screen exactly.
        activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
        monitor.setDispatcher(dispatcher);
    }

    @After
    public void tearDown() {
        monitor.stopListen(new WeakReference<>(activity));
    }

    private void listen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        monitor.startListen(new WeakReference<>(activity));
    }

    private static void addImage(String path, int width, int height, long secondsAgo) {
        MediaStoreProvider.addImage(path, width, height, secondsAgo);
        // Inserting notifies observers; idling runs the main-thread work that follows, so the
        // monitor has answered before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts observers on the external images table only, which is why stopListenUnregisters
     * asserts more than zero and not an exact number.
     */
    private int observers() {
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size();
    }

    @Test
    public void newScreenshotReachesDispatcher() {
        listen();
        addImage(SCREENSHOT, screen.x, screen.y, 0);
        assertEquals(List.of("onSuccess success " + SCREENSHOT), dispatcher.calls);
    }

    @Test
    public void imageWithoutKeywordIsNotReported() {
        listen();
        addImage("/sdcard/DCIM/Camera/IMG_20261216.jpg", screen.x, screen.y, 0);
        assertEquals(Collections.emptyList(), dispatcher.calls);
    }

    @Test
    public void imageAddedBeforeListeningOrTooLongAgoIsNotReported() {
        listen();
        // This image is stamped one second before the change, so before listening began. After 20
        // seconds pass, an image stamped 11 seconds ago counts as too old, while the 0 used in
        // newScreenshotReachesDispatcher is accepted.
        addImage(SCREENSHOT, screen.x, screen.y, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        addImage(SCREENSHOT, screen.x, screen.y, 11);
        assertEquals(Collections.emptyList(), dispatcher.calls);
    }

    @Test
    public void imageLargerThanScreenBothWaysIsNotReported() {
        listen();
        // A screen.x+1 by screen.y image fits neither way: on a 320 by 470 screen, 321 exceeds 320
        // upright and 470 exceeds 320 turned. The swapped 470 by 320 image fits turned and is
        // reported.
        addImage(SCREENSHOT, screen.x + 1, screen.y, 0);
        assertEquals(Collections.emptyList(), dispatcher.calls);
        addImage(SCREENSHOT, screen.y, screen.x, 0);
        assertEquals(List.of("onSuccess success " + SCREENSHOT), dispatcher.calls);
    }

    @Test
    public void everyQueriedCursorIsClosed() {
        listen();
        // Four inserts give four cursors, so each change is queried exactly once, including the
        // rejected camera, old and oversized images, and every one of those cursors must be
        // closed.
        addImage(SCREENSHOT, screen.x, screen.y, 0);
        addImage("/sdcard/DCIM/Camera/IMG_20261216.jpg", screen.x, screen.y, 0);
        addImage(SCREENSHOT, screen.x, screen.y, 11);
        addImage(SCREENSHOT, screen.x + 1, screen.y + 1, 0);
        assertEquals(4, provider.cursors.size());
        for (Cursor cursor : provider.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void withoutPermissionNothingIsRegistered() {
        // No permission is granted here, so startListen registers nothing and the later insert
        // reaches no one.
        monitor.startListen(new WeakReference<>(activity));
        assertEquals(0, observers());
        addImage(SCREENSHOT, screen.x, screen.y, 0);
        assertEquals(Collections.emptyList(), dispatcher.calls);
    }

    @Test
    public void stopListenUnregisters() {
        listen();
        assertTrue(observers() > 0);
        monitor.stopListen(new WeakReference<>(activity));
        assertEquals(0, observers());
        addImage(SCREENSHOT, screen.x, screen.y, 0);
        assertEquals(Collections.emptyList(), dispatcher.calls);
    }
}
