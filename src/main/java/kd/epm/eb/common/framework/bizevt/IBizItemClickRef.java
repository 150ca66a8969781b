/*
 * The item key is compared with the click's item key and then reused as the context command. Both
 * the adapter and the handler are instantiated through no-argument constructors on every click.
 */
package kd.epm.eb.common.framework.bizevt;

import kd.epm.eb.common.framework.bizevt.util.EventAdapter;

/**
 * 工具栏按钮与其处理器；controlKey 为 null 时只按按钮 key 匹配，adapterType 为 null 时请求为空。
 */
public interface IBizItemClickRef {

    String controlKey();

    String itemKey();

    Class<? extends BizEvtHandler<?, ?>> handlerType();

    Class<? extends EventAdapter<?, ?>> adapterType();
}
