/*
 * Extends the Unity player activity so that, after its normal creation, newer Android versions get
 * the window's display-cutout layout mode set to never.
 */
package com.obtarel.unity3d.player;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

public class MyUnityPlayerActivity extends UnityPlayerActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Android 15 以降でウィンドウのレイアウトモードを設定する
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // This runs only after the Unity activity's own onCreate has finished.
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      WindowHelper.setLayoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER);
    }
  }
}
