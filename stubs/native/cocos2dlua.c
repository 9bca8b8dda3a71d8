/*
 * Stand-in for the cocos2d-x engine's native library (libcocos2dlua), which is not part of this
 * project. It holds only the three native methods of org.cocos2dx.lua.BuglyApplication; no engine
 * runs here, so each answers a plain text saying where it comes from instead of a stack.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_org_cocos2dx_lua_BuglyApplication_getLuaStack(JNIEnv *env, jclass c)
{
    return (*env)->NewStringUTF(env, "no Lua stack: stand-in cocos2dlua library");
}

JNIEXPORT jstring JNICALL Java_org_cocos2dx_lua_BuglyApplication_getCPPStack(JNIEnv *env, jclass c)
{
    return (*env)->NewStringUTF(env, "no C++ stack: stand-in cocos2dlua library");
}

JNIEXPORT jstring JNICALL Java_org_cocos2dx_lua_BuglyApplication_getOtherInfo(JNIEnv *env, jclass c)
{
    return (*env)->NewStringUTF(env, "no engine info: stand-in cocos2dlua library");
}
