/*
 * Applies a drag reorder of the page group, where one ordered list of dimension numbers covers
 * both the page-member entries and the viewpoint-member entries. Each kind is indexed by dimension
 * number and the order is split between the two lists. Entries the order does not name are
 * appended in their original order, and both lists are rewritten in the model before panel data is
 * rebuilt. Entries never move between the page list and the viewpoint list.
 */
package kd.epm.eb.formplugin.template.dimpanel.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.template.dimpanel.event.AbstractDimPanelEvt;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelDataBuilder;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelReq;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 页面维度拖拽事件处理器
 * <p>
 * 页面维度分组拖拽排序时：
 * <ul>
 *   <li>如拖拽维度来自 {@link IPageDimensionEntry}（页面成员），则将其按新顺序重排后写回模型；</li>
 *   <li>如来自 {@link IViewPointDimensionEntry}（视点成员），同理；</li>
 *   <li>返回最新的面板数据供前端重渲染。</li>
 * </ul>
 *
 */
public class MovePageGroupEvt extends AbstractDimPanelEvt {

    /**
     * 生命周期：保存模板时是否需要主动拉取并刷新 Spread（用于实时预览）。
     *
     * @return false：不主动刷新
     */
    @Override
    protected boolean needRefreshSpread() {
        return false;
    }

    /**
     * 构造方法
     *
     * @param cmd              命令标识符
     * @param formView        表单视图
     * @param parentPlugin    父插件
     */
    public MovePageGroupEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public DimPanelResp doExecute(DimPanelReq param) {
        // 1. 参数校验
        List<String> newOrder = param.getDimNums();
        ITemplateModel templateModel = getTemplateModel();

        // An empty order leaves both lists untouched.
        if (newOrder == null || newOrder.isEmpty()) {
            return DimPanelDataBuilder.buildPanelData(templateModel, getPageCache(), getPlugin().getModelCacheHelper());
        }

        // 2. 获取页面成员和视点成员列表，按新顺序重排
        List<IPageDimensionEntry> pageDims = templateModel.getPagemembentry();
        // Entries without a dimension are left out of the lookup map and return only through the
        // appending pass below.
        Map<String,IPageDimensionEntry> pageMap = new HashMap<>(16);
        if(pageDims != null) {
            for(IPageDimensionEntry e:pageDims){
                if(e.getDimension()!=null){
                    pageMap.put(e.getDimension().getNumber(),e);
                }
            }
        }

        List<IViewPointDimensionEntry> vpDims = templateModel.getViewpointmembentry();
        Map<String,IViewPointDimensionEntry> vpMap = new HashMap<>(16);
        if(vpDims != null) {
            for(IViewPointDimensionEntry e:vpDims){
                if(e.getDimension()!=null){
                    vpMap.put(e.getDimension().getNumber(),e);
                }
            }
        }

        List<IPageDimensionEntry> reorderedPage = new ArrayList<>(pageMap.size());
        List<IViewPointDimensionEntry> reorderedVp = new ArrayList<>(vpMap.size());

        // 按新顺序重排，同时保持各自列表独立
        for (String dimNum : newOrder) {
            // The page map is checked first, so a number found in both maps is placed only in the
            // page list, and numbers in neither are ignored. Example: order [P1, V1, P2] with page
            // entries P1, P2 and viewpoint entry V1 gives page [P1, P2] and viewpoint [V1].
            IPageDimensionEntry pageEntry = pageMap.get(dimNum);
            if (pageEntry != null) {
                reorderedPage.add(pageEntry);
                continue;
            }
            IViewPointDimensionEntry vpEntry = vpMap.get(dimNum);
            if (vpEntry != null) {
                reorderedVp.add(vpEntry);
            }
        }

        // 补充新顺序中不存在的已有条目
        if (pageDims != null) {
            for (IPageDimensionEntry e : pageDims) {
                if (e.getDimension() != null && newOrder.contains(e.getDimension().getNumber())) {
                    continue;
                }
                reorderedPage.add(e);
            }
        }
        if (vpDims != null) {
            for (IViewPointDimensionEntry e : vpDims) {
                if (e.getDimension() != null && newOrder.contains(e.getDimension().getNumber())) {
                    continue;
                }
                reorderedVp.add(e);
            }
        }

        // 3. 将重排后的列表写回模型
        if (pageDims != null) {
            // The page list is cleared through the getter and refilled one entry at a time with
            // addPagemembentry. When the model had no page list, reorderedPage is empty and
            // nothing is added.
            templateModel.getPagemembentry().clear();
        }
        reorderedPage.forEach(templateModel::addPagemembentry);

        if (vpDims != null) {
            // The viewpoint list is rewritten in place on the list object returned by
            // getViewpointmembentry.
            vpDims.clear();
            vpDims.addAll(reorderedVp);
        }

        // 4. 构建面板数据
        return DimPanelDataBuilder.buildPanelData(templateModel, getPageCache(), getPlugin().getModelCacheHelper());
    }
}
