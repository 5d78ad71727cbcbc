/*
 * Collects string keys used across the app. _ID is the key MyApplication reads from preferences at
 * startup to decide whether to log the chat service in, and NOTIFY_URL maps to the plain key
 * "url".
 */
package com.draravex.nonghe.bean;

public class Execute {
    public static final String _ID = "_id";
    public static final String LOCALID = "localId";
    public static final String OPTIONS = "options";
    public static final String USER = "user";
    public static final String PARAMS = "params";
    public static final String ACTION = "action";
    public static final String CATAGORY = "catagory";
    public static final String COUNT = "count";
    public static final String EXECUTION = "execution";
    public static final String VERSION = "version";
    public static final String NATIVEVERSION = "nativeversion";
    public static final String SPLASH  = "splash";
    public static final String WELCOMEPAGE = "welcomePage";
    public static final String H5READY = "h5ready";
    public static final String SECKEY = "seckey";
    public static final String SSOTOKEN = "ssoToken";
    public static final String NOTIFY_URL = "url";
    public static final String TARGET = "target";

    /**
     * An annotation type used only to group four test event name strings; it declares no elements,
     * so it carries nothing when applied.
     */
    public @interface UMEvent{
        public static final String TEST_CODE = "test_code";
        public static final String TEST_STEP = "test_step";
        public static final String TEST_LAND = "test_land";
        public static final String TEST_LOOKAROUND = "test_lookaround";
    }
}
