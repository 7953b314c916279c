package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.plugin.UserZalo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: runs the example game under Robolectric and prints what its plugins hand back to the game. */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        for (Map.Entry<String, Object> plugin : game.plugins.entrySet()) {
            System.out.println("loaded " + plugin.getKey() + ": " + plugin.getValue());
        }
        ((UserZalo) game.plugins.get("UserZalo")).login();
        shadowOf(Looper.getMainLooper()).idle();
        for (String script : Cocos2dxJavascriptJavaBridge.getScripts()) {
            System.out.println("to the game: " + script);
        }
    }
}
