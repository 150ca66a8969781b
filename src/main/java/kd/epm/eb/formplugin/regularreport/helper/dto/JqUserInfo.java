package kd.epm.eb.formplugin.regularreport.helper.dto;

/**
 * 监管报送：当前用户信息
 */
public class JqUserInfo {
    private Long id;
    private String number;
    private String name;
    private String userName;
    private String language;
    private String dataCenterId;
    private String avatarUrl;

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setDataCenterId(String dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
