/*
 * Shows a UnityPlayer view created in onCreate as the whole content of the activity, and passes
 * key-up events to that view.
 */
package com.game.match.master.puzzle.board.tile.saga.androidplugin.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

/**
 * Hosts the Unity engine's view.
 */
public class UnityPlayerActivity extends Activity {

    /**
     * Set in onCreate, which onKeyUp relies on to find it non-null.
     */
    private UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    // Keys go to the engine's view, so the back key does not finish the activity by itself.
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.onKeyUp(keyCode, event);
    }
}
