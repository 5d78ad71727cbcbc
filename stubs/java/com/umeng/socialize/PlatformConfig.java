// Stand-in for the Umeng share SDK's platform keys: the share stand-in hands content to the apps themselves, so
// the keys are not needed.
package com.umeng.socialize;

public class PlatformConfig {
    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setQQZone(String appId, String appKey) {
    }
}
