// Stand-in for the host platform's start: opens a form from its metadata, applies the events of the command
// line and prints what the view shows; or runs a scheduled task through the scheduler's entry.
package kd.bos.launcher;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.store.EntityStore;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

/**
 * {@code [--user ID] [--seed FILE.json|FILE.sql]... [--param KEY=VALUE]... [--pk ID] [--parent FORM_ID] [--parent-cache KEY=VALUE]...
 * FORM_ID [EVENT]...} or {@code [--user ID] [--seed FILE]... --task TASK_CLASS [KEY=VALUE]...}. Events:
 * {@code set:key=value}, {@code set:entry[row].key=value}, {@code click:key}, {@code item:toolbar/item},
 * {@code select:entry=0,2}, {@code row:entry=1}, {@code link:entry[row].field} (a field may be dotted),
 * {@code node:tree=nodeId}, {@code tab:tab=page}, {@code search:key=text}, {@code f7:key}, {@code f7:entry[row].key},
 * {@code pick:key=id,...}, {@code pick:entry[row].key=id,...}, {@code upload:key=path}, {@code confirm:callbackId=Yes},
 * {@code close:actionId=<json>}, {@code rows:actionId=<json array>|@FILE} (a picker or dialog closes with these rows),
 * {@code callback:method=<json>} (the browser answers a request of the view's client), {@code op:opKey},
 * {@code custom:key/event=<args>}, {@code child:formId} (later events act on the child form opened last),
 * {@code parent} (later events act on the parent form again), {@code open:formId=key=value&...} (later events act on
 * another form opened in the same session), {@code exit} (close the form).
 */
public final class Launcher {
    private static final Pattern ROW_FIELD = Pattern.compile("(\\w+)\\[(\\d+)]\\.([\\w.]+)");

    private Launcher() {
    }

    public static void main(String[] args) {
        FormRuntime.reset();
        Map<String, Object> params = new LinkedHashMap<>();
        String parentFormId = null;
        Map<String, String> parentCache = new LinkedHashMap<>();
        Object pkId = null;
        int i = 0;
        while (i < args.length && args[i].startsWith("--")) {
            if ("--user".equals(args[i])) {
                RequestContext.get().setCurrUserId(Long.parseLong(args[i + 1]));
            } else if ("--seed".equals(args[i])) {
                EntityStore.loadSeed(Path.of(args[i + 1]));
            } else if ("--param".equals(args[i])) {
                int eq = args[i + 1].indexOf('=');
                String text = args[i + 1].substring(eq + 1);
                // a value in single quotes is that text, so that a numeric id can be given as a string; @FILE is the file's text
                params.put(args[i + 1].substring(0, eq), text.matches("'.*'") ? text.substring(1, text.length() - 1)
                        : text.startsWith("@") ? readText(text.substring(1))
                        : text.matches("-?\\d+") ? (Object) Long.valueOf(text)
                        : text.startsWith("{") ? com.alibaba.fastjson.JSON.parseObject(text)
                        : text.startsWith("[") ? com.alibaba.fastjson.JSON.parseArray(text) : text);
            } else if ("--pk".equals(args[i])) {
                pkId = value(args[i + 1]);
            } else if ("--parent".equals(args[i])) {
                parentFormId = args[i + 1];
            } else if ("--parent-cache".equals(args[i])) {
                // a page-cache entry of the parent form, as its plug-in keeps it for the forms it opens; @FILE is the file's text
                int eq = args[i + 1].indexOf('=');
                String text = args[i + 1].substring(eq + 1);
                parentCache.put(args[i + 1].substring(0, eq), text.startsWith("@") ? readText(text.substring(1)).trim() : text);
            } else if ("--task".equals(args[i])) {
                runTask(args[i + 1], args, i + 2);
                return;
            } else {
                throw new IllegalArgumentException("unknown option " + args[i]);
            }
            i += 2;
        }
        if (i >= args.length) {
            System.err.println("usage: [--user ID] [--seed FILE]... [--pk ID] FORM_ID [EVENT]...  |  [--seed FILE]... --task CLASS [KEY=VALUE]...");
            System.exit(2);
        }
        // --pk opens a stored bill or base-data record in edit status, as the host opens one from its list
        FormMetadata metadata = FormMetadata.find(args[i]);
        FormShowParameter parameter = pkId == null ? new FormShowParameter()
                : metadata != null && metadata.isBaseData() ? new kd.bos.base.BaseShowParameter() : new kd.bos.bill.BillShowParameter();
        if (pkId != null) {
            ((kd.bos.bill.BillShowParameter) parameter).setPkId(pkId);
            ((kd.bos.bill.BillShowParameter) parameter).setBillStatus(kd.bos.bill.BillOperationStatus.EDIT);
            parameter.setStatus(kd.bos.bill.OperationStatus.EDIT);
        }
        parameter.setFormId(args[i]);
        params.forEach(parameter::setCustomParam);
        if (parentFormId != null) {
            IFormView parent = FormRuntime.open(parentFormId);
            parentCache.forEach(parent.getPageCache()::put);
            parameter.setParentPageId(parent.getPageId());
        }
        IFormView view = FormRuntime.open(parameter);
        System.out.print("after open\n" + FormRuntime.describe(view));
        // a form kept from opening (preOpenForm) is never shown: no later event reaches it, however it was reached
        // (first, open:, reopen, parent); a form the events closed (exit, a dialog's own close) may still be left
        for (IFormView before = null; ++i < args.length && (view == before || !((kd.bos.mvc.form.FormView) view).isClosed()); ) {
            before = view;
            try {
                view = apply(view, args[i]);
            } catch (KDBizException e) {
                // the host shows a business exception of an event handler in a message box, and the page stays
                view.showMessage(e.getMessage());
            }
            System.out.print("after " + args[i] + "\n" + FormRuntime.describe(view));
        }
    }

