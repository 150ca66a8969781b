/*
 * Works out page-dimension members for batch report export, builds an index sheet for the exported
 * workbook, and opens the batch export form. For each template it loads the template model and
 * gathers the readable members of every page dimension, resolving template variables through the
 * process's variable values. It can then narrow those members to fixed ones and picks one initial
 * member per dimension, preferring the assigned period, version and data type. Templates and
 * compilation orgs come from report process records, and the export form receives them as
 * serialized custom params. A wrapper around the export call marks the export file record's status
 * on failure before rethrowing.
 */
package kd.epm.eb.formplugin.report.batchexport.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.formplugin.control.controlprocess.replace.SimpleObject;
import kd.epm.eb.formplugin.report.batchexport.entity.PageDimAvailableMemberInfo;
import kd.epm.eb.formplugin.report.batchexport.entity.PageDimMemberInfo;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Stateless helper reached through getInstance; it declares no instance fields, so the single
 * shared instance can be used by any caller.
 */
public class ReportBatchExportHelper {
    private static final Log log = LogFactory.getLog(ReportBatchExportHelper.class);

    private static final ReportBatchExportHelper INSTANCE = new ReportBatchExportHelper();

    public static final String ASYNC_BATCH_EXPORT = "ASYNC_BATCH_EXPORT";

    public static final String ASYNC_BATCH_EXPORT_RPT = "ASYNC_BATCH_EXPORT_RPT";

    public static ReportBatchExportHelper getInstance() {
        return INSTANCE;
    }
    
    /**
     * Precondition: reportProcessIds must not be empty, because iterator().next() throws
     * NoSuchElementException on an empty collection. The process type and id for variable
     * resolution come from that single process, while templates are gathered from all given
     * processes, and no fixed page members are passed on.
     */
    public PageDimMemberInfo<String> getTemplatePageDimInitialMembersByReportProcess(Long modelId,
                                                                          Long entityViewId,
                                                                          Long periodId,
                                                                          Long versionId,
                                                                          Long dataTypeId,
                                                                          Collection<Long> reportProcessIds,
                                                                          Consumer<Integer> progressHandler) {
        // the process info is taken from the first report process
        Long reportProcessId = reportProcessIds.iterator().next();
        Pair<ProcessTypeEnum, Long> processInfo = getProcessInfo(modelId, reportProcessId);
        // Returned as a set, so processes sharing a template yield it once and it is processed
        // once below.
        Set<Long> templateIds = getTemplateIdByReportProcess(reportProcessIds);
        
        return getTemplatePageDimInitialMembers(modelId, entityViewId, periodId, versionId, dataTypeId, processInfo, templateIds, progressHandler, null);
    }

    /**
     * Merges the initial members of every template into one result keyed by dimension number and
     * view, keeping member numbers instead of Member objects. Progress is reported once per
     * template as the share of templates finished before the current one: with 4 templates the
     * handler receives 0, 25, 50 and 75. Dimension view keys are merged separately from members,
     * so a key with no chosen member still appears.
     */
    public PageDimMemberInfo<String> getTemplatePageDimInitialMembers(Long modelId,
                                                        Long entityViewId,
                                                        Long periodId,
                                                        Long versionId,
                                                        Long dataTypeId,
                                                        Pair<ProcessTypeEnum, Long> processInfo,
                                                        Collection<Long> templateIds,
                                                        Consumer<Integer> progressHandler,
                                                        Map<String, String> samePageMembers) {

        PageDimMemberInfo<String> initialMembers = new PageDimMemberInfo<>();
        int i = 0;
        for (Long templateId : templateIds) {
            // Available members are rebuilt for each template, since its dataset, variables and
            // page dimensions decide which members can be read.
            PageDimAvailableMemberInfo<Member> pageDimAvailableMembers = getPageDimAvailableMembers(modelId, entityViewId, processInfo, templateId);

            // keep only the members fixed by samePageMembers
            if(null != samePageMembers){
                // Members are removed in place, and only from this template's sets; a dimension
                // with no entry in samePageMembers keeps all its members. For example, if
                // samePageMembers maps D to M, only members numbered M stay under D's key, and if
                // none matches, the set becomes empty and no initial member is picked for D later.
                for(Map.Entry<String, Set<Member>> entry : pageDimAvailableMembers.entrySet()){
                    // the key starts with the dimension number followed by "_"
                    String dimNumber =  entry.getKey().split("_")[0];
                    String samePageMemberNumber = samePageMembers.get(dimNumber);
                    Iterator<Member> it =  entry.getValue().iterator();
                    while(it.hasNext()){
                        Member member = it.next();
                        if(null != samePageMemberNumber && !samePageMemberNumber.equals(member.getNumber())){
                            it.remove();
                        }
                    }
                }
            }

            // Initial members are chosen from the possibly narrowed sets, so the filter above must
            // run first.
            PageDimMemberInfo<Member> pageDimInitMembers = getPageDimInitialMembers(modelId,entityViewId,periodId, versionId, dataTypeId, templateId, pageDimAvailableMembers);

            initialMembers.getDimViewKeys().addAll(pageDimInitMembers.getDimViewKeys());
            pageDimInitMembers.getMembers().forEach((dimNumAndViewId,members)->{
                // Numbers from different templates under the same key are unioned, so a member
                // chosen by several templates appears once.
                Set<String> memNumSet =  members.stream().map(Member::getNumber).collect(Collectors.toSet());
                initialMembers.getMembers().computeIfAbsent(dimNumAndViewId, k->new HashSet<>()).addAll(memNumSet);
            });
            if (progressHandler != null) {
                progressHandler.accept((int) Math.round(1.0 * (i++) * 100 / templateIds.size()));
            }
        }

        return initialMembers;
    }


