/*
 * Toggles whether one dimension is hidden in the template model. A true visible flag adds the
 * dimension to the hide list, and a false or missing flag removes it. Hiding also moves a page
 * entry into the viewpoint entries, and unhiding moves a viewpoint entry back to the page entries,
 * except for row/column dimensions. Page-area hide requests are checked first: the entity
 * dimension, and page dimensions without a single only-scope member, are refused with a tip. Every
 * path ends by rebuilding the panel response from the current model through DimPanelDataBuilder.
 */
package kd.epm.eb.formplugin.template.dimpanel.handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.formplugin.template.dimpanel.event.AbstractDimPanelEvt;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelDataBuilder;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelReq;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 可见性切换事件处理器。
 * <p>
 * 功能：
 * <ul>
 *   <li>visible=false：从隐藏列表移除该维度</li>
 *   <li>visible=true 且 area 不为 page：加入隐藏列表</li>
 *   <li>visible=true 且 area=page：组织维度直接提示；其它维度校验单一成员，
 *       不满足返回提示并刷新面板数据，满足则加入隐藏列表</li>
 * </ul>
 */
public class VisibleSettingEvt extends AbstractDimPanelEvt {

    public VisibleSettingEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    /**
     * Always true, so every visibility command reports that the spread must be refreshed.
     */
    @Override
    protected boolean needRefreshSpread() {
        return true;
    }

    @Override
    public DimPanelResp doExecute(DimPanelReq param) {
        String dimNum = param.getDimNum();
        Boolean visible = param.getVisible();
        // A missing flag is treated as false, so the request falls through to the removal branch.
        if (visible == null) {
            visible = Boolean.FALSE;
        }

        ITemplateModel templateModel = getTemplateModel();
        // The entity dimension number is needed only for the page-area refusal below.
        String entityNum = SysDimensionEnum.Entity.getNumber();

        if (visible) {
            // Only page-area requests are validated; requests from other areas go straight to the
            // hide list.
            if ("page".equals(param.getArea())) {
                // 页维度：组织维度不支持此操作
                if (entityNum.equals(dimNum)) {
                    formView.showTipNotification(ResManager.loadKDString(
                            "组织维度请通过设置单一成员配置为隐藏维。",
                            "VisibleSettingEvt_2", "epm-eb-formplugin"));
                    // The model is not changed on this path, so the returned panel data still
                    // shows the dimension's previous state.
                    return DimPanelDataBuilder.buildPanelData(templateModel, getPageCache(),
                            getPlugin().getModelCacheHelper());
                }
                else {
                    // 校验页维度单一成员
                    String tipMsg = checkPageDimCanHide(templateModel, dimNum);
                    // A non-null message means the page entry has no single only-scope member; the
                    // model again stays untouched.
                    if (tipMsg != null) {
                        formView.showTipNotification(tipMsg);
                        return DimPanelDataBuilder.buildPanelData(templateModel, getPageCache(),
                                getPlugin().getModelCacheHelper());
                    }
                }
            }
            // 加入隐藏列表
            addToHideList(templateModel, dimNum);
        }
        else {
            // 从隐藏列表移除
            removeFromHideList(templateModel, dimNum);
        }

        // Rebuilt after the hide list and entries have been changed, so the panel reflects the
        // move.
        return DimPanelDataBuilder.buildPanelData(templateModel, getPageCache(),
                getPlugin().getModelCacheHelper());
    }

    /**
     * 将维度加入隐藏列表，并将页面成员配置中的该维度迁移到透视点。
     * <p>
     * 迁移规则：
     * <ul>
     *   <li>维度在 rowcolDims 中 → 不处理</li>
     *   <li>维度在 pagemembentry 中 → 从 pagemembentry 移除；
     *       若不在 viewpointmembentry 中，则加入 viewpointmembentry（成员取第一个）</li>
     *   <li>维度不在 pagemembentry 中 → 不处理</li>
     * </ul>
     *
     * @param templateModel 模板模型
     * @param dimNum        维度编码
     */
    private void addToHideList(ITemplateModel templateModel, String dimNum) {
        // A null hide list is replaced by a new list stored on the model, so the appended number
        // is kept on the model.
        List<String> hideDimList = templateModel.getHideDimStringList();
        if (hideDimList == null) {
            hideDimList = new ArrayList<>(8);
            templateModel.setHideDimStringList(hideDimList);
        }
        // The contains check keeps the hide list free of duplicates when the same dimension is
        // hidden twice.
        if (!hideDimList.contains(dimNum)) {
            hideDimList.add(dimNum);
        }

        // ---- 迁移：pagemembentry → viewpointmembentry ----

        // 规则1：rowcolDims 中的维度，不处理
        List<String> rowColDims = templateModel.getRowcolDims();
        // Row/column dimensions stay in the hide list; only the page-to-viewpoint move is skipped
        // for them.
        if (rowColDims.contains(dimNum)) {
            return;
        }

        // 从 pagemembentry 中移除，并迁移到 viewpointmembentry
        List<IPageDimensionEntry> pageDims = templateModel.getPagemembentry();
        if (CollectionUtils.isEmpty(pageDims)) {
            return;
        }
        // An explicit iterator lets the matching entry be removed during traversal without a
        // ConcurrentModificationException.
        Iterator<IPageDimensionEntry> it = pageDims.iterator();
        while (it.hasNext()) {
            IPageDimensionEntry pageEntry = it.next();
            if (pageEntry.getDimension() != null && dimNum.equals(pageEntry.getDimension().getNumber())) {
                // 页维度中找到该维度，移除
                it.remove();

                // 检查是否已在 viewpointmembentry 中，避免重复添加
                List<IViewPointDimensionEntry> vpList = templateModel.getViewpointmembentry();
                // The viewpoint list is read after the page entry was removed; a null or empty
                // list counts as not holding the dimension.
                boolean alreadyInVp = CollectionUtils.isNotEmpty(vpList)
                        && vpList.stream().anyMatch(e -> e.getDimension() != null
                        && dimNum.equals(e.getDimension().getNumber()));

                if (!alreadyInVp) {
                    DefaultViewPointDimensionEntry vpEntry = new DefaultViewPointDimensionEntry();
                    vpEntry.setDimension(pageEntry.getDimension());
                    // 透视点维度只有单一成员，取 pagemembentry 的第一个成员
                    List<IDimensionMember> members = pageEntry.getMembers();
                    // With no members the viewpoint entry is added with no member set; with
                    // members [A, B] only A is kept.
                    if (CollectionUtils.isNotEmpty(members)) {
                        // 直接取第一个成员（可能为 only 或其他 scope 的成员）
                        vpEntry.setMember(members.get(0));
                    }
                    templateModel.addViewpointmembentry(vpEntry);
                }
                // Only the first page entry for the dimension is moved; the loop ends here.
                break;
            }
        }
    }

