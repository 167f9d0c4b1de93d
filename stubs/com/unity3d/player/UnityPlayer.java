package com.unity3d.player;

/** Stand-in for Unity's player, a host program not had here: prints each message Unity would get. */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
