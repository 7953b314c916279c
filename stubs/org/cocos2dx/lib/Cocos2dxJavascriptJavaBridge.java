// Stands in for the cocos2d-x engine's Java-to-JavaScript bridge: keeps and logs each script the game would run.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxJavascriptJavaBridge {

    private static final List<String> sScripts = new CopyOnWriteArrayList<String>();

    public static int evalString(String value) {
        Log.d("Cocos2dxJavascriptJavaBridge", value);
        sScripts.add(value);
        return 1;
    }

    /** The scripts evaluated since the engine started. */
    public static List<String> getScripts() {
        return sScripts;
    }

    static void clear() {
        sScripts.clear();
    }
}
