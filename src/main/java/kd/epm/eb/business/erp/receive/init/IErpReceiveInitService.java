/*
 * Contract for one entity kind's part in receiving a distribution batch: a scheme context is
 * handed in, each to-do's snapshot fills one receive-data row, and a follow-up step runs after the
 * rows exist.
 */
package kd.epm.eb.business.erp.receive.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

/**
 * 解析分发批次时一类实体的处理：由待办的快照填写接收数据（eb_receive_data）的一行，保存后再做收尾
 */
public interface IErpReceiveInitService {

    void setSchemeContext(ReceiveSchemeContext schemeContext);

    void addProperty(IModelCacheHelper modelCacheHelper, BizEntityLoadProperty entityLoadProperty, McSchemeNoticeBean noticeBean,
                     McToDoListBean toDoListBean, DynamicObject receiveData);

    /**
     * Runs after the receive rows are saved; the notice supplies the batch whose rows it works on.
     */
    void afterSave(ReceiveSchemeContext schemeContext, IModelCacheHelper modelCacheHelper, BizEntityLoadProperty entityLoadProperty,
                   McSchemeNoticeBean noticeBean);
}
