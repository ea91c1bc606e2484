// Stand-in for the game's Unity activity (the game itself is not rebuilt here): it only makes
// itself the activity that UnityPlayer hands to the plug-in.
package jp.co.zenvanex.umamusume_activity;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class UmamusumeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
