// Stand-in for Unity's com.unity3d.player.UnityPlayer (Unity is not served here): only the static
// field that this project reads. The game, or the example and tests in its place, sets it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;
}
