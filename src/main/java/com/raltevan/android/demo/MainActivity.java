/*
 * Bridges a Unity game to a payment SDK and a raffles SDK, and sends each result back with
 * UnityPlayer.UnitySendMessage to the game object and method the caller names. onCreate
 * initialises EgamePay and then pushes the asset PayVersionJson to the PlatformSetting object.
 * Each raffles call gets its own callback from answerTo. Payments use one shared listener target
 * in static fields, so each Pay call redirects where every later payment result is delivered.
 * Asset text is read by getJson, which joins the lines and returns null on a read error.
 */
package com.raltevan.android.demo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.velnorix.sdk.RafflesSDK;
import com.velnorix.sdk.SDKEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends UnityPlayerActivity {

    /**
     * Set in onCreate and used as the context for payments, toasts and MoreGame, so those calls
     * need onCreate to have run first.
     */
    Activity thisActivity;
    private static String TAG = "dalishuishou";
    /**
     * Static target shared by all payment results; Pay overwrites it on every call.
     */
    private static String game_Object;
    private static String method_Name;

    /**
     * Reported to Unity as the text "true" or "false" by isMusicEnaled.
     */
    private boolean musicEnabled = true;// 音乐是否可用

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisActivity = this;
        
        // 初始化SDK
        EgamePay.init(this);
        // Runs right after EgamePay.init; Unity receives null here if the asset cannot be read.
        GetJsonUpdateDataStringReturn();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    void ConnectToUpdateRankingData(String go, String method) {
        RafflesSDK.get_ranking(this, answerTo(go, method));
    }

    void Init(String uid) {
        // Uses the gift-version ids, not the QQ ones, together with the uid from Unity.
        RafflesSDK.init(Config.GiftVersionLoginAppId, Config.GiftVersionChannelId, uid, 2000, 2000);
    }

    void SendButtonInfo(String gameObject, String methodName, String data) {
        RafflesSDK.put_button_info(this, answerTo(gameObject, methodName), data);
    }

    void SendLevelInfo(String gameObject, String methodName, String level_name, boolean is_pass, long score,
            int duration) {
        RafflesSDK.put_level(this, answerTo(gameObject, methodName), level_name, is_pass, score, duration);
    }

    void ConnectToUpdateLevelDifficulty(String gameObject, String methodName, String level_name) {
        RafflesSDK.get_next_level_diff(this, answerTo(gameObject, methodName), level_name);
    }

    void GetAnnouncementAndNewActivityData(String gameObject, String method) {
        RafflesSDK.get_announcement(this, answerTo(gameObject, method));
    }

    void GetNetworkAwardData(String gameObject, String method) {
        RafflesSDK.get_awards(this, answerTo(gameObject, method));
    }
    
    void SendUserInfo(String gameObject, String methodName, String user_name, String user_phone,
            String user_address) {
        RafflesSDK.set_userinfo(this, answerTo(gameObject, methodName), user_name, user_phone, user_address);
    }

    void PutUserSignInInfo(String go, String method) {
        RafflesSDK.put_user_sign(this, answerTo(go, method));
    }

    /** Sends the raffles server's answer to go.method: its JSON on success, else "Fail" as Pay does. */
    private SDKEvent.OnEvent answerTo(final String go, final String method) {
        return new SDKEvent.OnEvent() {
            @Override
            public void onResult(int errcode, int action, String data) {
                // Only a success code forwards the server data; any other code sends "Fail", and
                // the action value is dropped.
                UnityPlayer.UnitySendMessage(go, method, errcode == SDKEvent.ESUCCED ? data : "Fail");
            }
        };
    }

    public void isMusicEnaled(String go, String method) {
        Log.d("isMusicEnaled", "musicEnabled : " + musicEnabled);
        // String concatenation turns the boolean into "true" or "false".
        UnityPlayer.UnitySendMessage(go, method, "" + musicEnabled);
    }

    /** 请求支付 */
    public void Pay(int index, String go, String method) {
        Log.d("pay", "index : " + index);
        // The product alias is built from the index, e.g. index 3 gives "TOOL3".
        String payIndex = "TOOL" + index;
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        
        
        paramsMap.put("toolsAlias", payIndex);
        paramsMap.put("priority", "sms");
        // The request starts before game_Object and method_Name are assigned; the listener reads
        // those fields only when it fires.
        Pay(paramsMap);

        game_Object = go;
        method_Name = method;
    }

    private void Pay(HashMap<String, String> paramsMap) {
        EgamePay.pay(thisActivity, paramsMap, new EgamePayListener() {
            @Override
            public void paySuccess(Map<String, String> resultMap) {
                // Reads the static target as it stands when the callback runs, so a newer Pay call
                // can redirect an older purchase's result.
                UnityPlayer.UnitySendMessage(game_Object, method_Name, "Success");
                Toast.makeText(thisActivity, "支付成功", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "支付成功");
            }

            @Override
            public void payFailed(Map<String, String> params, int errCode) {
                UnityPlayer.UnitySendMessage(game_Object, method_Name, "Fail");
                Toast.makeText(thisActivity, "支付失败", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "支付失败");
            }

            @Override
            public void payCancel(Map<String, String> params) {
                // A cancel is reported as "Fail", the same as a failure, so Unity cannot tell the
                // two apart.
                UnityPlayer.UnitySendMessage(game_Object, method_Name, "Fail");
                Toast.makeText(thisActivity, "支付取消", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "支付取消");
            }
        });
    }

    /** 跳转到更多游戏展示界面 */
    public void MoreGame() {

        Log.d("MoreGame", "MoreGame!");
        EgamePay.moreGame(thisActivity);
    }

    public void Exit() {
        Log.d("Exit", "exit!");
        // Ends the whole process at once with status 0, without finishing the activity.
        System.exit(0);
    }

    void GetJsonUpdateDataStringReturn() {
        String json = getJson("PayVersionJson");
        UnityPlayer.UnitySendMessage("PlatformSetting", "GetJsonUpdateDataStringReturn", json);
    }

    private String getJson(String fileName) {
        // Try-with-resources closes the reader and the asset stream on both normal exit and error.
        try (InputStream is = getResources().getAssets().open(fileName);
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(is))) {
            String line;
            String result = "";
            while ((line = bufReader.readLine()) != null) {
                // readLine strips the line ends, so lines join with no separator, e.g. "{\"a\":"
                // and "1}" give "{\"a\":1}".
                result += line;
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, e.g. when the asset is missing.
        return null;
    }

    public void GetConfigurations(String go, String method) {

        String json = getJson("Configurations.txt");
        Log.d("GetConfigurations ", json);
        // Sends the Configurations.txt text, or null if it could not be read.
        UnityPlayer.UnitySendMessage(go, method, json);
    }
}
