package org.cocos2dx.plugin;

import java.util.Hashtable;

public interface InterfaceIAP {

    void configDeveloperInfo(Hashtable<String, String> cpInfo);

    void payForProduct(Hashtable<String, String> info);

    void setDebugMode(boolean debug);

    String getSDKVersion();

    String getPluginVersion();
}
