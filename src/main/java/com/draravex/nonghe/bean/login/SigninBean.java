package com.draravex.nonghe.bean.login;

/**
 * Answer of the sign-in: the session token and the signed-in user.
 */
public class SigninBean {
    private String ssoToken;
    private UserBean user;

    public String getSsoToken() {
        return ssoToken;
    }

    public UserBean getUser() {
        return user;
    }

    public static class UserBean {
        private String _id;
        private String realname;
        private String nickname;
        private String headImageUrl;

        public String get_id() {
            return _id;
        }

        public String getRealname() {
            return realname;
        }

        public String getNickname() {
            return nickname;
        }

        public String getHeadImageUrl() {
            return headImageUrl;
        }
    }
}
