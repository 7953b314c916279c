package org.cocos2dx.plugin;

import org.json.JSONObject;

public class UserWrapper {

    public static void onActionResult(InterfaceUser adapter, int ret, String msg) {
        PluginWrapper.evalOnGLThread("plugin.UserWrapper.onActionResult("
                + JSONObject.quote(adapter.getClass().getSimpleName()) + "," + ret + "," + JSONObject.quote(msg) + ")");
    }
}
