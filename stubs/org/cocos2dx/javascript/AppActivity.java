// Stands in for the game: the cocos2d-x activity that loads the plugins and hands them the activity's events.
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.plugin.GoogleWrapper;
import org.cocos2dx.plugin.PluginWrapper;
import org.cocos2dx.plugin.ZaloWrapper;

public class AppActivity extends Activity {

    /** The loaded plugins by class name, as the game's JavaScript holds them. */
    public final Map<String, Object> plugins = new HashMap<String, Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            GoogleWrapper.savedInstanceState = savedInstanceState;
        }
        new Cocos2dxGLSurfaceView();
        PluginWrapper.init(this);
        for (String name : new String[] { "UserZalo", "UserGoogle", "IAPZalo", "VoiceWrapper" }) {
            plugins.put(name, PluginWrapper.initPlugin("org.cocos2dx.plugin." + name));
        }
        ZaloWrapper.onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginWrapper.onResume();
        ZaloWrapper.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PluginWrapper.onPause();
    }

    @Override
    protected void onDestroy() {
        PluginWrapper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PluginWrapper.onActivityResult(requestCode, resultCode, data);
        ZaloWrapper.onAcitivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PluginWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        GoogleWrapper.onSaveInstanceState(outState);
        ZaloWrapper.onSaveInstanceState(outState);
    }
}
