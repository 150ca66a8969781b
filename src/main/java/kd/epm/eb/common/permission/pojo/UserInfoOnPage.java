package kd.epm.eb.common.permission.pojo;

/**
 * 页面上选中的被授权用户
 */
public class UserInfoOnPage {

    private final Long userId;
    private final String userName;

    public UserInfoOnPage(Long userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
