/*
 * Holds the id of the user selected on the page, set once at construction.
 */
package kd.epm.eb.common.permission.pojo;

/**
 * 页面上选中的被授权用户
 */
public class UserInfoOnPage {

    private final Long userId;

    public UserInfoOnPage(Long userId) {
        this.userId = userId;
    }

    public Long getUserId() {
        return userId;
    }
}