    /**
     * Collects the readable members available for each page dimension of the template.
     */
    public PageDimAvailableMemberInfo<Member> getPageDimAvailableMembers(Long modelId, Long entityViewId,
            Pair<ProcessTypeEnum, Long> processInfo, Long templateId) {
        // The business model is derived from the template's dataset and is needed for the
        // permission lookup below.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        ITemplateModel templateModel = getTemplateModel(templateId);
        BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
        Long datasetID = templateBaseInfo.getDatasetID();
        Long bizModel = modelCacheHelper.getBusModelByDataSet(datasetID);

        Map<String, Long> dimensionViews = templateModel.getDimemsionViews();
        // The entity dimension always uses the caller's view, overriding whatever view the
        // template records for it.
        dimensionViews.put(SysDimensionEnum.Entity.getNumber(), entityViewId);

        // Only the page dimension entries of the template are examined here.
        List<IPageDimensionEntry> pageDimensionEntryList = templateModel.getPagemembentry();

        // Variable values are computed once per template from the process type, the process id and
        // the template's variable base, then reused for every member of every page dimension.
        Map<String, Map<String, String>> varValueInfo = getVarValueInfo(modelId, processInfo, templateBaseInfo.getVarBase());

        PageDimAvailableMemberInfo<Member> availableMemberInfo = new PageDimAvailableMemberInfo<>();
        for (IPageDimensionEntry pageDimensionEntry : pageDimensionEntryList) {

            IDimension dimension = pageDimensionEntry.getDimension();

            List<IDimensionMember> members = pageDimensionEntry.getMembers();

            String dimNumber = dimension.getNumber();
            Long viewId = dimensionViews.get(dimNumber);
            // A null result counts as no restriction, and every member found below is then kept.
            Set<Long> permMemIds = DimMembPermHelper.getReadPermMembIds(dimNumber, modelId, bizModel, viewId, true);


            Set<Member> availableMembers = new HashSet<>(16);
            for (IDimensionMember dimensionMember : members) {
                // resolve template variables to real member numbers
                if (TemplateVarUtil.checkIsVar(dimensionMember, dimNumber)) {
                    // If resolution throws, the exception is only logged and the lookup below runs
                    // with the member's unresolved number.
                    try {
                        String memberNumber = ReportVarUtil.getRealDimByVar(modelId, dimensionMember.getNumber(), dimNumber, varValueInfo);
                        // The resolved number is written back onto the template member, and the
                        // lookup below reads it from there.
                        dimensionMember.setNumber(memberNumber);
                    } catch (Exception e) {
                        log.info("getPageDimAvailableMembers{}", e);
                    }
                }

                // One template entry can expand to several members depending on its scope; each is
                // kept only if its id is readable.
                List<Member> memberList = modelCacheHelper.getMember(dimNumber, viewId, dimensionMember.getNumber(), dimensionMember.getScope());
                if (CollectionUtils.isNotEmpty(memberList)) {
                    memberList.forEach(member -> {
                        if (permMemIds == null || permMemIds.contains(member.getId())) {
                            availableMembers.add(member);
                        }
                    });
                }
            }
            // Called for every page dimension, including one whose set ended up empty.
            availableMemberInfo.appendAvailableMember(dimNumber, viewId, availableMembers);
        }

        return availableMemberInfo;
    }

