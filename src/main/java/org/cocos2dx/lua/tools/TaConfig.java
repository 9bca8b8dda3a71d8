/*
 * The ThinkingData analytics app id and receiver url, which stay empty until they are set.
 */
package org.cocos2dx.lua.tools;

public class TaConfig {

    public static String APP_ID = "";

    public static String REQ_URL = "";
}
