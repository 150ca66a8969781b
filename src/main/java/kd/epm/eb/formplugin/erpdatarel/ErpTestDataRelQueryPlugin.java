/*
 * Test form plugin with two toolbar actions: opening a chosen form, optionally in another tenant
 * and account, and making sure an ERP source metric exists in the cube of a picked dataset. Clicks
 * on toolbarap are dispatched by item key to two private methods, which read their inputs from the
 * form's model fields.
 */
package kd.epm.eb.formplugin.erpdatarel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.business.erp.datarelquery.ErpRelQueryReportHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.shrek.service.ShrekCubeServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class ErpTestDataRelQueryPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if("btn_cstyform".equals(itemKey)){
            this.testCstyShowForm();
        }else if("btn_createmetric".equals(itemKey)){
            this.testCreateErpMetric();
        }
    }

    private void testCstyShowForm() {
        String tenantInfo = (String)this.getModel().getValue("tenant");
        String accountId = (String)this.getModel().getValue("account");
        String form = (String)this.getModel().getValue("form");
        String params = (String)this.getModel().getValue("params_tag");
        String formParams = (String)this.getModel().getValue("formparams_tag");
        String showType = (String)this.getModel().getValue("showtype");
        FormShowParameter formShowParameter;
        RequestContext requestContext = RequestContext.get();
        // Blank tenant or account fields fall back to the current request context, so leaving both
        // empty opens the form in the caller's own tenant.
        if(StringUtils.isBlankString(tenantInfo)){
            tenantInfo = requestContext.getTenantCode();
        }
        if(StringUtils.isBlankString(accountId)){
            accountId = requestContext.getAccountId();
        }
        boolean isSelfTenant = StringUtils.equals(requestContext.getTenantCode(), tenantInfo)
                && StringUtils.equals(requestContext.getAccountId(), accountId);
        // A non-empty formparams_tag field is parsed as a complete show parameter and used as is;
        // the form, params and show-type fields are then ignored.
        if(StringUtils.isNotEmpty(formParams)){
            formShowParameter = FormShowParameter.fromJsonString(formParams);
        }else{
            // For another tenant or account the helper supplies the show parameter; otherwise a
            // fresh one is used, with eb_test_tenantform as the default form id.
            formShowParameter = isSelfTenant ? new FormShowParameter()
                    : ErpRelQueryReportHelper.getTenantShowParameter(tenantInfo, accountId);
            formShowParameter.setFormId(StringUtils.isNotEmpty(form) ? form : "eb_test_tenantform");
            if(StringUtils.isNotEmpty(params)){
                Map<String, Object> map;
                // 只接受JDK自带类型，避免输入的文本实例化任意类
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(params)))) {
                    in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.base/*;!*"));
                    map = (Map<String, Object>) in.readObject();
                } catch (IOException | ClassNotFoundException ex) {
                    throw new IllegalStateException(ex);
                }
                formShowParameter.getCustomParams().putAll(map);
            }
            if(StringUtils.isNotEmpty(showType)){
                // The show type field holds the integer value passed to ShowType.forValue; text
                // that is not an integer throws NumberFormatException.
                formShowParameter.getOpenStyle().setShowType(ShowType.forValue(Integer.parseInt(showType)));
            }
        }
        this.getView().showForm(formShowParameter);
    }

    private void testCreateErpMetric() {
        Object dsObject = this.getModel().getValue("dataset");
        // Nothing happens unless a dataset is selected.
        if(dsObject instanceof DynamicObject){
            Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(((DynamicObject) dsObject).getLong("id"));
            IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(((DynamicObject) dsObject).getLong("model.id"));
            // The OLAP connection is opened for the dataset's model and closed by
            // try-with-resources; the metric is created in the dataset's cube only when absent, so
            // repeated clicks add it once.
            try(OlapConnection olapConn = ShrekCubeServiceHelper.getConnection(cacheHelper.getModelobj(), dataSet)){
                if(!ErpRelQueryReportHelper.existErpSourceMetric(olapConn)){
                    ErpRelQueryReportHelper.createErpSourceMetric(olapConn, ShrekOlapUtils.getCubeNumber(dataSet));
                }
            }
        }
    }

}
