// Stand-in for Unity's older native player activity (the engine is not rebuilt here): it behaves
// as the UnityPlayerActivity stand-in does.
package com.unity3d.player;

public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