    private static void runTask(String taskClass, String[] args, int from) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = from; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            String text = args[i].substring(eq + 1);
            // @FILE is the file's text, as a scheduled job's parameter typed in as text
            params.put(args[i].substring(0, eq), text.startsWith("@") ? readText(text.substring(1)) : value(text));
        }
        TaskInfo info = AbstractTask.run(taskClass, "launcher", params);
        System.out.println("task " + taskClass + ": " + info.getStatus() + " " + info.getProgress() + "%"
                + (info.getDesc() == null ? "" : " " + info.getDesc()) + (info.getData() == null ? "" : " " + info.getData()));
    }

    /** Applies one event word to the view; gives back the view that later events act on. */
    static IFormView apply(IFormView view, String event) {
        int colon = event.indexOf(':');
        String kind = colon < 0 ? event : event.substring(0, colon);
        String rest = colon < 0 ? "" : event.substring(colon + 1);
        int eq = rest.indexOf('=');
        String target = eq < 0 ? rest : rest.substring(0, eq);
        String text = eq < 0 ? null : rest.substring(eq + 1);
        switch (kind) {
            case "set":
                Matcher cell = ROW_FIELD.matcher(target);
                if (cell.matches()) {
                    FormRuntime.setValue(view, cell.group(3), fieldValue(view, cell.group(3), text), Integer.parseInt(cell.group(2)));
                } else {
                    FormRuntime.setValue(view, target, fieldValue(view, target, text));
                }
                break;
            case "click":
                FormRuntime.click(view, target);
                break;
            case "item":
                String[] item = target.split("/", 2);
                FormRuntime.itemClick(view, item[0], item[1]);
                break;
            case "select":
                FormRuntime.selectRows(view, target, rows(text));
                break;
            case "row":
                FormRuntime.rowClick(view, target, Integer.parseInt(text));
                break;
            case "link":
                Matcher link = ROW_FIELD.matcher(target);
                if (!link.matches()) {
                    throw new IllegalArgumentException("link:entry[row].field expected: " + event);
                }
                FormRuntime.hyperLinkClick(view, link.group(1), link.group(3), Integer.parseInt(link.group(2)));
                break;
            case "node":
                FormRuntime.treeNodeClick(view, target, text);
                break;
            case "tab":
                FormRuntime.tabSelect(view, target, text);
                break;
            case "search":
                FormRuntime.search(view, target, text);
                break;
            case "f7":
                Matcher f7Cell = ROW_FIELD.matcher(target);
                if (f7Cell.matches()) {
                    FormRuntime.f7(view, f7Cell.group(3), Integer.parseInt(f7Cell.group(2)));
                } else {
                    FormRuntime.f7(view, target);
                }
                break;
            case "pick":
                List<Map<String, Object>> ids = new ArrayList<>();
                for (String id : text.split(",")) {
                    ids.add(new LinkedHashMap<>(Map.of("id", value(id))));
                }
                ListSelectedRowCollection picked = (ListSelectedRowCollection) PickedRows.handBack(new kd.bos.list.ListShowParameter(), ids);
                Matcher pickCell = ROW_FIELD.matcher(target);
                if (pickCell.matches()) {
                    FormRuntime.f7Select(view, pickCell.group(3), picked, Integer.parseInt(pickCell.group(2)));
                } else {
                    FormRuntime.f7Select(view, target, picked);
                }
                break;
            case "upload":
                FormRuntime.upload(view, target, (Object[]) text.split(","));
                break;
            case "confirm":
                FormRuntime.confirm(view, target, MessageBoxResult.valueOf(text));
                break;
            case "close":
                // what a dialog hands back, as its plug-in hands it: JSON arrays as ArrayList, objects as LinkedHashMap, ids as Long
                FormRuntime.closeChild(view, target, text == null ? null : PickedRows.plain(JSON.parse(text), true));
                break;
            case "rows":
                // a picker closes with the rows chosen: each JSON object is a row's data, its memberid or id the key
                List<Map<String, Object>> data = (List<Map<String, Object>>) PickedRows.plain(
                        JSON.parseArray(text.startsWith("@") ? readText(text.substring(1)) : text), true);
                // rows:action/dimension=[...] closes a member F7 of several dimensions: the rows by dimension number
                String[] dimRows = target.split("/", 2);
                FormShowParameter shown = FormRuntime.shown(view, dimRows[0]);
                FormRuntime.closeChild(view, dimRows[0], dimRows.length > 1
                        ? Map.of(dimRows[1], PickedRows.handBack(new kd.bos.list.ListShowParameter(), data)) : PickedRows.handBack(shown, data));
                break;
            case "callback":
                // the browser answers a request of the view's client (a sheet's row heights, its JSON) by calling the
                // plug-in method that the request names, with its answer as JSON
                FormRuntime.callPluginMethod(view, target, text == null ? null : PickedRows.plain(JSON.parse(text), false));
                break;
            case "op":
                FormRuntime.invokeOperation(view, target);
                break;
            case "custom":
                String[] custom = target.split("/", 2);
                FormRuntime.customEvent(view, custom[0], custom[1], text);
                break;
            case "child":
                IFormView child = FormRuntime.child(view, target);
                if (child == null) {
                    throw new IllegalArgumentException("no child form " + target + " is open");
                }
                return child;
            case "parent":
                if (view.getParentView() == null) {
                    throw new IllegalArgumentException("form " + view.getFormId() + " has no parent form");
                }
                return view.getParentView();
            case "exit":
                FormRuntime.close(view);
                break;
            case "open":
                // the user opens another form in the same session, with these parameters (key=value&...)
                FormShowParameter other = new FormShowParameter();
                other.setFormId(target);
                for (String param : text == null ? new String[0] : text.split("&")) {
                    other.setCustomParam(param.substring(0, param.indexOf('=')), value(param.substring(param.indexOf('=') + 1)));
                }
                return FormRuntime.open(other);
            case "reopen":
                // the user opens the form again as it was opened, on what the session has stored since
                FormShowParameter again = view.getFormShowParameter();
                again.setPageId(null);
                return FormRuntime.open(again);
            default:
                throw new IllegalArgumentException("unknown event " + event);
        }
        return view;
    }

    private static int[] rows(String text) {
        List<Integer> rows = new ArrayList<>();
        for (String row : text.split(",")) {
            rows.add(Integer.parseInt(row.trim()));
        }
        return rows.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The value set into a field: a text field (a TextEdit in the form's metadata) keeps the text as given, unless in quotes. */
    private static Object fieldValue(IFormView view, String field, String text) {
        FormMetadata metadata = FormMetadata.find(view.getFormId());
        boolean textField = metadata != null && "kd.bos.form.field.TextEdit".equals(metadata.getControls().get(field));
        return textField && text != null && !text.matches("'.*'") ? text : value(text);
    }

    /** A command-line value: a whole number as Long, a decimal, true/false, null, JSON, text in single quotes, else the text itself. */
    static Object value(String text) {
        if (text == null || "null".equals(text)) {
            return null;
        }
        if (text.matches("'.*'")) {
            return text.substring(1, text.length() - 1);
        }
        if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        if (text.matches("-?\\d*\\.\\d+")) {
            return new BigDecimal(text);
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (text.startsWith("{") || text.startsWith("[")) {
            return JSON.parse(text);
        }
        return text;
    }

    private static String readText(String file) {
        try {
            return java.nio.file.Files.readString(Path.of(file));
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("cannot read " + file, e);
        }
    }
}
