/*
 * Gives wizard step forms their receive context lazily: the first call reads the JSON from the
 * page cache or, when that is empty, from the show parameter, and parses it once into a field that
 * later calls return. Subclasses supply the business model id, validation, and a storeData that
 * hands the updated context back to the caller passed in as IContext.
 */
package kd.epm.eb.formplugin.erp.receive;

import com.alibaba.fastjson.JSON;

import kd.bos.form.events.HyperLinkClickListener;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.epbs.common.bean.IContext;

/**
 * 接收向导各步骤界面的基类：接收的上下文由打开界面的参数 schemeContext（JSON）带入，缓存在页面中，步骤对它的修改留在插件中；
 * 步骤的保存与校验由子类给出
 */
public abstract class AbstractErpReceiveBaseFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final String SCHEME_CONTEXT = "schemeContext";

    private ReceiveSchemeContext schemeContext;

    public ReceiveSchemeContext getSchemeContext() {
        if (schemeContext == null) {
            String context = this.getPageCache().get(SCHEME_CONTEXT);
            if (StringUtils.isEmpty(context)) {
                Object param = this.getView().getFormShowParameter().getCustomParam(SCHEME_CONTEXT);
                // A non-string parameter is serialized with fastjson first, and the result is
                // cached so later reads of the page cache parse the same JSON.
                context = param instanceof String ? (String) param : JSON.toJSONString(param);
                this.getPageCache().put(SCHEME_CONTEXT, context);
            }
            schemeContext = JSON.parseObject(context, ReceiveSchemeContext.class);
        }
        return schemeContext;
    }

    /**
     * 接收方的业务模型
     */
    public abstract Long getBizModelId();

    /**
     * 保存本步骤的修改，给出更新后的上下文
     */
    protected abstract ReceiveSchemeContext storeData(IContext iContext);

    /**
     * 本步骤能否保存或进入下一步
     */
    protected abstract boolean validate(IContext iContext);
}
