// Stands in for the cocos2d-x engine's GL view: queueEvent runs the event at once instead of on the GL thread.
package org.cocos2dx.lib;

public class Cocos2dxGLSurfaceView {

    private static Cocos2dxGLSurfaceView sInstance;

    public Cocos2dxGLSurfaceView() {
        sInstance = this;
        // a new engine starts with a new script context
        Cocos2dxJavascriptJavaBridge.clear();
    }

    public static synchronized Cocos2dxGLSurfaceView getInstance() {
        if (sInstance == null) {
            sInstance = new Cocos2dxGLSurfaceView();
        }
        return sInstance;
    }

    public void queueEvent(Runnable r) {
        r.run();
    }
}
