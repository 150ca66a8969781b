/*
 * Constants for the custom tree control. IconType maps each icon kind to its lowercase string
 * code.
 */
package kd.epm.eb.formplugin.customtree;

/**
 * 自定义树控件的常量
 */
public class CustomTreeConstants {

    /**
     * 节点图标类型
     */
    public enum IconType {
        IMG("img"),
        ICON("icon");

        private final String type;

        IconType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
