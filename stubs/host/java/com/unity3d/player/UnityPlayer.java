// Stand-in for Unity's com.unity3d.player.UnityPlayer (unity-classes.jar is not served by any
// registry): holds the Activity Unity runs in, which the SDK's Unity bridge reads by reflection.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
