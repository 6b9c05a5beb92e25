/*
 * Gson mapping of the signed-in user, filled from the server reply and kept as JSON through
 * SharedUtils.setUserInfo, so the field names are also the stored format and renaming one drops it
 * from saved data. Only unionid, binding and VIP have setters, which makes them the only parts
 * that can be changed in place after parsing.
 */
package org.privevio.lib.bean;

/**
 * 登录用户（服务器返回，也以JSON保存在SharedUtils.setUserInfo中）
 */
public class UserBean {
    private long id;
    private String unionid;
    private int userType;
    private String nickname;
    private int sex;
    private int status;
    /**
     * The session token; UserSessionBean delivers a user that carries a new one.
     */
    private String token;
    private long timestamp;// 秒
    private HeaderBean header;
    /**
     * The snake-case names match the JSON keys directly, because Gson maps fields by name and no
     * annotation renames them.
     */
    private UserBindingBean user_binding;
    private UserVipBean user_vip;

    public long getId() { return id; }
    public String getUnionid() { return unionid; }
    public void setUnionid(String unionid) { this.unionid = unionid; }
    public int getUserType() { return userType; }
    public String getNickname() { return nickname; }
    public int getSex() { return sex; }
    public int getStatus() { return status; }
    public String getToken() { return token; }
    public long getTimestamp() { return timestamp; }
    public HeaderBean getHeader() { return header; }
    public UserBindingBean getUser_binding() { return user_binding; }
    public void setUser_binding(UserBindingBean user_binding) { this.user_binding = user_binding; }
    public UserVipBean getUser_vip() { return user_vip; }
    public void setUser_vip(UserVipBean user_vip) { this.user_vip = user_vip; }

    // 头像
    public static class HeaderBean {
        private String imgUrl;

        public String getImgUrl() { return imgUrl; }
    }

    // 绑定的手机和邮箱
    public static class UserBindingBean {
        private String mobile;
        private String email;

        public String getMobile() { return mobile; }
        public void setMobile(String mobile) { this.mobile = mobile; }
        public String getEmail() { return email; }
        public void setEmail(String email) { this.email = email; }
    }

    // 会员，到期时间为秒
    public static class UserVipBean {
        /**
         * To test expiry, compare against a seconds clock such as System.currentTimeMillis() /
         * 1000, not against milliseconds.
         */
        private long vipEndTime;

        public long getVipEndTime() { return vipEndTime; }
    }
}
