/*
 * Plain bean describing one operation offered on a tree node. The no-argument constructor with
 * setters gives the same result as the four-argument constructor.
 */
package kd.epm.eb.formplugin.customtree.model;

/**
 * 节点操作：名称、前端回调方法、图标、位置（main/more）
 */
public class NodeOp {

    private String name;
    private String method;
    private String icon;
    /**
     * Stored as given; nothing restricts it to main or more.
     */
    private String position;

    public NodeOp() {
    }

    public NodeOp(String name, String method, String icon, String position) {
        this.name = name;
        this.method = method;
        this.icon = icon;
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
