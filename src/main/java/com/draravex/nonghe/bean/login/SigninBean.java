/*
 * Model of a successful sign-in answer: the ssoToken plus a nested UserBean holding id, real name,
 * nickname and head image URL. RestApi's fastjson converter fills both through the setters, so
 * each JSON key follows the accessor names.
 */
package com.draravex.nonghe.bean.login;

/**
 * Answer of the sign-in: the session token and the signed-in user.
 */
public class SigninBean {
    /**
     * The session token that HttpUtil.uploadFile sends in its "ssoToken" header.
     */
    private String ssoToken;
    private UserBean user;

    public String getSsoToken() {
        return ssoToken;
    }

    public void setSsoToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }

    public UserBean getUser() {
        return user;
    }

    public void setUser(UserBean user) {
        this.user = user;
    }

    /**
     * Static, so the converter can create it without a SigninBean around it.
     */
    public static class UserBean {
        private String _id;
        private String realname;
        private String nickname;
        private String headImageUrl;

        /**
         * The get_id and set_id names give the property the key _id.
         */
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

        public String getHeadImageUrl() {
            return headImageUrl;
        }

        public void setHeadImageUrl(String headImageUrl) {
            this.headImageUrl = headImageUrl;
        }
    }
}
