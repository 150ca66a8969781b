/*
 * Drives the spread control on a form page by turning each operation into a "spread" client
 * action. Each action carries the control key, a command name and a parameter. Table content,
 * context menus, selection, cell values, locks and area styles all pass through sendCommand. The
 * get methods only send a request; the front end answers later through the named plugin callback.
 * Without a view, as after the no-argument constructor, every command is dropped.
 */
package kd.epm.eb.spread.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 报表页面上的表格控件：把表格内容、右键菜单与选区作为指令发给前端
 */
public class SpreadContainer {

    private IFormView view;
    private String key;

    public SpreadContainer() {
    }

    public SpreadContainer(IFormView view, String key) {
        this.view = view;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    protected void sendCommand(String command, Object param) {
        // With no view there is no page to talk to, so the command is dropped without error.
        if (view == null) {
            return;
        }
        Map<String, Object> args = new HashMap<>(4);
        args.put("key", key);
        args.put("command", command);
        args.put("param", param);
        view.getService(IClientViewProxy.class).addAction("spread", args);
    }

    /**
     * 显示报表表格
     */
    public void showSheet(ISheet sheet, List<Integer> hiddenRows, List<Integer> hiddenCols) {
        // The hidden row and column lists are passed as given, including null.
        Map<String, Object> param = new HashMap<>(4);
        param.put("table", sheet.getTable());
        param.put("hiddenRows", hiddenRows);
        param.put("hiddenCols", hiddenCols);
        sendCommand("showSheet", param);
    }

    public void addContextMenuItems(String menuKey, String text, ContextMenuWorkArea workArea) {
        addContextMenuItems(menuKey, text, null, workArea);
    }

    public void addContextMenuItems(String menuKey, String text, List<?> subMenus, ContextMenuWorkArea workArea) {
        Map<String, Object> item = new HashMap<>(4);
        item.put("key", menuKey);
        item.put("text", text);
        item.put("subMenus", subMenus);
        // A null work area counts as not viewport.
        item.put("viewport", workArea != null && workArea.isViewport());
        sendCommand("addContextMenuItems", item);
    }

    public void deleteContextMenuItems(String... menuKeys) {
        // The keys are sent as a fixed-size list view of the varargs array.
        sendCommand("deleteContextMenuItems", Arrays.asList(menuKeys));
    }

    public void hideContextMenuItemsByKey(List<String> hideKeys, List<String> showKeys) {
        Map<String, Object> param = new HashMap<>(2);
        // Copies are sent, so later changes to the caller's lists do not alter the command. A null
        // list throws NullPointerException here.
        param.put("hide", new ArrayList<>(hideKeys));
        param.put("show", new ArrayList<>(showKeys));
        sendCommand("hideContextMenuItems", param);
    }

    public void setSelections(CellArea area, boolean scrollTo) {
        Map<String, Object> param = new HashMap<>(2);
        // The CellArea object itself is placed in the parameter.
        param.put("area", area);
        param.put("scrollTo", scrollTo);
        sendCommand("setSelections", param);
    }

    /**
     * 请前端取这些行的行高，回调插件的 callBackMethod（参数 infos：[{r, h}]）
     */
    public void getRowsHeight(List<Integer> rows, String callBackMethod) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("rows", rows);
        param.put("callback", callBackMethod);
        sendCommand("getRowsHeight", param);
    }

    /**
     * 请前端取这些列的列宽，回调插件的 callBackMethod（参数 infos：[{c, w}]）
     */
    public void getColumnsWidth(List<Integer> cols, String callBackMethod) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("cols", cols);
        param.put("callback", callBackMethod);
        sendCommand("getColumnsWidth", param);
    }

    /**
     * 请前端取整个表格的 JSON，回调插件的 callBackMethod
     */
    public void getSpreadJson(String callBackMethod) {
        sendCommand("getSpreadJson", callBackMethod);
    }

    /**
     * 更新这些单元格的值
     */
    public void updateCellValue2(List<ECell> cells) {
        // Each cell becomes an entry with r, c and v. The front-end command name is
        // updateCellValue, and an empty list still sends the command with no values.
        List<Map<String, Object>> values = new ArrayList<>(cells.size());
        for (ECell cell : cells) {
            Map<String, Object> value = new HashMap<>(4);
            value.put("r", cell.getRow());
            value.put("c", cell.getCol());
            value.put("v", cell.getValue());
            values.add(value);
        }
        sendCommand("updateCellValue", values);
    }

    /**
     * 锁定这些单元格
     */
    public void lockCells(List<ECell> cells) {
        // Only positions are sent, as r and c. Values are not included.
        List<Map<String, Object>> positions = new ArrayList<>(cells.size());
        for (ECell cell : cells) {
            Map<String, Object> position = new HashMap<>(2);
            position.put("r", cell.getRow());
            position.put("c", cell.getCol());
            positions.add(position);
        }
        sendCommand("lockCells", positions);
    }

    /**
     * 设置区域样式：每项为起始行列 r、c，行列数 rc、cc 与样式 s
     */
    public void setCellStyle(List<Map<String, Object>> areasStyles) {
        // Each area entry is sent exactly as the caller built it. This method does no checking or
        // conversion.
        sendCommand("setCellStyle", areasStyles);
    }
}
