package kd.epm.eb.common.framework.bizevt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记需要表单视图客户端（{@link BizFormViewInvoker}）的处理器；没有表单视图时分发器拒绝执行。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequiresFormView {
}
