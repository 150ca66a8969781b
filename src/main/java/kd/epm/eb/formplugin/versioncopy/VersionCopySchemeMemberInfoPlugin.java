/*
 * Fills the entry grid of a form that summarises a version copy scheme's dimension conditions,
 * with one row per condition. When the form opens, the plugin either loads a saved scheme by its
 * pkid parameter or, if there is no pkid, takes the model and condition JSON passed in by the
 * caller. For a saved scheme it first adds version, audit trail and period conditions taken from
 * the scheme's own fields to the stored conditions. Passed-in JSON is shown as it is. Both paths
 * then clear the grid, create one row per condition and fill in the dimension, view, member text
 * and type from the model's cached dimensions.
 */
package kd.epm.eb.formplugin.versioncopy;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.lazytree.versionCopy.VersionCopyUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 *  版本复制方案维度维概要信息 插件
 *
 *
 */
public class VersionCopySchemeMemberInfoPlugin extends AbstractFormPlugin {
    /**
     * Key of the grid that both fill paths clear and rebuild.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final Log log  = LogFactory.getLog(VersionCopySchemeMemberInfoPlugin.class);

    /**
     * The grid is filled when new data is created, so each opening of the form rebuilds it from
     * the parameters or the stored scheme.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 填充分录
        fillEntry();
    }

    /**
     * 填充分录
     */
    private void fillEntry() {
        // 获取当前单据主键
        Object pkid = this.getView().getFormShowParameter().getCustomParam("pkid");
        // No pkid means the caller passed the conditions directly instead of pointing at a saved
        // scheme.
        if (pkid == null) {
            String model = (String)this.getView().getFormShowParameter().getCustomParam("model");
            String dimmemberjson = (String)this.getView().getFormShowParameter().getCustomParam("dimmemberjson");
            // Both values are needed: the model to resolve dimension numbers and the JSON for the
            // rows. If either is missing, the grid is left as it is.
            if (StringUtils.isEmpty(model) || StringUtils.isEmpty(dimmemberjson)) {
                log.info("model:{} dimmemberjson:{}", model, dimmemberjson);
                return;
            }
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(IDUtils.toLong(model));
            if (modelCacheHelper == null) {
                log.info("modelcachehelper is null");
                return;
            }
            // This path skips the version, audit trail and period conditions that are added below
            // for saved schemes.
            fillBillList(dimmemberjson, modelCacheHelper);
            return;
        }

        // pkid is used as the primary key of an eb_versioncopyscheme record.
        Long schemeId = IDUtils.toLong(pkid);
        // 获取 eb_versioncopyscheme 的当前单据数据
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId, "eb_versioncopyscheme");
        if (dynamicObject == null) {
            log.info("scheme is null");
            return;
        }
        // The stored JSON may be empty; in that case the conditions are built only from the
        // scheme's version, audit trail and period fields.
        String dimmemberjson = dynamicObject.getString("dimmemberjson");
        DynamicObject model = dynamicObject.getDynamicObject("model");
        if (model == null) {
            log.info("model is null");
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model.getLong("id"));
        if (modelCacheHelper == null) {
            log.info("modelcachehelper is null");
            return;
        }
        // Starts at -1 because it is incremented at the top of each loop pass, so the first row is
        // 0.
        int index = -1;
        List<VersionCopyConditionDto> versionCopyConditionDtos = new ArrayList<>(16);
        // 非空再去处理
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(dimmemberjson)) {
            // 分录加值治理
            versionCopyConditionDtos = SerializationUtils.fromJsonStringToList(dimmemberjson, VersionCopyConditionDto.class);
            // 判空，不存在再加
            if (!versionCopyConditionDtos.stream().anyMatch(x -> x.getDimNumber().equals(SysDimensionEnum.Version.getNumber()))) {
                // tar
                VersionCopyUtils.setVersionToConditionList(dynamicObject, "tarversion", CopyConditionTypeEnum.TAR, versionCopyConditionDtos);
                // src
                VersionCopyUtils.setVersionToConditionList(dynamicObject, "srcversion", CopyConditionTypeEnum.SRC, versionCopyConditionDtos);
            }
            // Checked separately from the version condition, so JSON that already has a version
            // condition but no audit trail condition still gets one added.
            if (!versionCopyConditionDtos.stream().anyMatch(x -> x.getDimNumber().equals(SysDimensionEnum.AuditTrail.getNumber()))) {
                // 审批状态
                VersionCopyUtils.setAuditTrailValue(dynamicObject,versionCopyConditionDtos);
            }
        }
        // 否则直接补充版本和审批状态条件
        else{
            // tar
            VersionCopyUtils.setVersionToConditionList(dynamicObject, "tarversion", CopyConditionTypeEnum.TAR, versionCopyConditionDtos);
            // src
            VersionCopyUtils.setVersionToConditionList(dynamicObject, "srcversion", CopyConditionTypeEnum.SRC, versionCopyConditionDtos);
            // 审批状态
            VersionCopyUtils.setAuditTrailValue(dynamicObject,versionCopyConditionDtos);
        }
        // 年度 时期
        VersionCopyUtils.setPeriodAndDateTypeConditionList(dynamicObject, versionCopyConditionDtos, modelCacheHelper);

        // The grid is only touched when at least one condition exists; with an empty list, any
        // rows the form already holds stay.
        if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
            // 删除当前分录
            this.getModel().deleteEntryData(ENTRYENTITY);
            // 创建n条分录
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, versionCopyConditionDtos.size());
            // Rows are created before beginInit so that setValue below can address each one by
            // index; endInit closes this block after the loop.
            this.getModel().beginInit();
            //填充分录
            for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                // Incremented before the dimension check so a skipped condition still uses up its
                // row. For example, three conditions where the second's dimension is not in the
                // model fill rows 0 and 2 and leave row 1 blank.
                index++;
                // Dimension numbers are resolved against the model cache; a number the model does
                // not hold gives null.
                Dimension dimension = modelCacheHelper.getDimension(versionCopyConditionDto.getDimNumber());
                if (dimension == null) {
                    log.info("dimension is null :{}", versionCopyConditionDto.getDimNumber());
                    continue;
                }
                // The dimension is set first; the row's type is written last, stored as "n" for
                // the normal condition code and as the DTO's own type code otherwise.
                this.getModel().setValue("dim", dimension.getId(), index);
                // 有视图再去设值
                Long viewId = versionCopyConditionDto.getViewId();
                // A condition without a view leaves dimview unset. The same viewId, null or not,
                // is still passed on to resolve member names.
                if (IDUtils.isNotNull(viewId)) {
                    this.getModel().setValue("dimview", viewId, index);
                }
                List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                if (CollectionUtils.isNotEmpty(conditions)) {
                    List<String> memberInfo = new ArrayList<>(16);
                    for (MemberCondition condition : conditions) {
                        // 获取成员名称
                        String name = VersionCopyUtils.getMemberConditionName(dimension, viewId, condition);
                        // 拼接 RangeEnum 得出相应文案
                        RangeEnum rangeByVal = RangeEnum.getRangeByVal(condition.getRange());
                        // Each member reads as its name with the range's name appended. For
                        // example, names A and B, where only A's range maps to a RangeEnum whose
                        // name is X, give the text "AX,B". A range that maps to nothing shows the
                        // bare name.
                        if (rangeByVal != null) {
                            memberInfo.add(name + rangeByVal.getName());
                        }
                        // 没有则默认只有名称
                        else{
                            memberInfo.add(name);
                        }
                    }
                    // 逗号拼接
                    this.getModel().setValue("member", String.join(",", memberInfo), index);
                }
                // 判断是否为普通类型
                this.getModel().setValue("type", CopyConditionTypeEnum.NORMAL.getCode().equals(versionCopyConditionDto.getType()) ? "n": versionCopyConditionDto.getType(), index);
            }
            // Matches beginInit above and runs after every row, including skipped ones, has been
            // visited.
            this.getModel().endInit();
        }
    }

    /**
     * Writes already-built conditions into the grid the same way fillEntry does for a saved
     * scheme, but adds no conditions.
     */
    private void fillBillList(String dimmemberjson, IModelCacheHelper modelCacheHelper) {
        int index = -1;
        // This guard repeats the caller's check, so the method can be called with empty JSON and
        // then leaves the grid as it is.
        if (StringUtils.isNotEmpty(dimmemberjson)) {
            List<VersionCopyConditionDto> versionCopyConditionDtos = SerializationUtils.fromJsonStringToList(dimmemberjson, VersionCopyConditionDto.class);
            if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                // 删除当前分录
                this.getModel().deleteEntryData(ENTRYENTITY);
                // 创建n条分录
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY, versionCopyConditionDtos.size());
                this.getModel().beginInit();
                //填充分录
                for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                    // Same row alignment as in fillEntry: a condition whose dimension is missing
                    // keeps its blank row.
                    index++;
                    Dimension dimension = modelCacheHelper.getDimension(versionCopyConditionDto.getDimNumber());
                    if (dimension == null) {
                        log.info("dimension is null :{}", versionCopyConditionDto.getDimNumber());
                        continue;
                    }
                    this.getModel().setValue("dim", dimension.getId(), index);
                    // 有视图再去设值
                    Long viewId = versionCopyConditionDto.getViewId();
                    if (IDUtils.isNotNull(viewId)) {
                        this.getModel().setValue("dimview", viewId, index);
                    }
                    List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                    if (CollectionUtils.isNotEmpty(conditions)) {
                        List<String> memberInfo = new ArrayList<>(16);
                        for (MemberCondition condition : conditions) {
                            // 获取成员名称
                            String name = VersionCopyUtils.getMemberConditionName(dimension, viewId, condition);
                            // 拼接 RangeEnum 得出相应文案
                            RangeEnum rangeByVal = RangeEnum.getRangeByVal(condition.getRange());
                            if (rangeByVal != null) {
                                memberInfo.add(name + rangeByVal.getName());
                            }
                            // 没有则默认只有名称
                            else{
                                memberInfo.add(name);
                            }
                        }
                        // 逗号拼接
                        this.getModel().setValue("member", String.join(",", memberInfo), index);
                    }
                    // 判断是否为普通类型
                    this.getModel().setValue("type", CopyConditionTypeEnum.NORMAL.getCode().equals(versionCopyConditionDto.getType()) ? "n": versionCopyConditionDto.getType(), index);
                }
                // Closes the beginInit block opened before the loop.
                this.getModel().endInit();
            }
        }
    }
}
