/*
 * Mutable bean describing one model: id, number, a separate showNumber, name and an admin flag,
 * each set independently through its own setter with no checks between them.
 */
package kd.epm.eb.formplugin.regularreport.helper.dto;

/**
 * 监管报送：有报送权限的体系
 */
public class Model {
    private long id;
    private String number;
    private String showNumber;
    private String name;
    private boolean isAdmin;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Defaults to false, so an object built without calling setIsAdmin reports no admin rights.
     */
    public boolean getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }
}
