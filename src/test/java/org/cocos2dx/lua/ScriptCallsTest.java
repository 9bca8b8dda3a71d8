/*
 * Exercises the static methods scripts call on BaseActivity and the helpers behind them: the
 * channel permission and login setup, the saved account, file reads answered to Lua or Unity,
 * device facts, orientation and the parameter parser. Work that ends off the main thread is
 * awaited with waitFor. Results are then checked through the files under com.cxx and the log lines
 * that the Lua bridge and UnityPlayer write.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import cxx.mobi.tools.LoginInfo;
import cxx.mobi.tools.RequestPermissionHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.account.FileSdcard;
import org.cocos2dx.lua.tools.ParseParamString;
import org.cocos2dx.lua.tools.Tools;
import org.json.JSONObject;
import org.junit.Test;

import com.unity3d.player.UnityPlayer;

public class ScriptCallsTest extends AppTest {

    @Test
    public void loginSetupRunsOnceTheChannelPermissionIsAnswered() throws Exception {
        BaseActivity game = startGame();
        final List<Integer> toolsCodes = new ArrayList<>();
        // A recording handler shows which permission results the activity forwards to Tools.
        Tools.ToolsRequestPermissionHandler = new RequestPermissionHandler() {
            @Override
            public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
                toolsCodes.add(code);
            }
        };
        String[] storage = BaseActivity.DANGEROUS_PERMISSIONS_YSDK;
        // Round one grants both permissions and round two denies the second; setup must run either
        // way.
        int[][] answers = {{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED},
                {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}};
        answerPermissions(game, 101, storage, answers[0]);
        assertEquals(Arrays.asList(101), toolsCodes);
        for (final int[] answer : answers) {
            // The suffix is the round's second result, so the files hold acc-0 and then acc--1,
            // and each round's checks see only its own writes.
            final String saved = "acc-" + answer[1];
            FileSdcard.writeFile(saved, "acc.data");
            FileSdcard.writeFile("bak-" + answer[1], "org.cocos2dx.lua.bak");
            // Deleting the image lets its reappearance show that setup wrote it again.
            File brand = cxxFile("share/brand.png");
            brand.delete();
            // A blank info reports packageName "" until setup calls LoginInfo.init.
            LoginInfo.info = new LoginInfo();
            BaseActivity.requestChannelPermission();
            assertEquals(123, shadowOf(game).getLastRequestedPermission().requestCode);
            assertEquals("", new JSONObject(BaseActivity.getPhoneInfo()).getString("packageName"));

            answerPermissions(game, 123, storage, answer);
            // The answer under 123 goes to the activity's own setup and not to the Tools handler.
            assertEquals(Arrays.asList(101), toolsCodes);
            // Setup completes after the answer returns, so the test waits for the account, the
            // backup file and the image together.
            waitFor(() -> saved.equals(BaseActivity.getAccount())
                    && BaseActivity.getCxxFile().equals("bak-" + answer[1]) && brand.length() > 0);
            assertEquals(saved, BaseActivity.getAccount());
            assertEquals("bak-" + answer[1], BaseActivity.getCxxFile());
            assertTrue(brand.length() > 0);
            assertEquals("org.cocos2dx.lua", new JSONObject(BaseActivity.getPhoneInfo()).getString("packageName"));
        }
    }

    @Test
    public void savedAccountIsKeptReplacedAndDeleted() throws Exception {
        startGame();
        FileSdcard.writeFile("old", "acc.data");
        // The read of acc.data completes later, hence the wait before the first check.
        BaseActivity.initLoginInfo();
        waitFor(() -> "old".equals(BaseActivity.getAccount()));
        assertEquals("old", BaseActivity.getAccount());

        // A null account keeps the one already loaded.
        BaseActivity.saveAccount(null);
        assertEquals("old", BaseActivity.getAccount());
        // The new account is visible at once, while the file write completes later.
        BaseActivity.saveAccount("new");
        assertEquals("new", BaseActivity.getAccount());
        waitFor(() -> "new".equals(FileSdcard.readFile("acc.data")));
        assertEquals("new", FileSdcard.readFile("acc.data"));

        BaseActivity.deleteOldAccount();
        waitFor(() -> !cxxFile("acc.data").exists());
        assertFalse(cxxFile("acc.data").exists());
    }

    @Test
    public void filesReachTheLuaCallbackOnce() throws Exception {
        startGame();
        BaseActivity.writeFile("saved text", "a.txt");
        waitFor(() -> cxxFile("a.txt").exists());
        FileSdcard.writeFile("other text", "b.txt");
        // Two reads at once: each result goes to its own callback; a missing file answers empty.
        BaseActivity.readFile("a.txt", 7);
        BaseActivity.readFile("b.txt", 9);
        BaseActivity.readFile("missing.txt", 8);
        // Each read logs a call with the text and a release of its callback id, so three reads
        // give six lines.
        waitFor(() -> logged(Cocos2dxLuaJavaBridge.TAG).size() == 6);
        assertEquals(Arrays.asList("call 7: saved text", "release 7", "call 9: other text", "release 9",
                "call 8: ", "release 8"), logged(Cocos2dxLuaJavaBridge.TAG));

        // Callback id 0 gets no answer; waitFor on false idles for its full 500 rounds, about five
        // seconds, so a late delivery would still show up.
        BaseActivity.readFile("a.txt", 0);
        Thread.sleep(300);
        waitFor(() -> false);
        assertEquals(6, logged(Cocos2dxLuaJavaBridge.TAG).size());
    }

    @Test
    public void unityReadsAFileWithItsCallbackString() throws Exception {
        startGame();
        FileSdcard.writeFile("for unity", "a.txt");
        FileSdcard.writeFile("second", "b.txt");
        // The callback sent back is the whole parameter string, not only cb.
        BaseActivity.readFileForU3d("fileName=a.txt;cb=x");
        BaseActivity.readFileForU3d("fileName=b.txt;cb=y");
        BaseActivity.readFileForU3d("fileName=missing.txt;cb=z");
        waitFor(() -> logged(UnityPlayer.TAG).size() == 3);
        String[][] expected = {{"fileName=a.txt;cb=x", "for unity"}, {"fileName=b.txt;cb=y", "second"},
                {"fileName=missing.txt;cb=z", ""}};
        for (int i = 0; i < 3; i++) {
            String sent = logged(UnityPlayer.TAG).get(i);
            // Each log line has a prefix before the JSON, so it is cut at the first '{'.
            JSONObject message = new JSONObject(sent.substring(sent.indexOf('{')));
            assertEquals(expected[i][0], message.getString("callback"));
            assertEquals(expected[i][1], message.getString("message"));
        }
    }

    @Test
    public void deviceInfoAndOrientation() throws Exception {
        BaseActivity game = startGame();
        LoginInfo.init(game);
        JSONObject info = new JSONObject(BaseActivity.getPhoneInfo());
        assertEquals(35, info.getInt("sdkLevel"));
        assertEquals("1.0", info.getString("versionName"));
        // Install and update times come back as strings of digits only.
        assertTrue(BaseActivity.GetInstallTime().matches("\\d+"));
        assertTrue(BaseActivity.GetLastUpdateTime().matches("\\d+"));
        // getFilesDirPatch answers the external files folder, not getFilesDir.
        assertEquals(game.getExternalFilesDir(null).getPath(), BaseActivity.getFilesDirPatch());

        // Landscape uses the sensor variant, so either landscape side is allowed.
        BaseActivity.landscape();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        BaseActivity.portrait();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
    }

    @Test
    public void requestPermissionAsksUnderItsCode() {
        BaseActivity game = startGame();
        // requestPermission shares code 123 with the channel request but asks for
        // DANGEROUS_PERMISSIONS.
        BaseActivity.requestPermission();
        assertEquals(123, shadowOf(game).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(BaseActivity.DANGEROUS_PERMISSIONS),
                Arrays.asList(shadowOf(game).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void parserRules() {
        // "sign=a=b" keeps a=b after the first '='; "bad piece" fails the key pattern on its
        // space; k keeps its last value 2; the trailing empty pieces are dropped.
        Hashtable<String, String> table = ParseParamString.parse("sign=a=b;bad piece;k=1;k=2;;", ";");
        assertEquals("a=b", table.get("sign"));
        assertEquals("2", table.get("k"));
        assertEquals(2, table.size());
        // Input with no valid pair gives an empty table, while input of only separators gives
        // null.
        assertTrue(ParseParamString.parse("no pairs", ";").isEmpty());
        assertNull(ParseParamString.parse(";;", ";"));
    }
}