    /**
     * Picks the initial member of each page dimension from the available members.
     */
    public PageDimMemberInfo<Member> getPageDimInitialMembers(Long modelId,
                                                Long entityViewId,
                                                Long assignPeriod,
                                                Long assignVersion,
                                                Long assignDataType,
                                                Long templateId,
                                                PageDimAvailableMemberInfo<Member> availableMemberInfo) {
        // The template model is loaded again here, separately from the one used to collect
        // availableMemberInfo. A null model, or a template without page dimensions, gives an empty
        // result.
        ITemplateModel templateModel = getTemplateModel(templateId);
        if (templateModel == null) {
            return new PageDimMemberInfo<>();
        }
        List<IPageDimensionEntry> pageDimEntryList = templateModel.getPagemembentry();
        if (CollectionUtils.isEmpty(pageDimEntryList)) {
            return new PageDimMemberInfo<>();
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The entity view is set to entityViewId here as well, matching the view used when the
        // available members were collected.
        Map<String, Long> dimensionViews = templateModel.getDimensionView();
        dimensionViews.put(SysDimensionEnum.Entity.getNumber(), entityViewId);
        Long datasetID = templateModel.getTemplateBaseInfo().getDatasetID();
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(datasetID);

        PageDimMemberInfo<Member> initialMemberInfo = new PageDimMemberInfo<>();

        for (IPageDimensionEntry dimensionEntry : pageDimEntryList) {
            IDimension dimension = dimensionEntry.getDimension();
            String dimNum = dimension.getNumber();
            Long viewId = dimensionViews.get(dimNum);

            Set<Member> availableMembers = availableMemberInfo.getAvailableMembers(dimNum, viewId);

            // A null permission set again means every id passes the checker.
            Set<Long> permMemIds = DimMembPermHelper.getPermMembIds(dimNum, modelId, bizModelId, viewId, DimMembPermType.READ, true);
            Function<Long, Boolean> permChecker = (memId) -> permMemIds == null || permMemIds.contains(memId);
            // The key is recorded before the empty check, so a dimension with nothing available
            // still appears in getDimViewKeys with no member.
            initialMemberInfo.appendDimViewKey(dimNum, viewId);
            if (CollectionUtils.isEmpty(availableMembers)) {
                continue;
            }

            // version: only the assigned version, if permitted and available
            if (SysDimensionEnum.Version.getNumber().equals(dimNum)) {
                // If the assigned version is not permitted or not among the available members,
                // nothing is appended for this dimension; there is no fallback to another member.
                if (permChecker.apply(assignVersion) && availableMembers.stream().anyMatch(e -> e.getId().equals(assignVersion))) {
                    // The selected member is fetched again from the cache by id instead of being
                    // taken from the available set.
                    Member selectedMember = modelCacheHelper.getMember(dimNum, viewId, assignVersion);
                    initialMemberInfo.appendMember(dimNum, viewId, selectedMember);
                }
            }

            // data type: only the assigned data type, if permitted and available
            else if (SysDimensionEnum.DataType.getNumber().equals(dimNum) && permChecker.apply(assignDataType)) {
                if (permChecker.apply(assignDataType) && availableMembers.stream().anyMatch(e -> e.getId().equals(assignDataType))) {
                    Member selectedMember = modelCacheHelper.getMember(dimNum, viewId, assignDataType);
                    initialMemberInfo.appendMember(dimNum, viewId, selectedMember);
                }
            }

            // period: the assigned period if possible, otherwise the first available member
            else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum)) {
                // Example: a permitted assignPeriod that is among the available members is chosen;
                // if it is missing from the set, the first member in the set's iteration order is
                // used instead.
                if (permChecker.apply(assignPeriod) && availableMembers.stream().anyMatch(e -> e.getId().equals(assignPeriod))) {
                    Member selectedMember = modelCacheHelper.getMember(dimNum, viewId, assignPeriod);
                    initialMemberInfo.appendMember(dimNum, viewId, selectedMember);
                } else {
                    initialMemberInfo.appendMember(dimNum, viewId, availableMembers.iterator().next());
                }
            }

            // other dimensions: the first available member
            else {
                // The pick follows the set's iteration order, not the order of the entries in the
                // template.
                initialMemberInfo.appendMember(dimNum, viewId, availableMembers.iterator().next());
            }

        }
        return initialMemberInfo;
    }

    /**
     * Adds the assigned member only when the dimension has no member yet. A null id leaves the
     * info unchanged, and a member the cache cannot find leaves just the key recorded.
     */
    private void appendNecessaryDimIfMissing(PageDimMemberInfo<Member> initialMemberInfo,
                                             IModelCacheHelper modelCacheHelper,
                                             Map<String, Long> dimensionViews,
                                             String dimNum,
                                             Long assignMemberId) {
        if (IDUtils.isNull(assignMemberId)) {
            return;
        }
        Long viewId = dimensionViews.get(dimNum);
        if (initialMemberInfo.existDimViewKey(dimNum, viewId) && !(initialMemberInfo.getMembers(dimNum, viewId).isEmpty())) {
            return;
        }
        initialMemberInfo.appendDimViewKey(dimNum, viewId);
        Member member = modelCacheHelper.getMember(dimNum, viewId, assignMemberId);
        if (member != null) {
            initialMemberInfo.appendMember(dimNum, viewId, member);
        }
    }

    /**
     * Rows come sorted by template number; ids without a template record are simply absent from
     * the list.
     */
    public  List<SimpleObject> getTemplateList(Collection<Long> templateIds) {
        return QueryServiceHelper.query("eb_templateentity",
                "id,number,name",
                new QFilter("id", "in", templateIds).toArray(), "number asc")
                .stream()
                .map(e -> new SimpleObject(e.getLong("id"), e.getString("name"), e.getString("number")))
                .collect(Collectors.toList());
    }

    /**
     * Returns the templates ordered by the saved sort of the relation, the rest by number.
     */
    public List<SimpleObject> getTemplateList(Collection<Long> templateIds, Long schemeId) {
        // An empty id collection returns an empty list without querying.
        if (CollectionUtils.isEmpty(templateIds)) {
            return new ArrayList<>(0);
        }
        // The LinkedHashMap keeps the number order of the query, and on a duplicate id the first
        // row wins.
        Map<Long, SimpleObject> templateMap = QueryServiceHelper.query("eb_templateentity",
                        "id,number,name",
                        new QFilter("id", "in", templateIds).toArray(), "number asc")
                .stream()
                .map(e -> new SimpleObject(e.getLong("id"), e.getString("name"), e.getString("number")))
                .collect(Collectors.toMap(SimpleObject::getId, Function.identity(), (o1, o2)-> o1, LinkedHashMap::new));
        if (IDUtils.isNotEmptyLong(schemeId)) {
            // Example: templates with ids 1, 2 and 3, numbered 01, 02 and 03, and a saved sort of
            // [3, 1] give 3, 1, then 2. Sorted ids without a matching template are skipped, and
            // removing each matched entry leaves only the unsorted templates for the tail, still
            // in number order.
            List<Long> sortedIds = ReportSchemeTemplateSortService.getInstance().getTemplateIdsBySort(schemeId, new HashSet<>(templateIds));
            if (CollectionUtils.isNotEmpty(sortedIds)) {
                List<SimpleObject> result = new ArrayList<>(templateMap.size());
                for(Long sortedId : sortedIds) {
                    SimpleObject obj = templateMap.remove(sortedId);
                    if (obj != null) {
                        result.add(obj);
                    }
                }
                result.addAll(templateMap.values());
                return result;
            }
        }
        // Without a scheme id, or when no saved sort comes back, the number order is returned.
        return new ArrayList<>(templateMap.values());
    }

    /**
     * Resolves the process type and process id that later drive variable resolution for a report
     * process.
     */
    public Pair<ProcessTypeEnum, Long> getProcessInfo(Long modelId, Long reportProcessId) {

        Pair<ProcessTypeEnum, Long> processInfo = ReportProcessQuoteService.getInstance().getReportProcessTypeAndProcessId(reportProcessId, modelId);
        return processInfo;
    }

    /**
     * Returns the distinct templates referenced by the given report processes.
     */
    public  Set<Long> getTemplateIdByReportProcess(Collection<Long> reportProcessIds) {
        DynamicObjectCollection reportProcesses = QueryServiceHelper.query("eb_reportprocess", "template.id",
                new QFilter("id", "in", reportProcessIds).toArray());
        return reportProcesses.stream()
                .map(e -> e.getLong("template.id"))
                .collect(Collectors.toSet());
    }

    /**
     * Returns the distinct entities referenced by the given report processes; both open-page
     * methods send these as the selected entities.
     */
    public Set<Long> getCompilationOrgIdByReportProcess(Collection<Long> reportProcessIds) {
        DynamicObjectCollection reportProcesses = QueryServiceHelper.query("eb_reportprocess", "entity.id",
                new QFilter("id", "in", reportProcessIds).toArray());
        return reportProcesses.stream()
                .map(e -> e.getLong("entity.id"))
                .collect(Collectors.toSet());
    }

    /**
     * The process type's number and the process id from processInfo, together with the template's
     * variable base string, go to ReportVarUtil; getRealDimByVar later reads the result for
     * variable page members.
     */
    public Map<String, Map<String, String>> getVarValueInfo(Long modelId, Pair<ProcessTypeEnum, Long> processInfo, String varBaseStr) {
        Map<String, Map<String, String>> varValueInfo = ReportVarUtil.getVarValues(processInfo.getLeft().getNumber(), modelId, processInfo.getRight(), varBaseStr);
        return varValueInfo;
    }

    /**
     * The template record is obtained through EpmThreadLocalUtils with a loader that reads
     * eb_templateentity by id, and is then parsed into a template model.
     */
    public  ITemplateModel getTemplateModel(Long templateId) {
        DynamicObject templateDynamicObject = EpmThreadLocalUtils.getTemplateDynamicCache(templateId, ()-> BusinessDataServiceHelper.loadSingle(templateId, EntityMetadataCache.getDataEntityType("eb_templateentity")));
        ITemplateModel templateModel = TemplateHelper.parseTemplateModel(templateDynamicObject);

        // relation templates carry their dimension relations
        if("1".equals(templateDynamicObject.getBoolean("isrelation")?"1":"0")) {
            DynamicObjectCollection dimRelationInfos = templateDynamicObject.getDynamicObjectCollection("dimrelationinfo2");
            // Dimension relations are the base data ids of the dimrelationinfo2 entries, kept in
            // entry order.
            List<Long> dimRelations =  dimRelationInfos.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
            templateModel.getTemplateBaseInfo().setDimRelations(dimRelations);
        }

        return templateModel;
    }

    /**
     * Shared controller obtained once when the class loads; both export methods delegate to it.
     */
    private static final ReportExportDataController reportExportDataController = ReportExportDataController.getInstance();

    /**
     * Adds an index sheet as the first sheet, with a link and a description for each exported sheet.
     */
    public void addIndexSheet(Workbook workbook, List<ReportExportDataRequest> requests, IModelCacheHelper modelCacheHelper) {
        // Nothing is added when the workbook or the request list is missing or empty. Everything
        // below runs in one try block whose failures are logged instead of thrown, so an index
        // error never stops the export, though a partly built index sheet may remain.
        if (workbook == null || requests == null || requests.isEmpty()) {
            return;
        }
        try {
            // The name comes from a resource string and is reused later to move this sheet to the
            // front.
            String indexSheetName = ResManager.loadKDString("\u76ee\u5f55", "ReportBatchExportHelper_001", "epm-eb-formplugin");
            Sheet indexSheet = workbook.createSheet(indexSheetName);

            // Three styles are created once and shared by all cells: bold grey headers, underlined
            // blue link cells and plain bordered cells.
            CellStyle headerStyle = workbook.createCellStyle();
            Font headerFont = workbook.createFont();
            headerFont.setBold(true);
            headerStyle.setFont(headerFont);
            headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            headerStyle.setBorderBottom(BorderStyle.THIN);
            headerStyle.setBorderTop(BorderStyle.THIN);
            headerStyle.setBorderLeft(BorderStyle.THIN);
            headerStyle.setBorderRight(BorderStyle.THIN);

            CellStyle linkStyle = workbook.createCellStyle();
            Font linkFont = workbook.createFont();
            linkFont.setUnderline(Font.U_SINGLE);
            linkFont.setColor(IndexedColors.BLUE.getIndex());
            linkStyle.setFont(linkFont);
            linkStyle.setBorderBottom(BorderStyle.THIN);
            linkStyle.setBorderTop(BorderStyle.THIN);
            linkStyle.setBorderLeft(BorderStyle.THIN);
            linkStyle.setBorderRight(BorderStyle.THIN);

            CellStyle normalStyle = workbook.createCellStyle();
            normalStyle.setBorderBottom(BorderStyle.THIN);
            normalStyle.setBorderTop(BorderStyle.THIN);
            normalStyle.setBorderLeft(BorderStyle.THIN);
            normalStyle.setBorderRight(BorderStyle.THIN);

            Row headerRow = indexSheet.createRow(0);
            // The five header positions, 0 to 4, match the columns filled for each request:
            // sequence, sheet link, report name, entity and data scope.
            String h1 = ResManager.loadKDString("\u5e8f\u53f7", "ReportBatchExportHelper_002", "epm-eb-formplugin");
            String h2 = ResManager.loadKDString("sheet\u540d\u79f0", "ReportBatchExportHelper_003", "epm-eb-formplugin");
            String h3 = ResManager.loadKDString("\u62a5\u8868\u540d\u79f0", "ReportBatchExportHelper_004", "epm-eb-formplugin");
            String h4 = ResManager.loadKDString("\u7f16\u5236\u7ec4\u7ec7", "ReportBatchExportHelper_005", "epm-eb-formplugin");
            String h5 = ResManager.loadKDString("\u6570\u636e\u8303\u56f4", "ReportBatchExportHelper_006", "epm-eb-formplugin");
            String[] headers = {h1, h2, h3, h4, h5};
            for (int i = 0; i < headers.length; i++) {
                Cell cell = headerRow.createCell(i);
                cell.setCellValue(headers[i]);
                cell.setCellStyle(headerStyle);
            }

            // These caches live for one call and are shared by all rows, so each entity and
            // dimension member name is looked up at most once per index build.
            Map<String, Map<Long, String>> dimMemberIdNameCache = new HashMap<>(8);
            Map<String, Map<String, String>> dimMemberNumberNameCache = new HashMap<>(8);
            Map<Long, String> entityNameCache = new HashMap<>(16);

            // query all template names at once
            Set<Long> templateIds = new HashSet<>(requests.size());
            for (ReportExportDataRequest req : requests) {
                Long tplId = req.getTemplateId();
                // Null and non-positive template ids stay out of the query; their rows get an
                // empty report name.
                if (tplId != null && tplId > 0) {
                    templateIds.add(tplId);
                }
            }
            Map<Long, String> templateNameCache = new HashMap<>(templateIds.size());
            if (!templateIds.isEmpty()) {
                // A failed name query is only logged; rows are still written, with empty report
                // names.
                try {
                    DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "id,name",
                            new QFilter("id", "in", templateIds).toArray());
                    for (DynamicObject tpl : templates) {
                        templateNameCache.put(tpl.getLong("id"), tpl.getString("name"));
                    }
                } catch (Exception e) {
                    log.warn("addIndexSheet: failed to batch query template names", e);
                }
            }
            // only sheets that exist in the workbook are listed
            Set<String> existingSheetNames = new HashSet<>(workbook.getNumberOfSheets());
            // The names are read after the index sheet is created, so this set includes the index
            // sheet as well as the exported sheets.
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                existingSheetNames.add(workbook.getSheetName(i));
            }

            // seq is both the row index and the number shown, and it grows only when a row is
            // written, so skipped requests leave no gaps: if the second of three requests has no
            // sheet, the rows are numbered 1 and 2.
            int seq = 1;
            for (ReportExportDataRequest request : requests) {
                String sheetName = request.getSheetName();
                if (sheetName == null || sheetName.isEmpty() || !existingSheetNames.contains(sheetName)) {
                    continue;
                }

                Row row = indexSheet.createRow(seq);

                Cell seqCell = row.createCell(0);
                seqCell.setCellValue(seq);
                seqCell.setCellStyle(normalStyle);

                // sheet name with a link to the sheet
                Cell linkCell = row.createCell(1);
                linkCell.setCellValue(sheetName);
                linkCell.setCellStyle(linkStyle);
                try {
                    CreationHelper createHelper = workbook.getCreationHelper();
                    Hyperlink hyperlink = createHelper.createHyperlink(HyperlinkType.DOCUMENT);
                    // Quoting the sheet name keeps the reference valid when the name holds spaces
                    // or other special characters; A1 lands at the top of the target sheet.
                    hyperlink.setAddress("'" + sheetName + "'!A1");
                    linkCell.setHyperlink(hyperlink);
                } catch (Exception e) {
                    log.warn("addIndexSheet: failed to create hyperlink for sheet={}", sheetName, e);
                }

                Cell reportNameCell = row.createCell(2);
                Long templateId = request.getTemplateId();
                // Templates missing from the batch query show an empty name.
                String reportName = templateId != null ? templateNameCache.getOrDefault(templateId, "") : "";
                reportNameCell.setCellValue(reportName);
                reportNameCell.setCellStyle(normalStyle);

                Cell entityCell = row.createCell(3);
                Long entityId = request.getEntityId();
                String entityName = "";
                if (entityId != null && entityId > 0) {
                    // Each entity id is resolved once, through the entity view of the first
                    // request that needs it; an unknown entity or a failed lookup caches an empty
                    // name.
                    entityName = entityNameCache.computeIfAbsent(entityId, id -> {
                        try {
                            Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), request.getEntityViewId(), id);
                            return entityMember != null ? entityMember.getName() : "";
                        } catch (Exception e) {
                            log.warn("addIndexSheet: failed to get entity name for entityId={}", id, e);
                            return "";
                        }
                    });
                }
                entityCell.setCellValue(entityName);
                entityCell.setCellStyle(normalStyle);

                Cell dataScopeCell = row.createCell(4);
                // Passing the two member-name caches means periods, versions or members repeated
                // across rows are not looked up again.
                String dataScope = buildDataScope(request, modelCacheHelper, dimMemberIdNameCache, dimMemberNumberNameCache);
                dataScopeCell.setCellValue(dataScope);
                dataScopeCell.setCellStyle(normalStyle);

                seq++;
            }

            // Widths are in units of 1/256 of a character, as POI expects; the first four columns
            // use fixed widths.
            indexSheet.setColumnWidth(0, 2000);
            indexSheet.setColumnWidth(1, 8000);
            indexSheet.setColumnWidth(2, 8000);
            indexSheet.setColumnWidth(3, 6000);
            // the data scope column is sized to its longest text, within configurable bounds
            int maxWeightedLen = calcWeightedLen(ResManager.loadKDString("\u6570\u636e\u8303\u56f4", "ReportBatchExportHelper_006", "epm-eb-formplugin"));
            // Rows 1 to seq - 1 are exactly the data rows written above.
            for (int i = 1; i <= seq - 1; i++) {
                Row dataRow = indexSheet.getRow(i);
                if (dataRow != null && dataRow.getCell(4) != null) {
                    String cellVal = dataRow.getCell(4).getStringCellValue();
                    if (cellVal != null) {
                        int w = calcWeightedLen(cellVal);
                        if (w > maxWeightedLen) {
                            maxWeightedLen = w;
                        }
                    }
                }
            }
            int minWidth = BgParamUtils.loadIntParam("EXPORT_INDEX_DATA_SCOPE_COL_MIN_WIDTH", 10000, 1000, 20480);
            int maxWidth = BgParamUtils.loadIntParam("EXPORT_INDEX_DATA_SCOPE_COL_MAX_WIDTH", 20480, 1000, 65535);
            // Example: a longest weighted length of 50 gives (50 + 4) * 256 = 13824; with a
            // minimum of 10000 and a maximum of 20480 that value is kept, while a length of 100
            // gives 26624 and is cut to 20480. The outer max applies last, so a maximum set below
            // the minimum yields the minimum.
            int dataScopeColWidth = Math.max(minWidth, Math.min((maxWeightedLen + 4) * 256, maxWidth));
            indexSheet.setColumnWidth(4, dataScopeColWidth);

            // Moving the index sheet to position 0 shifts every other sheet by one, so the active
            // and selected flags are set only afterwards.
            workbook.setSheetOrder(indexSheetName, 0);

            workbook.setActiveSheet(0);
            // Other sheets are deselected so only the index sheet is selected; several selected
            // sheets would otherwise open grouped.
            for (int i = 1; i < workbook.getNumberOfSheets(); i++) {
                workbook.getSheetAt(i).setSelected(false);
            }
            indexSheet.setSelected(true);

        } catch (Exception e) {
            log.error("addIndexSheet error", e);
        }
    }

    /**
     * Builds the data scope text: period, version, data type, then the default dimension members in model order.
     */
    private String buildDataScope(ReportExportDataRequest request, IModelCacheHelper modelCacheHelper,
                                  Map<String, Map<Long, String>> dimMemberIdNameCache,
                                  Map<String, Map<String, String>> dimMemberNumberNameCache) {
        // The result is the parts joined by ", ", or an empty string when nothing could be named;
        // for example, a period P1 and version V1 with no default dimensions give two parts in
        // that order.
        List<String> parts = new ArrayList<>();

        // System dimensions come from member ids on the request and are skipped when the id is
        // null or not positive.
        appendSysDimPart(parts, SysDimensionEnum.Period, request.getPeriodId(), modelCacheHelper, dimMemberIdNameCache);
        appendSysDimPart(parts, SysDimensionEnum.Version, request.getVersionId(), modelCacheHelper, dimMemberIdNameCache);
        appendSysDimPart(parts, SysDimensionEnum.DataType, request.getDataTypeId(), modelCacheHelper, dimMemberIdNameCache);

        Map<String, String> defaultDimMemberMap = request.getDefaultDimMemberMap();
        if (defaultDimMemberMap != null && !defaultDimMemberMap.isEmpty()) {
            // If the dimension list cannot be read, every dimension gets the same rank and the
            // ordering below changes nothing.
            List<Dimension> dimList = null;
            try {
                dimList = modelCacheHelper.getDimensionList();
            } catch (Exception e) {
                log.warn("addIndexSheet: failed to get dimension list", e);
            }
            Map<String, Integer> dimOrderMap = new HashMap<>(16);
            if (dimList != null) {
                for (int idx = 0; idx < dimList.size(); idx++) {
                    Dimension d = dimList.get(idx);
                    if (d != null && d.getNumber() != null) {
                        dimOrderMap.put(d.getNumber(), idx);
                    }
                }
            }

            // dimensions unknown to the model go last
            List<String> sortedDimNumbers = new ArrayList<>(defaultDimMemberMap.keySet());
            // List.sort is stable, so dimensions of equal rank, such as all those unknown to the
            // model, keep the iteration order of the map's key set.
            sortedDimNumbers.sort(Comparator.comparingInt(
                    k -> dimOrderMap.getOrDefault(k, Integer.MAX_VALUE)));

            for (String dimNumber : sortedDimNumbers) {
                String memberNumber = defaultDimMemberMap.get(dimNumber);
                // A dimension whose default member number is null or empty adds nothing.
                if (memberNumber == null || memberNumber.isEmpty()) {
                    continue;
                }
                try {
                    Dimension dim = modelCacheHelper.getDimension(dimNumber);
                    // The dimension number stands in for its name when the dimension or its name
                    // is missing.
                    String dimName = (dim != null && dim.getName() != null) ? dim.getName() : dimNumber;
                    Map<String, String> numberNameMap = dimMemberNumberNameCache
                            .computeIfAbsent(dimNumber, k -> new HashMap<>(8));
                    // Members are looked up by number with a null view; when the member is missing
                    // or the lookup throws, the number itself is shown and cached.
                    String memberName = numberNameMap.computeIfAbsent(memberNumber, num -> {
                        try {
                            Member m = modelCacheHelper.getMember(dimNumber, null, num);
                            return m != null ? m.getName() : num;
                        } catch (Exception e) {
                            return num;
                        }
                    });
                    if (!memberName.isEmpty()) {
                        parts.add(MessageFormat.format(ResManager.loadKDString("{0}\uff1a{1}", "ReportBatchExportHelper_010", "epm-eb-formplugin"), dimName, memberName));
                    }
                } catch (Exception e) {
                    // A failure for one dimension is logged, and the remaining dimensions are
                    // still added.
                    log.warn("addIndexSheet: failed to get dim member name for dim={}, member={}", dimNumber, memberNumber, e);
                }
            }
        }

        if (parts.isEmpty()) {
            return "";
        }
        return String.join(", ", parts);
    }

    /**
     * Appends "dimension name: member name" for a system dimension member id.
     */
    private void appendSysDimPart(List<String> parts, SysDimensionEnum dimEnum, Long memberId,
                                  IModelCacheHelper modelCacheHelper,
                                  Map<String, Map<Long, String>> dimMemberIdNameCache) {
        // Null and non-positive ids add nothing.
        if (memberId == null || memberId <= 0) {
            return;
        }
        try {
            String dimNumber = dimEnum.getNumber();
            Map<Long, String> idNameMap = dimMemberIdNameCache
                    .computeIfAbsent(dimNumber, k -> new HashMap<>(8));
            // A failed lookup, or one that finds no member, caches an empty name, so the member is
            // not looked up again in this index build and adds no part.
            String memberName = idNameMap.computeIfAbsent(memberId, id -> {
                try {
                    Member m = modelCacheHelper.getMember(dimNumber, id);
                    return m != null ? m.getName() : "";
                } catch (Exception e) {
                    return "";
                }
            });
            if (!memberName.isEmpty()) {
                String dimName = "";
                // The dimension name falls back to its number when the dimension or its name is
                // missing.
                Dimension dim = modelCacheHelper.getDimension(dimNumber);
                if (dim != null) {
                    dimName = (dim.getName() != null) ? dim.getName() : dimNumber;
                } else {
                    dimName = dimNumber;
                }
                parts.add(MessageFormat.format(ResManager.loadKDString("{0}\uff1a{1}", "ReportBatchExportHelper_010", "epm-eb-formplugin"), dimName, memberName));
            }
        } catch (Exception e) {
            log.warn("addIndexSheet: failed to get sys dim name for dim={}, memberId={}",
                    dimEnum.getNumber(), memberId, e);
        }
    }

    /**
     * Display length of a string, counting wide East Asian characters as 2.
     */
    private int calcWeightedLen(String s) {
        // Example: two ASCII letters followed by two CJK ideographs give 1 + 1 + 2 + 2 = 6.
        // Counting is per UTF-16 unit, so a character outside the Basic Multilingual Plane counts
        // 2, one for each surrogate, because surrogates lie in none of the wide ranges.
        if (s == null || s.isEmpty()) {
            return 0;
        }
        int len = 0;
        for (int i = 0; i < s.length(); i++) {
            len += isEastAsianWide(s.charAt(i)) ? 2 : 1;
        }
        return len;
    }

    /**
     * Whether the character lies in a CJK / Hangul / full-width block.
     */
    private boolean isEastAsianWide(char c) {
        // The ranges cover Hangul, CJK radicals, symbols, kana and ideographs, Yi, vertical and
        // compatibility forms, and full-width forms; the half-width forms between 0xFF61 and
        // 0xFFDF stay narrow.
        return (c >= 0x1100 && c <= 0x11FF)
                || (c >= 0x2E80 && c <= 0x2FFF)
                || (c >= 0x3000 && c <= 0x303F)
                || (c >= 0x3040 && c <= 0x33FF)
                || (c >= 0x3400 && c <= 0x4DBF)
                || (c >= 0x4E00 && c <= 0x9FFF)
                || (c >= 0xA000 && c <= 0xA4CF)
                || (c >= 0xAC00 && c <= 0xD7AF)
                || (c >= 0xF900 && c <= 0xFAFF)
                || (c >= 0xFE10 && c <= 0xFE1F)
                || (c >= 0xFE30 && c <= 0xFE4F)
                || (c >= 0xFF00 && c <= 0xFF60)
                || (c >= 0xFFE0 && c <= 0xFFE6);
    }
    
    /**
     * Plain delegation to the shared controller, without the status update or exception wrapping
     * of the next method.
     */
    public Map<String, String> exportReportData(List<ReportExportDataRequest> reportExportDataRequestList, IFormView view,
            CloseCallBack closeCallBack) {
        return reportExportDataController.exportReportData(reportExportDataRequestList, view,closeCallBack);
    }

    /**
     * Exports the report data; on failure marks the export file record as failed and rethrows.
     */
    public Map<String, String> exportReportDataWithErrorHandling(List<ReportExportDataRequest> reportExportDataRequestList, IFormView view,
                                                                  CloseCallBack closeCallBack, String exportFileId) throws KDBizException {
    	try {
			Map<String, String> exportResult = reportExportDataController.exportReportData(reportExportDataRequestList, view,closeCallBack, true);
			return exportResult;
		} catch (Exception exception) {
			// The export file record gets status "2" before the error is logged and rethrown; a
			// null or empty exportFileId skips the update.
			updateExportFileStatus(exportFileId,"2");
			log.error("exportReportData error", exception);
			// A KDBizException is rethrown unchanged; any other exception is wrapped in a new
			// KDBizException whose message is the text from ThrowableHelper.toString.
			if(exception instanceof KDBizException) {
				throw (KDBizException)exception;
			}
            throw new KDBizException(ThrowableHelper.toString(exception));
		}
    }

    /**
     * Loads the eb_exportfilelist record by id and saves only the new status; a missing id or a
     * record that cannot be loaded changes nothing.
     */
    public void updateExportFileStatus(String exportFileId,String value) {
		if (exportFileId == null || exportFileId.isEmpty()) {
			return;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
		if (dynamicObject != null) {
			dynamicObject.set("status", value);
			SaveServiceHelper.update(dynamicObject);
		}
	}

    /**
     * Opens bgm_reportbatchexport in a new main tab for a report scheme assignment. Id lists are
     * sent as JSON, while sets, the process type and the process pair are Base64-serialized.
     * processInfo pairs REPORT with schemeAssignId, and the preselected templates and entities are
     * derived from the selected report processes.
     */
    public void openReportBatchDataPage(IFormView view,
                                        Long schemeAssignId,
                                        List<Long> selectedReportProcessIdSet,
                                        List<Long> allProcessIds,
                                        Long modelId,
                                        Long periodId,
                                        Long dataTypeId,
                                        Long versionId,
                                        Long orgViewId,
                                        Long currentReportProcessId,
                                        Set<Long> allOptionalEntityIds,
                                        Set<Long> allOptionalTemplateIds,
                                        Long schemeId,
                                        Long bizRangeId,
                                        Map<String, String> samePageMembers,
                                        IFormPlugin callbackListener,
                                        Long selectedEntityId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_reportbatchexport");
        formShowParameter.setCustomParam("addItems", "true");
        formShowParameter.setCustomParam("allReportProcessId", SerializationUtils.toJsonString(allProcessIds));
        formShowParameter.setCustomParam("sourceType", "eb_rptscheme");
        formShowParameter.setCustomParam("model", modelId);
        formShowParameter.setCustomParam("period", periodId);
        formShowParameter.setCustomParam("dataType", dataTypeId);
        formShowParameter.setCustomParam("version", versionId);
        formShowParameter.setCustomParam("orgViewId", orgViewId);
        formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.REPORT));
        formShowParameter.setCustomParam("reportProcessId", currentReportProcessId);
        formShowParameter.setCustomParam("reportProcessIdSet", SerializationUtils.toJsonString(selectedReportProcessIdSet));
        formShowParameter.setCustomParam("allOptionalEntityIds", SerializationUtils.serializeToBase64(allOptionalEntityIds));
        formShowParameter.setCustomParam("allOptionalTemplateIds", SerializationUtils.serializeToBase64(allOptionalTemplateIds));
        Pair<ProcessTypeEnum, Long> processInfo = Pair.of(ProcessTypeEnum.REPORT, schemeAssignId);
        formShowParameter.setCustomParam("processInfo", SerializationUtils.serializeToBase64(processInfo));
        // The preselected templates are those of the selected processes, not all optional
        // templates.
        formShowParameter.setCustomParam("selectTemplateIds", SerializationUtils.serializeToBase64(getTemplateIdByReportProcess(selectedReportProcessIdSet)));

        // fall back to the selected entity when the processes give none
        Set<Long> selectEntityIds = getCompilationOrgIdByReportProcess(selectedReportProcessIdSet);
        // Example: if the selected processes reference no entity and selectedEntityId is 5, the
        // form receives the set {5}; if they reference entities, selectedEntityId is ignored.
        if ((selectEntityIds == null || selectEntityIds.isEmpty())  && IDUtils.isNotNull(selectedEntityId)) {
            selectEntityIds = new HashSet<>(1);
            selectEntityIds.add(selectedEntityId);
        }
        formShowParameter.setCustomParam("selectEntityIds", SerializationUtils.serializeToBase64(selectEntityIds));
        formShowParameter.setCustomParam("schemeId", schemeId);
        // An empty string, instead of a serialized map, signals that no page members are fixed.
        formShowParameter.setCustomParam("pageMembers", (samePageMembers == null || samePageMembers.isEmpty() ) ?  "" : SerializationUtils.serializeToBase64(samePageMembers));
        formShowParameter.setCustomParam("bizRangeId", bizRangeId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(formShowParameter);
    }

    /**
     * Opens the same form with the same parameters as openReportBatchDataPage, except that the
     * source type is eb_tasklist, processInfo pairs TASK with taskListId, and no schemeId is sent.
     */
    public void  openReportBatchDataPageForTask(IFormView view,
                                    Long taskListId,
                                    List<Long> selectedReportProcessIdSet,
                                    List<Long> allProcessIds,
                                    Long modelId,
                                    Long periodId,
                                    Long dataTypeId,
                                    Long versionId,
                                    Long orgViewId,
                                    Long currentReportProcessId,
                                    Set<Long> allOptionalEntityIds,
                                    Set<Long> allOptionalTemplateIds,
                                    Long bizRangeId,
                                    Map<String, String> samePageMembers,
                                    IFormPlugin callbackListener,
                                    Long selectedEntityId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_reportbatchexport");
        formShowParameter.setCustomParam("addItems", "true");
        formShowParameter.setCustomParam("allReportProcessId", SerializationUtils.toJsonString(allProcessIds));
        formShowParameter.setCustomParam("sourceType", "eb_tasklist");
        formShowParameter.setCustomParam("model", modelId);
        formShowParameter.setCustomParam("period", periodId);
        formShowParameter.setCustomParam("dataType", dataTypeId);
        formShowParameter.setCustomParam("version", versionId);
        formShowParameter.setCustomParam("orgViewId", orgViewId);
        formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.TASK));
        formShowParameter.setCustomParam("reportProcessId", currentReportProcessId);
        formShowParameter.setCustomParam("reportProcessIdSet", SerializationUtils.toJsonString(selectedReportProcessIdSet));
        formShowParameter.setCustomParam("allOptionalEntityIds", SerializationUtils.serializeToBase64(allOptionalEntityIds));
        formShowParameter.setCustomParam("allOptionalTemplateIds", SerializationUtils.serializeToBase64(allOptionalTemplateIds));
        Pair<ProcessTypeEnum, Long> processInfo = Pair.of(ProcessTypeEnum.TASK, taskListId);
        formShowParameter.setCustomParam("processInfo", SerializationUtils.serializeToBase64(processInfo));
        formShowParameter.setCustomParam("selectTemplateIds", SerializationUtils.serializeToBase64(getTemplateIdByReportProcess(selectedReportProcessIdSet)));

        // Falls back to selectedEntityId in the same way as openReportBatchDataPage when the
        // processes yield no entity.
        Set<Long> selectEntityIds = getCompilationOrgIdByReportProcess(selectedReportProcessIdSet);
        if ((selectEntityIds == null || selectEntityIds.isEmpty())  && IDUtils.isNotNull(selectedEntityId)) {
            selectEntityIds = new HashSet<>(1);
            selectEntityIds.add(selectedEntityId);
        }
        formShowParameter.setCustomParam("selectEntityIds", SerializationUtils.serializeToBase64(selectEntityIds));
        formShowParameter.setCustomParam("bizRangeId", bizRangeId);
        formShowParameter.setCustomParam("pageMembers", (samePageMembers == null || samePageMembers.isEmpty() ) ?  "" : SerializationUtils.serializeToBase64(samePageMembers));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(formShowParameter);

    }

}
