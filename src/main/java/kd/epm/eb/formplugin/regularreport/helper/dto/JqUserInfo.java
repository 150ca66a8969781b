/*
 * Mutable holder of the current user's identifiers, display names, language, dataCenterId and
 * avatarUrl; every field is an object type, so anything not set reads as null.
 */
package kd.epm.eb.formplugin.regularreport.helper.dto;

/**
 * 监管报送：当前用户信息
 */
public class JqUserInfo {
    /**
     * Boxed Long, unlike the primitive ids in the sibling beans, so code that unboxes it must
     * handle null when no id was set.
     */
    private Long id;
    private String number;
    private String name;
    private String userName;
    private String language;
    private String dataCenterId;
    private String avatarUrl;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(String dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
