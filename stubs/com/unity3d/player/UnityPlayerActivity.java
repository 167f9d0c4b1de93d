package com.unity3d.player;

import android.app.Activity;

/** Stand-in for Unity's player activity, a host program not had here: a plain activity. */
public class UnityPlayerActivity extends Activity {
}
