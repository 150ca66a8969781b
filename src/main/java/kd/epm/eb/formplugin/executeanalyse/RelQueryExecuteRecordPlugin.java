/*
 * Before the form opens, RelQueryExecuteRecordOpenUtils fills the show parameter for a direct URL
 * open. After new data is created, the plugin copies the redirect flag from that parameter into
 * the page cache.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.util.EventObject;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 联查执行记录（eb_relexecuterecord）：由执行分析报表联查打开，或由 URL 重定向直接打开
 */
public class RelQueryExecuteRecordPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        RelQueryExecuteRecordOpenUtils.fillUrlDirectOpenParams(e.getFormShowParameter());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The redirect flag is kept in the page cache, where isFromUrlRedirect reads it.
        Object fromUrl = this.getView().getFormShowParameter().getCustomParam(RelQueryExecuteRecordOpenUtils.KEY_FROM_URL_REDIRECT);
        // The flag is written only when the parameter is present, so an ordinary open leaves the
        // cache key absent.
        if (fromUrl != null) {
            this.getPageCache().put(RelQueryExecuteRecordOpenUtils.KEY_FROM_URL_REDIRECT, fromUrl.toString());
        }
    }
}
