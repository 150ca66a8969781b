/*
 * Serializable message between pages naming a source, target, operation and a list of arguments;
 * MainPage.sendMsg delivers it to plugins.
 */
package kd.epm.eb.common.pageinteraction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 页面之间传递的命令：来源页面、目标页面、操作和参数
 */
public class CommandParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String source;
    private final String target;
    private final String operation;
    private final List<Object> param;

    public CommandParam(String source, String target, String operation, Object... params) {
        this.source = source;
        this.target = target;
        this.operation = operation;
        // A null varargs array gives an empty list, while a lone (Object) null argument gives
        // [null]. Otherwise the arguments are copied into a new ArrayList, so later changes to the
        // array do not show here.
        this.param = params == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(params));
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public String getOperation() {
        return operation;
    }

    public List<Object> getParam() {
        return param;
    }
}
