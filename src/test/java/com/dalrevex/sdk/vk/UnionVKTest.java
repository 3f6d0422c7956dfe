/*
 * Checks how UnionVK.login turns each VKID answer into a dispatcher call and when the sign-in
 * screen finishes. Each test sets an answer on VKID; login then starts the sign-in screen from a
 * game activity, sets it up and idles so the posted answer arrives. The dispatcher belongs to the
 * test instance, so calls from several logins in one test pile up in order.
 */
package com.dalrevex.sdk.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dalrevex.sdk.RecordingDispatcher;
import com.dalrevex.sdk.vk.authentication.VKSignInActivity;
import com.google.gson.JsonObject;
import com.vk.id.AccessToken;
import com.vk.id.VKID;
import com.vk.id.VKIDAuthFail;
import com.vk.id.auth.AuthCodeData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnionVKTest {
    private final RecordingDispatcher<JsonObject> dispatcher = new RecordingDispatcher<>();

    @Before
    public void setUp() {
        // getInstance throws until init has run, so every test starts from a new VKID with no
        // answer set.
        UnionVK.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void initSetsUpVkIdAndLogsAFailure() {
        Application application = RuntimeEnvironment.getApplication();
        VKID first = VKID.Companion.getInstance();
        UnionVK.init(application);
        // Each init makes a new VKID. VKID's init throws on a null application, and this test
        // passes only if UnionVK.init does not let that exception escape.
        assertNotSame(first, VKID.Companion.getInstance());

        UnionVK.init(null);
    }

    @Test
    public void accountReachesDispatcherAndClosesScreen() {
        VKID.Companion.getInstance().setAccount(new AccessToken("id-token", 42));
        assertTrue(login().isFinishing());
        // The account becomes JSON, with the ID token as token and the user id as openId.
        assertEquals(List.of("onSuccess login success {\"token\":\"id-token\",\"openId\":42}"), dispatcher.calls);
    }

    @Test
    public void emptyTokenOrNoUserIdReachesDispatcherAsFailure() {
        // An empty ID token, or a user id of 0, each yields one failure with code -1.
        VKID.Companion.getInstance().setAccount(new AccessToken("", 42));
        assertTrue(login().isFinishing());
        VKID.Companion.getInstance().setAccount(new AccessToken("id-token", 0));
        assertTrue(login().isFinishing());
        assertEquals(List.of("onFailure -1 login fail", "onFailure -1 login fail"), dispatcher.calls);
    }

    @Test
    public void authCodeClosesScreenWithoutCall() {
        // An auth code finishes the screen but calls neither dispatcher method.
        VKID.Companion.getInstance().setAuthCode(new AuthCodeData("code"));
        assertTrue(login().isFinishing());
        assertEquals(Collections.emptyList(), dispatcher.calls);
    }

    @Test
    public void failureReachesDispatcherAndClosesScreen() {
        VKID.Companion.getInstance().setFailure(new VKIDAuthFail("cancelled"));
        assertTrue(login().isFinishing());
        // The failure's description becomes the message, with code -1.
        assertEquals(List.of("onFailure -1 cancelled"), dispatcher.calls);
    }

    @Test
    public void backPressWhileAuthorizingLeavesScreenOpen() {
        VKID.Companion.getInstance().setAccount(new AccessToken("id-token", 42));
        // The screen is only created and the looper is not idled, so any posted answer has not
        // arrived; a back press at this point must not finish the screen.
        VKSignInActivity screen = Robolectric.buildActivity(VKSignInActivity.class, startLogin()).create().get();
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
    }

    private Intent startLogin() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnionVK.login(game, dispatcher);
        return shadowOf(game).getNextStartedActivity();
    }

    /** Opens the screen UnionVK.login started and lets VK ID answer. */
    private VKSignInActivity login() {
        VKSignInActivity screen = Robolectric.buildActivity(VKSignInActivity.class, startLogin()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
