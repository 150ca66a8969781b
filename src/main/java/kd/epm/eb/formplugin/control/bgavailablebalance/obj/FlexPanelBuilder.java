/*
 * Builds FlexPanelAp metadata step by step. A static factory creates either a row panel or one
 * keyed to an existing panel; chained calls add children, cells, borders, spacing and colors; get
 * returns the panel. Every call changes the same panel object, and the lazily created Style is
 * shared by border, padding and margin, so each setting replaces only its own part.
 */
package kd.epm.eb.formplugin.control.bgavailablebalance.obj;

import java.util.function.Predicate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.epm.eb.common.utils.base.StrUtils;

/**
 * 动态构建弹性面板（FlexPanelAp）：尺寸、对齐、边框、边距、背景与子控件；单元格为内含一个文本的面板
 */
public class FlexPanelBuilder {

    private final FlexPanelAp panel = new FlexPanelAp();

    private FlexPanelBuilder() {
        // Gives each new panel a unique key; buildMainAp overwrites it so the metadata lines up
        // with a panel already on the form.
        panel.setKey("flex" + StrUtils.getSimpleUuidIdString());
    }

    public static FlexPanelBuilder build() {
        // Defaults: centered, no wrap, and no width or height.
        return build("center", false, null, null);
    }

    /** 横向排列的面板：主轴对齐方式、是否换行、宽与高 */
    public static FlexPanelBuilder build(String justifyContent, boolean wrap, String width, String height) {
        FlexPanelBuilder builder = new FlexPanelBuilder();
        builder.panel.setDirection("row");
        builder.panel.setJustifyContent(justifyContent);
        builder.panel.setWrap(wrap);
        // A null width or height leaves the size unset instead of wrapping null in a LocaleString.
        builder.panel.setWidth(width == null ? null : new LocaleString(width));
        builder.panel.setHeight(height == null ? null : new LocaleString(height));
        return builder;
    }

    /** 界面上已有的面板（按标识替换其元数据）：排列方向、主轴与交叉轴对齐 */
    public static FlexPanelBuilder buildMainAp(String key, String direction, String justifyContent, String alignItems) {
        FlexPanelBuilder builder = new FlexPanelBuilder();
        builder.panel.setKey(key);
        builder.panel.setDirection(direction);
        builder.panel.setJustifyContent(justifyContent);
        builder.panel.setAlignItems(alignItems);
        return builder;
    }

    public FlexPanelBuilder addItems(ControlAp<?> item) {
        // A null item is ignored, so callers may pass the result of a lookup that found nothing.
        if (item != null) {
            panel.getItems().add(item);
        }
        return this;
    }

    /** 条件成立时加入子控件 */
    public FlexPanelBuilder addItems(ControlAp<?> item, Predicate<ControlAp<?>> condition) {
        // The condition receives the item itself, null included; when it fails, the panel is left
        // unchanged.
        return condition.test(item) ? addItems(item) : this;
    }

    public FlexPanelBuilder addCell(String text, String width, String height) {
        return addCell(text, width, height, null, null, null, null);
    }

    /** 单元格：给定宽高与上、右、下、左边框的文本 */
    public FlexPanelBuilder addCell(String text, String width, String height, String top, String right, String bottom, String left) {
        return addCell(text, width, height, top, right, bottom, left, null);
    }

    public FlexPanelBuilder addCell(String text, String width, String height, String top, String right, String bottom, String left,
                                    String foreColor) {
        // Width, height and border are set on this panel, not on the label, so calling addCell
        // twice adds two labels but keeps only the last size and border.
        panel.setWidth(new LocaleString(width));
        panel.setHeight(new LocaleString(height));
        addBorder(top, right, bottom, left);
        LabelAp label = new LabelAp();
        label.setKey("label" + StrUtils.getSimpleUuidIdString());
        // A null text becomes an empty label rather than a null name.
        label.setName(new LocaleString(text == null ? "" : text));
        if (foreColor != null) {
            label.setForeColor(foreColor);
        }
        panel.getItems().add(label);
        return this;
    }

    public FlexPanelBuilder addBorder(String border) {
        return addBorder(border, border, border, border);
    }

    public FlexPanelBuilder addBorder(String top, String right, String bottom, String left) {
        Border border = new Border();
        set(border, top, right, bottom, left);
        // Replaces any earlier border; sides passed as null are stored as null.
        style().setBorder(border);
        return this;
    }

    public FlexPanelBuilder addPadding(String top, String right, String bottom, String left) {
        Padding padding = new Padding();
        set(padding, top, right, bottom, left);
        style().setPadding(padding);
        return this;
    }

    public FlexPanelBuilder addMargin(String top, String right, String bottom, String left) {
        Margin margin = new Margin();
        set(margin, top, right, bottom, left);
        style().setMargin(margin);
        return this;
    }

    public FlexPanelBuilder setBackColor(String backColor) {
        panel.setBackColor(backColor);
        return this;
    }

    public FlexPanelBuilder setRadius(String radius) {
        panel.setRadius(radius);
        return this;
    }

    public FlexPanelBuilder setOverflow(String overflow) {
        panel.setOverflow(overflow);
        return this;
    }

    public FlexPanelBuilder setHeight(String height) {
        panel.setHeight(new LocaleString(height));
        return this;
    }

    public FlexPanelBuilder setJustifyContent(String justifyContent) {
        panel.setJustifyContent(justifyContent);
        return this;
    }

    public FlexPanelBuilder setName(String name) {
        panel.setName(new LocaleString(name));
        return this;
    }

    public FlexPanelBuilder setKey(String key) {
        panel.setKey(key);
        return this;
    }

    /**
     * Returns the live panel, so builder calls made afterwards still change it.
     */
    public FlexPanelAp get() {
        return panel;
    }

    private Style style() {
        // Creates the style on first use, so border, padding and margin can be set in any order.
        if (panel.getStyle() == null) {
            panel.setStyle(new Style());
        }
        return panel.getStyle();
    }

    /**
     * Border and Padding are passed here as Margin, so one routine fills the four sides of all
     * three.
     */
    private static void set(Margin margin, String top, String right, String bottom, String left) {
        margin.setTop(top);
        margin.setRight(right);
        margin.setBottom(bottom);
        margin.setLeft(left);
    }
}
