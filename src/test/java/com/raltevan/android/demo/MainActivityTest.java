/*
 * Drives MainActivity under Robolectric the way Unity would: it calls a method, then waits until
 * the printed UnitySendMessage line with the expected gameObject, method and message shows up. A
 * class rule starts one raffles server for the whole class, so state such as scores and sign-in
 * counts carries over between tests. Each test clears the shared printed output before building a
 * fresh activity, so an earlier test's answer cannot satisfy a later wait. Pay calls go to the
 * always-failing pay class under stubs unless a test installs the paying shadow below.
 */
package com.raltevan.android.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import java.util.Map;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @ClassRule
    public static final ExternalResource raffles = UnityPlay.rafflesServer();

    MainActivity activity;

    @Before
    public void start() {
        // The reset comes before setup so that what the activity prints while starting, such as
        // the pay version JSON, stays visible to the test.
        UnityPlay.seen.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits for Unity to get "gameObject, method, message". */
    static void answer(String message) throws Exception {
        // The failure message is everything printed, so a wrong answer can be read next to the
        // expected one.
        assertTrue(UnityPlay.seen.toString(), UnityPlay.await("UnitySendMessage(" + message));
    }

    @Test
    public void startSendsPayVersionJsonLinesJoined() throws Exception {
        // The expected JSON keeps the leading spaces of each joined line but none of its line
        // breaks.
        answer("PlatformSetting, GetJsonUpdateDataStringReturn, {  \"payVersion\": \"gift\",  \"channelId\": \"6630002\"})");
    }

    @Test
    public void getConfigurations() throws Exception {
        activity.GetConfigurations("Set", "OnConfig");
        answer("Set, OnConfig, {  \"levels\": 2,  \"music\": true})");
    }

    @Test
    public void musicIsEnabled() throws Exception {
        activity.isMusicEnaled("Set", "OnMusic");
        answer("Set, OnMusic, true)");
    }

    @Test
    public void unpaidPayFailsToTheLatestTarget() throws Exception {
        // The pay answers are posted to the main looper, so neither runs until await idles it, and
        // by then both calls are done; both failures are expected at ShopB, the later target.
        activity.Pay(1, "ShopA", "OnPay");
        activity.Pay(2, "ShopB", "OnPay");
        answer("ShopB, OnPay, Fail)\nUnitySendMessage(ShopB, OnPay, Fail)");
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
    }

    /** Makes the pay SDK pay: it lies among the tests alone. */
    @Implements(EgamePay.class)
    public static class PayingEgamePay {
        static Map<String, String> asked;

        @Implementation
        public static void pay(Activity activity, Map<String, String> params, EgamePayListener listener) {
            // The params are kept so the test can check what was asked for. Success is posted
            // rather than called directly, so it arrives after pay returns, as the failing
            // version's answer does.
            asked = params;
            new Handler(Looper.getMainLooper()).post(() -> listener.paySuccess(params));
        }
    }

    /**
     * The shadow replaces EgamePay only when its package is instrumented, which is why the Config
     * names the package.
     */
    @Test
    @Config(shadows = PayingEgamePay.class, instrumentedPackages = "cn.egame.terminal.paysdk")
    public void paidPayAsksForToolAlias() throws Exception {
        activity.Pay(3, "Shop", "OnPaid");
        answer("Shop, OnPaid, Success)");
        // Item 3 is expected to be asked for as alias TOOL3 with sms priority.
        assertEquals(Map.of("toolsAlias", "TOOL3", "priority", "sms"), PayingEgamePay.asked);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreGame() throws Exception {
        activity.MoreGame();
        // MoreGame produces no Unity answer, so the test waits for the line the pay class prints
        // instead.
        assertTrue(UnityPlay.await("EgamePay.moreGame"));
    }

    @Test
    public void signInFailsBeforeInitThenCounts() throws Exception {
        // With an empty Init the sign-in is expected to fail before PutUserSignInInfo returns; the
        // output is read directly, without await.
        activity.Init("");
        activity.PutUserSignInInfo("In", "OnEarly");
        assertTrue(UnityPlay.seen.toString().contains("In, OnEarly, Fail)"));
        activity.Init("signer");
        activity.PutUserSignInInfo("In", "OnFirst");
        // The server counts sign-ins per uid, so this uid's first sign-in gives 1 and its second
        // gives 2.
        answer("In, OnFirst, {\"result\":0,\"data\":1})");
        activity.PutUserSignInInfo("In", "OnSecond");
        answer("In, OnSecond, {\"result\":0,\"data\":2})");
    }

    @Test
    public void levelAndItsDifficultyDecoded() throws Exception {
        activity.Init("player");
        activity.SendLevelInfo("Level", "OnLevel", "1-1", true, 1200, 35);
        String result = "{\"uid\":\"player\",\"level\":\"1-1\",\"is_pass\":true,\"score\":1200,\"duration\":35}";
        answer("Level, OnLevel, {\"result\":0,\"data\":" + result + "})");
        activity.ConnectToUpdateLevelDifficulty("Level", "OnDiff", "1-1");
        // The server returns the level's records Base64 encoded, and the answer is expected
        // decoded. It is a JSON string holding the array, so the record appears with its quotes
        // escaped.
        answer("Level, OnDiff, {\"result\":0,\"data\":\"[" + result.replace("\"", "\\\"") + "]\"})");
    }

    @Test
    public void rankingByBestScore() throws Exception {
        activity.Init("rank1");
        // Each Init switches uid, so two players post scores for one level. The ranking is
        // expected highest first, 9000 before 8000, and only its start is matched because another
        // test's 1200 for player may follow.
        activity.SendLevelInfo("Level", "OnRank1", "2-1", true, 8000, 20);
        answer("Level, OnRank1");
        activity.Init("rank2");
        activity.SendLevelInfo("Level", "OnRank2", "2-1", true, 9000, 20);
        answer("Level, OnRank2");
        activity.ConnectToUpdateRankingData("Rank", "OnRanking");
        answer("Rank, OnRanking, {\"result\":0,\"data\":[{\"uid\":\"rank2\",\"score\":9000},{\"uid\":\"rank1\",\"score\":8000}");
    }

    @Test
    public void userInfoIsUrlEncoded() throws Exception {
        activity.Init("winner");
        // The address holds an ampersand, which would split the server's query unless encoded; the
        // answer is expected to show it back whole.
        activity.SendUserInfo("Prize", "OnUser", "Li Lei", "138", "5&6 Road");
        answer("Prize, OnUser, {\"result\":0,\"data\":{\"name\":\"Li Lei\",\"phone\":\"138\",\"addr\":\"5&6 Road\"}})");
    }

    @Test
    public void buttonInfoIsPosted() throws Exception {
        activity.Init("clicker");
        // The name is expected back as a request body that the server appends to this uid's list.
        activity.SendButtonInfo("Button", "OnButton", "start");
        answer("Button, OnButton, {\"result\":0,\"data\":[\"start\"]})");
    }

    @Test
    public void awardsAndAnnouncements() throws Exception {
        activity.Init("reader");
        // Awards and announcements come from the server's data file, so only the start of each
        // list is matched.
        activity.GetNetworkAwardData("Prize", "OnAwards");
        answer("Prize, OnAwards, {\"result\":0,\"data\":[{\"id\":1,");
        activity.GetAnnouncementAndNewActivityData("News", "OnNews");
        answer("News, OnNews, {\"result\":0,\"data\":[{\"title\":\"New levels\"");
    }
}
