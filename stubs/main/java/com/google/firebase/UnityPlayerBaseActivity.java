// Stand-in for the Firebase Unity plug-in's activity (part of the Unity host, not rebuilt here).
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class UnityPlayerBaseActivity extends UnityPlayerActivity {
}
