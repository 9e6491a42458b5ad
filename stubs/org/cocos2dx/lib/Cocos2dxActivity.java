package org.cocos2dx.lib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Stand-in for the Cocos2d-x engine's activity (the engine is not part of this project): it puts
 * the game view on screen and runs "GL thread" work on the main looper, as there is no GL thread.
 */
public abstract class Cocos2dxActivity extends FragmentActivity {

    private final Handler glHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(onCreateView());
    }

    public abstract View onCreateView();

    public void runOnGLThread(Runnable runnable) {
        glHandler.post(runnable);
    }
}
