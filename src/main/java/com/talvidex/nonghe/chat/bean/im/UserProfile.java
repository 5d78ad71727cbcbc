/*
 * Holds the user profile that an rpc returns as output: _id, realname, nickname and headimgurl,
 * all strings. JSON keys are matched to these getter and setter names, so renaming one means its
 * field is no longer filled from the response.
 */
package com.talvidex.nonghe.chat.bean.im;

/**
 * rpc 返回的 output：用户资料
 */
public class UserProfile {
    private String _id;
    private String realname;
    private String nickname;
    private String headimgurl;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }
}
