package com.bririvia.caihongyuer.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.standin.StandInBackend;
import com.bririvia.caihongyuer.standin.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: the network actions' callbacks and the stored session. */
@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {
    @ClassRule public static final StandInBackend backend = new StandInBackend();
    private static final String URL = "https://test-api.example/serve/product/cart/count";

    private final List<ApiResultStatus> results = new ArrayList<>();
    private final List<Throwable> errors = new ArrayList<>();

    @After
    public void resetAnswers() {
        backend.server().reset();
    }

    private void getWithToken() {
        AppStart.app().getTokenUserAction(URL, new JSONObject(), results::add, errors::add);
        AppStart.idleUntil(() -> results.size() + errors.size() > 0);
    }

    @Test
    public void aTokenActionSendsTheTokenAndReportsTheResult() throws Exception {
        AppStart.logIn("30001", "token-30001");
        backend.server().answer("/serve/product/cart/count", "{\"code\":0,\"data\":3}");
        getWithToken();
        assertEquals("token-30001", backend.server().lastRequest("/serve/product/cart/count").headers.get("token"));
        assertTrue(results.get(0).succes);
        assertEquals(3, results.get(0).data.getInt("data"));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void failuresReachTheRightCallback() {
        backend.server().answer("/serve/product/cart/count", "{\"code\":500,\"msg\":\"系统繁忙\"}");
        getWithToken();
        assertFalse("code not 0 is a result that failed", results.get(0).succes);

        results.clear();
        backend.server().answer("/serve/product/cart/count", 502, "Bad Gateway");
        getWithToken();
        assertTrue(results.isEmpty());
        assertEquals(1, errors.size());

        errors.clear();
        backend.server().answer("/serve/product/cart/count", "{\"code\":0}");
        AppStart.app().getTokenUserAction(URL, new JSONObject(), status -> status.data.getJSONObject("data"), errors::add);
        AppStart.idleUntil(() -> !errors.isEmpty());
        assertEquals("a callback that throws reaches the error callback", 1, errors.size());
    }

    @Test
    public void theGuestLoginIsStoredAndRestoredAtStart() {
        AppStart.startFromSplash();
        StandInServer.Request login = backend.server().lastRequest("/common/oauth/visitor");
        assertNotNull(login);
        assertEquals("20001", AppController.uid);

        AppController.uid = null;
        AppController.token = null;
        AppStart.app().onCreate();
        assertEquals("20001", AppController.uid);
        assertEquals("guest-token-20001", AppController.token);
        assertFalse(AppController.userHasLogin);
    }

    @Test
    public void aFailedGuestLoginLeavesNoSession() {
        backend.server().answer("/common/oauth/visitor", 500, "{\"code\":500,\"msg\":\"服务器错误\"}");
        AppController.uid = null;
        AppController.token = null;
        AppStart.app().loginFakeUserAccount(() -> results.add(null));
        AppStart.idleUntil(() -> !results.isEmpty());
        assertNull(AppController.uid);
    }
}
