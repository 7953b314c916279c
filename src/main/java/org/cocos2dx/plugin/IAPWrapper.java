package org.cocos2dx.plugin;

import org.json.JSONObject;

public class IAPWrapper {

    public static void onPayResult(InterfaceIAP adapter, int ret, String msg) {
        PluginWrapper.evalOnGLThread("plugin.IAPWrapper.onPayResult("
                + JSONObject.quote(adapter.getClass().getSimpleName()) + "," + ret + "," + JSONObject.quote(msg) + ")");
    }
}
