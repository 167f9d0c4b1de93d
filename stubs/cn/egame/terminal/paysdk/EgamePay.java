package cn.egame.terminal.paysdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * Stand-in for the egame pay SDK, a billing service not had here. It takes no payment: every pay
 * answers payFailed on the main thread, after pay() returns.
 */
public class EgamePay {

    public static final int UNPAID = -1;

    public static void init(Activity activity) {
    }

    public static void pay(Activity activity, final Map<String, String> params,
            final EgamePayListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.payFailed(params, UNPAID);
            }
        });
    }

    public static void moreGame(Activity activity) {
        System.out.println("EgamePay.moreGame: opens the more-games page");
    }
}
