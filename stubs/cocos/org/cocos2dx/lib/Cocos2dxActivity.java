/*
 * Stand-in for the Cocos2d-x engine's activity (not served by a registry), on the class path only
 * of the runs that play a Cocos host: it holds the current activity and runs tasks on its own
 * "GL" thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;
    private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "GLThread"));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sContext = this;
        super.onCreate(savedInstanceState);
    }

    public void runOnGLThread(Runnable task) {
        GL_THREAD.execute(task);
    }
}
