/*
 * Runs three SDK features in the order a game would and prints each result instead of asserting
 * it. Every callback goes through printing, which labels the output with the call that produced
 * it. VK sign-in, screenshot listening and the web view workaround run one after another on the
 * same activity. Each step idles the main looper because the SDK and VKID deliver their answers
 * there, not inside the call.
 */
package com.dalrevex.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Point;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.dalrevex.sdk.KeyboardWebView;
import com.dalrevex.sdk.MediaStoreProvider;
import com.dalrevex.sdk.common.interfaces.Dispatcher;
import com.dalrevex.sdk.screenshot.ScreenShotMonitor;
import com.dalrevex.sdk.vk.UnionVK;
import com.dalrevex.sdk.vk.authentication.VKSignInActivity;
import com.dalrevex.sdk.webview.AndroidBug5497Workaround;
import com.vk.id.AccessToken;
import com.vk.id.VKID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;

/**
 * Plays the game's part under Robolectric (mvn -B test -Dtest=GameExample): signs in with VK,
 * listens for a screenshot and assists a web view, printing what the SDK hands back.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Each result is printed with the call's label first, so the output shows which SDK call
     * answered.
     */
    private static <T> Dispatcher<T> printing(String call) {
        return new Dispatcher<T>() {
            @Override
            public void onSuccess(String key, T data) {
                System.out.println(call + " -> onSuccess(" + key + ", " + data + ")");
            }

            @Override
            public void onFailure(int code, String msg) {
                System.out.println(call + " -> onFailure(" + code + ", " + msg + ")");
            }
        };
    }

    @Test
    public void play() {
        Application application = RuntimeEnvironment.getApplication();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        // init must come first because VKID.getInstance throws until init has run; setAccount must
        // precede login because authorize captures the answer when it is called.
        UnionVK.init(application);
        // The account the VK ID stand-in signs in with.
        VKID.Companion.getInstance().setAccount(new AccessToken("example-id-token", 1001));
        UnionVK.login(game, printing("UnionVK.login"));
        // Opens the sign-in screen from the intent that login started; idling then delivers the
        // answer VKID posted, which is printed as the login result.
        Robolectric.buildActivity(VKSignInActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // The device: the player allows image reads and takes a screenshot.
        shadowOf(application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The permission and the media store must be in place before startListen, since without
        // the permission no observer is registered.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ScreenShotMonitor.getInstance().setDispatcher(printing("ScreenShotMonitor"));
        ScreenShotMonitor.getInstance().startListen(new WeakReference<>(game));
        Point screen = new Point();
        game.getWindowManager().getDefaultDisplay().getRealSize(screen);
        // The image is sized to the real screen and stamped now, so it passes the size and age
        // checks the tests cover; idle then runs the notification and prints the path.
        MediaStoreProvider.addImage("/sdcard/Pictures/Screenshots/Screenshot_example.png", screen.x, screen.y, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ScreenShotMonitor.getInstance().stopListen(new WeakReference<>(game));

        // The game's web view; the player opens the soft keyboard over the window's lower half and closes it.
        KeyboardWebView webView = new KeyboardWebView(game);
        game.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        AndroidBug5497Workaround.assistWebView(webView);
        // Lays out once with the keyboard closed, so before is the 300 set above; opening the
        // keyboard at half the root's height then shrinks the view to that half.
        webView.setKeyboardTop(null);
        int before = webView.getHeight();
        webView.setKeyboardTop(webView.getRootView().getHeight() / 2);
        int open = webView.getHeight();
        webView.setKeyboardTop(null);
        System.out.println("AndroidBug5497Workaround.assistWebView -> height " + before
                + ", keyboard open " + open + ", closed " + webView.getHeight());
    }
}
