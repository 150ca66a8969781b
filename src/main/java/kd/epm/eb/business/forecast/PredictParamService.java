/*
 * Decides whether forecasting is offered for a model: the single shared instance answers isShow
 * with true when any eb_predictparam record has that model.
 */
package kd.epm.eb.business.forecast;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预测参数：体系设了预测参数（eb_predictparam）时报表提供预测菜单
 */
public class PredictParamService {
    private static final PredictParamService instance = new PredictParamService();

    public static PredictParamService getInstance() {
        return instance;
    }

    public boolean isShow(Long modelId) {
        return QueryServiceHelper.exists("eb_predictparam", new QFilter[]{new QFilter("model", "=", modelId)});
    }
}
