/*
 * Runtime retention keeps the rule readable through reflection, and the target limits the
 * annotation to fields such as the button-key constants.
 */
package kd.epm.eb.common.workbench.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 报表页工具栏按钮的显示规则：always 为始终显示，否则为判断显示的方法名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ShowItemAnnotation {
    String value();
}
