/*
 * Sets how a window's layout treats the display cutout.
 */
package com.obtarel.unity3d.player;

import android.view.WindowManager;

public class WindowHelper {
  public static void setLayoutMode(WindowManager.LayoutParams lp, int mode) {
    lp.layoutInDisplayCutoutMode = mode;
  }
}
