/*
 * Checks RafflesSDK against the local raffles server, collecting each event's answer in a blocking
 * queue so a test can wait up to 5 s for it. The network test turns Robolectric's connectivity off
 * and back on to see requests fail, wait, overflow and finally go through in order.
 */
package com.velnorix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raltevan.android.demo.UnityPlay;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RafflesSDKTest {

    @ClassRule
    public static final ExternalResource raffles = UnityPlay.rafflesServer();

    final Context context = RuntimeEnvironment.getApplication();
    final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    /** An event that keeps its answer as "tag: errcode action data". */
    SDKEvent.OnEvent event(int tag) {
        // The tag tells which call an answer belongs to when several are queued.
        return (errcode, action, data) -> answers.add(tag + ": " + errcode + " " + action + " " + data);
    }

    String next() throws InterruptedException {
        // Gives null after 5 s without an answer, which then fails the equality check.
        return answers.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void getUserinfoGivesBackWhatWasSet() throws Exception {
        RafflesSDK.init("app", "6630002", "owner", 2000, 2000);
        RafflesSDK.set_userinfo(context, null, "Han Mei", "139", "Road 1");
        RafflesSDK.get_userinfo(context, event(0));
        // Action 1100 is expected to return the info stored for this uid, wrapped with result 0.
        assertEquals("0: 0 1100 {\"result\":0,\"data\":{\"name\":\"Han Mei\",\"phone\":\"139\",\"addr\":\"Road 1\"}}", next());
    }

    @Test
    public void serverResultReachesTheEvent() throws Exception {
        RafflesSDK.init("app", "6630002", "owner", 2000, 2000);
        RafflesSDK.put_request(context, event(0), 4242);
        // The server answers an unknown action such as 4242 with its FAIL body, which is expected
        // with errcode -1.
        assertEquals("0: -1 4242 {\"result\":-1}", next());
    }

    @Test
    public void withoutNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The fourth init argument is expected to be the idle wait before queued requests run
        // again; the timing check below expects at least these 300 ms.
        RafflesSDK.init("app", "6630002", "offline", 300, 2000);
        RafflesSDK.put_user_sign(context, event(0));
        assertEquals("0: -1 7 null", next());
        // once the request thread has met no network, what is queued waits for the idle check
        long put = System.currentTimeMillis();
        RafflesSDK.get_ranking(context, event(1));
        assertEquals("1: -1 1001 null", next());
        assertTrue(System.currentTimeMillis() - put >= 300);

        // a full queue drops its oldest request as failed
        RafflesSDK.init("app", "6630002", "offline", 60000, 2000);
        // MAX_REQUEST + 1 requests overflow the queue by one, so only request 0 has an answer yet,
        // a failure.
        for (int i = 0; i <= RafflesSDK.MAX_REQUEST; i++) {
            RafflesSDK.put_user_sign(context, event(i));
        }
        assertEquals("0: -1 7 null", answers.poll());
        assertNull(answers.poll());
        shadowOf(cm).setActiveNetworkInfo(network);
        for (int i = 1; i <= RafflesSDK.MAX_REQUEST; i++) {
            // Once the network is back, requests 1 to MAX_REQUEST answer in order. The server's
            // count for uid "offline" runs 1, 2, … in step with the tags, because the earlier
            // failed sign-ins never reached it.
            assertEquals(i + ": 0 7 {\"result\":0,\"data\":" + i + "}", next());
        }
    }
}
