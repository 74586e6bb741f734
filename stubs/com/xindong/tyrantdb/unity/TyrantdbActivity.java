// Stand-in for the Tyrantdb tracker's Unity activity: the Unity activity, with nothing of its own.
package com.xindong.tyrantdb.unity;

import com.unity3d.player.UnityPlayerActivity;

public class TyrantdbActivity extends UnityPlayerActivity {
}
