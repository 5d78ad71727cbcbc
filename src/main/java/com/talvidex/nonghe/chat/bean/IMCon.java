/*
 * Gathers the chat client's shared settings: the server WebSocket address, message-type codes,
 * topic names, message field keys and content-type tags. It also holds a few non-final static
 * fields that any code can read and reassign at runtime.
 */
package com.talvidex.nonghe.chat.bean;

public class IMCon {

    public static final String VERSION = "1.0.0";

    public static final String CHAT_SERVER_URL = "ws://im.chatserver.example:80";


    public static final int MSGTYPE_CONNECT = 1;//连接请求
    public static final int MSGTYPE_CONNACK = 2;//连接回执
    public static final int MSGTYPE_PUBLISH = 3;//发布消息

    public static final String USERSPACE = "nonghe::im:mw::userspace::";//用户空间标识
    public static final String TOPIC_RPC = "nonghe::im:mw::systemspace::rpc";//rpc监听Topic

    /**
     * Starts as null, while RUNTOPIC and clientId start as empty strings, so an unset check
     * differs: null here, empty string for those.
     */
    public static String _id = null;

    public static String RUNTOPIC = "";// 当前运行时监听Topic

    public static String clientId = "";// 当前客户端标识


    public static final String MSGKEY_VERSION = "version";//版本号
    public static final String MSGKEY_CLIENTID = "clientId";//客户端标识
    public static final String MSGKEY_USERNAME = "username";//用户名
    public static final String MSGKEY_PASSWORD = "password";//密码
    public static final String MSGKEY_MSGTYPE = "msgType";// 消息类型
    public static final String MSGKEY_PAYLOAD = "payload"; // 消息内容


    public static final String CONTENTTYPE_TEXT = "nonghe:im:chat:text";//消息结构
    public static final String CONTENTTYPE_VOICE = "nonghe:im:chat:voice";//消息结构
    public static final String CONTENTTYPE_RPC = "nonghe:im:rpc";//消息结构

    /**
     * 10 * 1000 is computed as the int 10000 and then widened to 10000.0.
     */
    public static final double TIMEOUT = 10 * 1000;

   public static int FILECACHE_SIZE = 100;

    public static String AUDIO_EXTENSION = ".amr";



}