    /**
     * 将维度从隐藏列表移除，并将透视点中的该维度迁移回页面成员配置。
     * <p>
     * 迁移规则：
     * <ul>
     *   <li>维度在 rowcolDims 中 → 不处理</li>
     *   <li>维度在 viewpointmembentry 中 → 从 viewpointmembentry 移除；
     *       若不在 pagemembentry 中，则加入 pagemembentry</li>
     *   <li>维度不在 viewpointmembentry 中 → 不处理</li>
     * </ul>
     *
     * @param templateModel 模板模型
     * @param dimNum        维度编码
     */
    private void removeFromHideList(ITemplateModel templateModel, String dimNum) {
        List<String> hideDimList = templateModel.getHideDimStringList();
        if (CollectionUtils.isNotEmpty(hideDimList)) {
            // List.remove(Object) drops only the first occurrence, which is enough because adding
            // never stores a duplicate.
            hideDimList.remove(dimNum);
        }

        // ---- 迁移：viewpointmembentry → pagemembentry ----

        // 规则1：rowcolDims 中的维度，不处理
        List<String> rowColDims = templateModel.getRowcolDims();
        // As when hiding, row/column dimensions only leave the hide list and no entry is moved.
        if (rowColDims.contains(dimNum)) {
            return;
        }

        // 规则2：在 viewpointmembentry 中 → 移到 pagemembentry；否则不处理
        List<IViewPointDimensionEntry> vpList = templateModel.getViewpointmembentry();
        if (CollectionUtils.isEmpty(vpList)) {
            return;
        }
        // The iterator is used again so the viewpoint entry can be removed while looping.
        Iterator<IViewPointDimensionEntry> it = vpList.iterator();
        while (it.hasNext()) {
            IViewPointDimensionEntry vpEntry = it.next();
            if (vpEntry.getDimension() != null && dimNum.equals(vpEntry.getDimension().getNumber())) {
                // 透视点中找到该维度，移除
                it.remove();

                // 检查是否已在 pagemembentry 中，避免重复添加
                List<IPageDimensionEntry> pageDims = templateModel.getPagemembentry();
                // The viewpoint entry has already been removed at this point. It is added back to
                // the page list only when that list does not yet hold the dimension.
                boolean alreadyInPage = pageDims != null && pageDims.stream().anyMatch(e -> e.getDimension() != null
                        && dimNum.equals(e.getDimension().getNumber()));
                // A null page list counts as not holding the dimension, so the new page entry is
                // still added.
                if (!alreadyInPage) {
                    DefaultPageDimensionEntry pageEntry = new DefaultPageDimensionEntry();
                    pageEntry.setDimension(vpEntry.getDimension());
                    // 组织维度不迁移透视点的成员，其它维度迁移
                    if (vpEntry.getMember() != null && !SysDimensionEnum.Entity.getNumber().equals(dimNum)) {
                        pageEntry.addOneMember(vpEntry.getMember());
                    }
                    templateModel.addPagemembentry(pageEntry);
                }
                // Only the first viewpoint entry for the dimension is moved back.
                break;
            }
        }
    }

    /**
     * 校验页维度是否可以隐藏（必须为单一成员，且成员范围为仅本身）
     *
     * @return 提示信息，null 表示可以隐藏
     */
    private String checkPageDimCanHide(ITemplateModel templateModel, String dimNum) {
        List<IPageDimensionEntry> pageDims = templateModel.getPagemembentry();
        // With no page entries there is nothing to check, so hiding is allowed.
        if (pageDims == null) {
            return null;
        }
        // Only the first entry matching the dimension is examined; if none matches, the final
        // return allows hiding.
        for (IPageDimensionEntry entry : pageDims) {
            if (entry.getDimension() != null && dimNum.equals(entry.getDimension().getNumber())) {
                List<IDimensionMember> members = entry.getMembers();
                // Exactly one member is required; a null list, an empty list and several members
                // all get the same message.
                if (members != null && members.size() == 1) {
                    // The single member must also carry the ONLY scope index; any other scope
                    // value is refused.
                    if (members.get(0).getScope() == RangeEnum.ONLY.getIndex()) {
                        return null;
                    }
                    else {
                        return ResManager.loadKDString(
                                "设置隐藏维度，对应的维度成员必须设置单一成员。",
                                "VisibleSettingEvt_1", "epm-eb-formplugin");
                    }
                }
                else {
                    return ResManager.loadKDString(
                            "设置隐藏维度，对应的维度成员必须设置单一成员。",
                            "VisibleSettingEvt_1", "epm-eb-formplugin");
                }
            }
        }
        return null;
    }
}
