/*
 * Covers the third-party flows of both games: calls that open SdkActivity and record the
 * environment and payment, login results sent back to Unity or Lua, pay codes turned into named
 * outcomes, and the Alipay handler's toasts. Robolectric does not launch started activities, so
 * SdkActivity is built from the intent the caller queued. Lua answers are read from the bridge's
 * log as "call <id>: <json>" followed by a release line.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.landelor.AliPayHandler;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ThirdPartyTest extends AppTest {

    /** Starts SdkActivity with the intent that the calling activity started. */
    private static SdkActivity startSdkActivity(Activity caller) {
        // getNextStartedActivity pops the queued intent, so each call takes the next one the
        // caller started.
        return Robolectric.buildActivity(SdkActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    private static SdkInterface startUnity() {
        return Robolectric.buildActivity(SdkInterface.class).setup().get();
    }

    @Test
    public void sdkActivityHandlesEachEventFromBothGames() {
        SdkInterface unity = startUnity();
        SdkInterface.initThirdSdk("appId=1");
        // Init and login calls are handled and SdkActivity finishes at once.
        assertTrue(startSdkActivity(unity).isFinishing());
        SdkInterface.thirdLogin("onLogin");
        assertTrue(startSdkActivity(unity).isFinishing());
        // currentEnv names the game that opened it: "u3d" from SdkInterface, "cocos2d" from
        // BaseActivity.
        assertEquals("u3d", SdkActivity.currentEnv);
        // A pay call stores the payment named in its parameter string.
        SdkInterface.on_pay_third("payment=wx;orderId=1");
        startSdkActivity(unity);
        assertEquals("wx", SdkActivity.payment);

        BaseActivity game = startGame();
        BaseActivity.thirdLogin("channel=1");
        assertTrue(startSdkActivity(game).isFinishing());
        assertEquals("cocos2d", SdkActivity.currentEnv);
        BaseActivity.on_pay_third("payment=ali;orderId=2");
        startSdkActivity(game);
        assertEquals("ali", SdkActivity.payment);
    }

    @Test
    public void loginResultsReachTheGame() throws Exception {
        SdkInterface unity = startUnity();
        SdkInterface.thirdLogin("onLogin");
        startSdkActivity(unity);
        // The result goes to Unity under the callback name thirdLogin gave, as a nested JSON
        // string, and the Unity activity stays open.
        SdkInterface.loginResult("o1", "t1", "r1", "m1");
        assertFalse(unity.isFinishing());
        String sent = logged(UnityPlayer.TAG).get(0);
        JSONObject message = new JSONObject(sent.substring(sent.indexOf('{')));
        assertEquals("onLogin", message.getString("callback"));
        assertEquals("o1", new JSONObject(message.getString("message")).getString("openid"));

        // Started from Unity: SdkActivity.loginResult sends nothing to Lua.
        SdkActivity.setThirdLoginCallback(4);
        SdkActivity.loginResult("o2", "t2", "r2", "m2");
        // A full second of idling shows that no delayed send is pending either.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Collections.emptyList(), logged(Cocos2dxLuaJavaBridge.TAG));

        BaseActivity game = startGame();
        // Opening SdkActivity from BaseActivity switches currentEnv to cocos2d, so results now go
        // to Lua.
        BaseActivity.thirdLogin("channel=1");
        startSdkActivity(game);
        SdkActivity.loginResult("o3", "t3", "r3", "m3");
        // The send to Lua comes 500 ms later: nothing has arrived after 499 ms, and it is
        // delivered at 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(Collections.emptyList(), logged(Cocos2dxLuaJavaBridge.TAG));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // The callback id is still 4, as set earlier, and the keys come in the order openid,
        // token, result, msg.
        assertEquals("{\"openid\":\"o3\",\"token\":\"t3\",\"result\":\"r3\",\"msg\":\"m3\"}",
                logged(Cocos2dxLuaJavaBridge.TAG).get(0).substring("call 4: ".length()));

        SdkActivity.loginResultToCocos("o4", "t4", "r4", "m4");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The index is 2 because entries 0 and 1 are the earlier call and its release.
        assertTrue(logged(Cocos2dxLuaJavaBridge.TAG).get(2).startsWith("call 4: {\"openid\":\"o4\""));
    }

    @Test
    public void payResultNamesThePaymentAndTheOutcome() throws Exception {
        BaseActivity game = startGame();
        // Set before the pay call so that the results go to callback 9.
        SdkActivity.setPayStateCallback(9);
        BaseActivity.on_pay_third("payment=wx;orderId=1");
        startSdkActivity(game);
        // "0" and "-2" have their own outcomes, and any other code, such as 7, is unknown.
        for (String code : Arrays.asList("0", "-2", "7")) {
            SdkActivity.PayResult(code);
        }
        // One idle delivers all three, so these sends are not delayed like the login ones.
        shadowOf(Looper.getMainLooper()).idle();
        String[] expected = {"支付成功", "支付取消", "未知状态"};
        for (int i = 0; i < 3; i++) {
            String call = logged(Cocos2dxLuaJavaBridge.TAG).get(2 * i);
            JSONObject result = new JSONObject(call.substring("call 9: ".length()));
            assertEquals("wx", result.getString("Payment"));
            assertEquals(Arrays.asList("0", "-2", "7").get(i), result.getString("ErrCode"));
            assertEquals(expected[i], result.getString("Result"));
        }
    }

    @Test
    public void alipayAnswersNotPaid() throws Exception {
        startGame();
        // The answer comes later as a toast, so the test waits for one.
        AliPayHandler.aliToPay("orderId=A1;sign=order");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        boolean orderInResult = false;
        // The order string must show up in a log line under tag msp.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("msp")) {
            orderInResult |= item.msg.contains("orderId=A1");
        }
        assertTrue(orderInResult);
    }

    @Test
    public void alipayPaidAnswersSetByTheTest() throws Exception {
        startGame();
        // Reflection reaches the private static handler that AliPayHandler.initContext made during
        // startup, so results can be fed to it directly.
        Field field = AliPayHandler.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(null);
        String[][] answers = {{"9000", "支付成功"}, {"8000", "支付结果确认中"}};
        for (String[] answer : answers) {
            Map<String, String> paid = new HashMap<>();
            paid.put("resultStatus", answer[0]);
            paid.put("orderId", "A2");
            // Message 1 carries a map shaped like payV2's result, and the expected toast follows
            // its resultStatus, here 9000 and 8000.
            handler.sendMessage(handler.obtainMessage(1, paid));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(answer[1], ShadowToast.getTextOfLatestToast());
        }
    }
}
