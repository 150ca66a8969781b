/*
 * Finds the first calculation rule that covers a requested cell and turns its formula into display
 * elements for data tracing. doHandle reads the trace context from the event scope and picks the
 * rule from the business model's rule cache. It then overrides the page view map with the views
 * stored on the rule before parsing the formula, because the parse environment reads its views
 * from the rule object. Parsed expression panels become chips, functions, operators, parentheses
 * and text, with a function-depth counter, a parenthesis stack and pending function values carried
 * from panel to panel. Everything up to the first equals sign is then dropped, and the target's
 * current value and display name are added to the response.
 */
package kd.epm.eb.formplugin.datatrace.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dimension.DimensionUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.framework.bizevt.AbstractBizEvtHandler;
import kd.epm.eb.common.framework.bizevt.BizEvtContext;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.datatrace.dto.formula.FormulaChip;
import kd.epm.eb.formplugin.datatrace.dto.formula.FormulaElement;
import kd.epm.eb.formplugin.datatrace.dto.formula.FormulaFunction;
import kd.epm.eb.formplugin.datatrace.dto.formula.FormulaOperator;
import kd.epm.eb.formplugin.datatrace.dto.formula.FormulaParen;
import kd.epm.eb.formplugin.datatrace.dto.formula.FormulaText;
import kd.epm.eb.formplugin.datatrace.dto.request.GetRuleReq;
import kd.epm.eb.formplugin.datatrace.dto.response.GetRuleResp;
import kd.epm.eb.formplugin.datatrace.dto.shared.DimensionItem;
import kd.epm.eb.formplugin.datatrace.dto.shared.DrillDimension;
import kd.epm.eb.formplugin.datatrace.enums.DataTraceValueType;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceCellHelper;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceReqHelper;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceValueTypeHelper;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceBaseInfo;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceCurrentState;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.utils.expr.ExpressionBridgeReflector;
import kd.epm.eb.olap.service.ShowBizRuleUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取命中的计算规则
 *
 * 核心流程:
 * 1. 获取维度成员组合 memInfo
 * 2. 调用 RuleCacheService 遍历规则列表，找到命中的规则
 * 3. 构建公式元素列表
 * 4. 构建目标成员显示名称 targetName
 * 5. 查询目标成员当前值 targetValue
 * 6. 返回规则信息
 *
 * 如果没有命中规则，返回错误
 */
public class GetRuleHandler extends AbstractBizEvtHandler<GetRuleReq, GetRuleResp> {

    /**
     * Throws a business exception for each of three cases: no base info, an empty coordinate, or
     * no matching rule. Otherwise it returns a success response wrapping the built rule.
     */
    @Override
    protected BizEvtResp<GetRuleResp> doHandle(BizEvtContext ctx, GetRuleReq req) {
        // 1. 从 BizEvtContext 获取 scope 中的 BO
        DataTraceBaseInfo baseInfo = ctx.scope().getBean(
                "datatrace.baseInfo", DataTraceBaseInfo.class);
        // Base info is required because the model id, template id, default data unit and unit
        // setting all come from it.
        if (baseInfo == null) {
            throw new KDBizException(ResManager.loadKDString(
                    "数据追踪基础信息未初始化，请刷新页面重试", "GetRuleHandler_0",
                    "epm-eb-formplugin", new Object[0]));
        }

        // Current state may be absent; every later read of the data unit falls back to the base
        // info when it is null.
        DataTraceCurrentState currentState = ctx.scope().getBean(
                "datatrace.currentState", DataTraceCurrentState.class);

        // 2. 获取维度成员组合，如果为空则返回错误
        Map<String, String> memInfo = req.getMemInfo();
        if (CollectionUtils.isEmpty(memInfo)) {
            throw new KDBizException(ResManager.loadKDString(
                    "维度成员组合不能为空", "GetRuleHandler_1",
                    "epm-eb-formplugin", new Object[0]));
        }

        // 3. 准备匹配参数
        long modelId = baseInfo.getModelId();
        // Long.parseLong throws NumberFormatException when the dataset id is null or not numeric,
        // so such a request fails before any rule lookup.
        long datasetId = Long.parseLong(req.getDatasetId());

        Map<String, Long> viewMap = DataTraceReqHelper.viewMapToLong(req.getViewMap());
        Long templateId = baseInfo.getTemplateId();

        // 初始化模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // 4. 遍历规则缓存，找到第一个命中的规则
        ReportShowBizRuleBo ruleBo = findMatchingRule(memInfo, modelId, datasetId, viewMap, templateId, modelCache);
        if (ruleBo == null) {
            throw new KDBizException(ResManager.loadKDString(
                    "未找到匹配的计算规则", "GetRuleHandler_2",
                    "epm-eb-formplugin", new Object[0]));
        }

        // 5. 解析规则使用的视图编码，并转换为视图ID 主要是为了解决可以页面没有应用上的情况
        Long busModelId = modelCache.getBusModelByDataSet(datasetId);
        // Must run before parseFormulaToExprPanels, since the parse environment takes its view map
        // from ruleBo.getViewMap(), which the next line sets; reordering would parse without the
        // merged views.
        viewMap = resolveViewMap(viewMap, ruleBo.getNumber(), modelId, busModelId, modelCache);
        ruleBo.setViewMap(viewMap);

        // 6. 解析公式字符串为 ExprPanel 列表，再转换为 FormulaElement 列表
        List<ExprPanel> exprPanels = parseFormulaToExprPanels(ruleBo, modelCache);

        // 7. 获取数据单位上下文，便于应用到叶子节点成员
        String dataUnit = currentState != null ? currentState.getDataUnit() : baseInfo.getDataUnit();
        JSONObject unitSetting = baseInfo.getUnitSetting();
        // When the rule has no formula this is an immutable empty list; removeLeftSideElements
        // returns early on empty input, so it never tries to clear it.
        List<FormulaElement> elements = convertExprPanelsToFormulaElements(exprPanels, ruleBo, modelId, datasetId, viewMap, modelCache, dataUnit, unitSetting);

        // 7. 去掉等号左边的元素（目标部分），只保留右边的计算公式
        removeLeftSideElements(elements, ruleBo);

        // 8. 查询目标成员的当前值
        Object targetValue = queryTargetValue(ruleBo, modelId, datasetId, viewMap, memInfo, baseInfo, currentState);

        // 9. 构建目标成员的显示名称
        String targetName = resolveTargetName(ruleBo, modelCache, viewMap);

        // 10. 构建响应对象
        GetRuleResp resp = new GetRuleResp();
        resp.setRuleCode(ruleBo.getNumber());
        resp.setRuleName(ruleBo.getName());
        resp.setTargetName(targetName);
        resp.setTargetValue(targetValue);
        // The metric data type comes from the requested coordinate, not from the rule's left
        // member.
        resp.setMetricDataType(DataTraceCellHelper.resolveMetricDataTypeFromMap(modelId, memInfo));
        resp.setDatasetId(req.getDatasetId());
        // viewMap can be null when neither the request nor resolveViewMap supplied one, and then
        // the response carries no view map. Otherwise each Long id is sent back as its decimal
        // string, e.g. 1001 becomes "1001".
        if (viewMap != null) {
            Map<String, String> respViewMap = new HashMap<>(viewMap.size());
            viewMap.forEach((dimNum, viewId) -> respViewMap.put(dimNum, String.valueOf(viewId)));
            resp.setViewMap(respViewMap);
        }
        resp.setElements(elements);

        return BizEvtResp.success(ctx.cmd(), resp);
    }

    /**
     * 遍历规则缓存，找到第一个命中 memInfo 的规则
     *
     * 匹配逻辑：
     * 1. 匹配维度成员关系
     * 2. 处理 leaf 和虚拟成员的特殊情况
     *
     * @param memInfo      维度成员组合
     * @param modelId      模型ID
     * @param datasetId    数据集ID
     * @param viewMap      视图组合（transient，由调用方从缓存补充）
     * @param templateId   表样ID
     * @param modelCache   模型缓存帮助类
     * @return 命中的规则 BO，未找到返回 null
     */
    private ReportShowBizRuleBo findMatchingRule(Map<String, String> memInfo, long modelId,
                                                  long datasetId, Map<String, Long> viewMap,
                                                  Long templateId, IModelCacheHelper modelCache) {
        // 从缓存获取规则列表
        Long busModelId = modelCache.getBusModelByDataSet(datasetId);
        // Rules are read from the local cache of the business model that owns the dataset. The
        // list order decides which rule wins when several cover the cell.
        List<RuleDto> ruleDtoList = RuleCacheService.getInstance().listRuleFromLocalCache(busModelId).getRuleDtoList();

        // 判断当前坐标是否为叶子成员
        boolean cellIsLeaf = ShowBizRuleUtils.leafBoolean(memInfo, modelCache, busModelId);
        // 判断当前坐标是否包含虚拟成员
        boolean containsVirtualMember = ShowBizRuleUtils.containVirtualMemberBoolean(memInfo, modelCache);

        // The leaf and virtual-member flags are computed once before the loop, since they depend
        // only on memInfo.
        for (RuleDto ruleDto : ruleDtoList) {
            // A rule's left members are sets of member numbers per dimension. hasRelationBoolean
            // weighs them against the cell together with the cell's leaf flag and the rule's leaf
            // feature.
            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();

            // 判断 memInfo 是否命中该规则
            if (ShowBizRuleUtils.hasRelationBoolean(memInfo, leftMembers, cellIsLeaf, ruleDto.getLeafFeature())) {
                // 如果包含虚拟成员，并且规则特征是LEAF（本节点），则不匹配，返回null
                if (containsVirtualMember && ruleDto.getLeafFeature() == LeafFeature.LEAF) {
                    // Ends the whole search instead of trying later rules. When the first covering
                    // rule has the LEAF feature and the cell holds a virtual member, the method
                    // reports no match.
                    return null;
                }

                // 使用 ShowBizRuleUtils 从 RuleDto 构建 ReportShowBizRuleBo
                ReportShowBizRuleBo bo = ShowBizRuleUtils.createReportShowBizRuleBo(modelId, templateId, memInfo, ruleDto, null);
                // The business model id is stored on the BO so that parseFormulaToExprPanels can
                // look up the full RuleDto again by rule number.
                if (bo != null) {
                    bo.setBusModelByDataSet(busModelId);
                }
                return bo;
            }
        }

        // Reached when the list is empty or no rule's left members relate to memInfo.
        return null;
    }

    /**
     * 从 ReportShowBizRuleBo 的公式字符串解析为 ExprPanel 列表
     *
     * 工作流程:
     * 1. 从 ReportShowBizRuleBo 获取公式字符串
     * 2. 使用 ExpressionBridgeReflector 解析为结构化的 IExpress AST
     * 3. 构建 PanelEnvironment 环境（模型缓存、规则成员映射、函数映射等）
     * 4. 调用 IExpress.toPanel() 转换为 ExprPanel 可视化表达单元
     * 5. 返回 ExprPanel 列表
     *
     * @param ruleBo 规则BO对象，包含公式字符串、成员映射、功能函数等
     * @param modelCache 模型缓存帮助类，用于成员名称查询、维度映射等
     * @return 解析后的 ExprPanel 列表，公式为空时返回空列表
     */
    private List<ExprPanel> parseFormulaToExprPanels(ReportShowBizRuleBo ruleBo, IModelCacheHelper modelCache) {
        String formulaString = ruleBo.getFormulaString();
        // A null or empty formula yields an empty list, which later stages turn into no elements
        // at all.
        if (formulaString == null || formulaString.isEmpty()) {
            return Collections.emptyList();
        }

        // ===== 步骤1: 解析公式字符串为 IExpress AST =====
        IExpress expr = ExpressionBridgeReflector.parse(formulaString);

        // ===== 步骤2: 构建 PanelEnvironment 环境 =====
        PanelEnvironment env = new PanelEnvironment();

        // 设置模型缓存：用于成员名称查询、维度信息等
        env.setModelCache(modelCache);

        // 设置规则键：标识当前规则编码
        env.setRuleKey(ruleBo.getNumber());

        // 构建成员映射：memberKey -> memberBo
        ReportShowBizRuleMemberBo leftMember = ruleBo.getLeftMember();
        List<ReportShowBizRuleMemberBo> rightMembers = ruleBo.getRightMembers();
        // Maps memberKey to member BO, so the parser can resolve the member references in the
        // formula.
        Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = new HashMap<>(16);
        if (rightMembers != null) {
            for (ReportShowBizRuleMemberBo m : rightMembers) {
                ruleMemberMap.put(m.getMemberKey(), m);
            }
        }
        // The left member is put after the right members, so if a key appears on both sides the
        // left member's entry is the one kept.
        if (leftMember != null) {
            ruleMemberMap.put(leftMember.getMemberKey(), leftMember);
        }
        env.setRuleMemberMap(ruleMemberMap);

        // 构建函数映射：functionKey -> RuleFunction
        List<RuleFunction> functions = ruleBo.getFunction();
        Map<String, RuleFunction> functionMap = Maps.newHashMap();
        // Functions listed on the rule are keyed by functionKey; a null list leaves the map empty.
        if (functions != null) {
            for (RuleFunction f : functions) {
                functionMap.put(f.getFunctionKey(), f);
            }
            // 遍历顶层函数，将其子函数添加到 functionMap 中，
            // 以便解析时能通过 functionKey 查找到子函数对象
            Map<String, RuleFunction> expandedMap = Maps.newHashMap(functionMap);
            // Iterates the original map while putInChildFun writes into the copy, so nested child
            // functions are added without changing the map being iterated.
            for (Map.Entry<String, RuleFunction> entry : functionMap.entrySet()) {
                RuleFunctionUtils.putInChildFun(expandedMap, entry.getValue());
            }
            functionMap = expandedMap;
        }
        env.setFunctionMap(functionMap);

        // 设置规则DTO：包含规则定义元数据
        Long busModelId = ruleBo.getBusModelByDataSet();
        // Set only when findMatchingRule stored it; without it the environment gets no RuleDto.
        if (busModelId != null) {
            List<RuleDto> ruleDtos = RuleCacheService.getInstance().listRuleFromLocalCache(busModelId).getRuleDtoList();
            for (RuleDto dto : ruleDtos) {
                // Matches on rule number and stops at the first hit.
                if (dto.getNumber().equals(ruleBo.getNumber())) {
                    env.setRuleDto(dto);
                    break;
                }
            }
        }

        // 设置左侧成员与数据集信息
        env.setLeftMemberCollect(ruleBo.getLeftMemberCollect());
        env.setLeftDataSetId(ruleBo.getLeftDataSetId());

        // 设置视图映射：viewKey -> viewId
        env.setViewMap(ruleBo.getViewMap());

        // 设置分析上下文：功能函数上下文信息
        env.setAnalysisContext(ruleBo.getAnalysisContext());

        // 设置函数值映射和页内函数值映射
        env.setFuncValueMap(ruleBo.getFuncValueMap());
        env.setShowInPageFuncValueMap(ruleBo.getShowInPageFuncValueMap());

        // ===== 步骤3: 调用 toPanel 转换为 ExprPanel 列表 =====
        return expr.toPanel(env);
    }

    /**
     * 将 ExprPanel 列表转换为 FormulaElement 列表
     *
     * 转换规则:
     * - 成员面板 → FormulaChip（包含值、单位、维度信息）
     * - 函数面板 → FormulaFunction
     * - 其他面板按字符拆分：
     *   - 运算符：+ - * / = , > < >= <= → FormulaOperator
     *   - 括号：( ) → FormulaParen
     *   - 函数标记：以 @ 开头的文本或 IF/AND/OR → FormulaFunction
     *   - 其他：FormulaText
     *
     * @param exprPanels 从公式解析得到的 ExprPanel 列表
     * @param ruleBo 规则BO对象
     * @param modelId 模型ID
     * @param datasetId 数据集ID
     * @param viewMap 视图映射
     * @param modelCache 模型缓存
     * @return FormulaElement 列表，按公式顺序排列
     */
    private List<FormulaElement> convertExprPanelsToFormulaElements(List<ExprPanel> exprPanels, ReportShowBizRuleBo ruleBo, long modelId,
                                                                    long datasetId, Map<String, Long> viewMap,
                                                                    IModelCacheHelper modelCache,
                                                                    String dataUnit,
                                                                    JSONObject unitSetting) {
        // No panels means no formula, so an immutable empty list is returned.
        if (CollectionUtils.isEmpty(exprPanels)) {
            return Collections.emptyList();
        }

        // 预先加载RuleDto列表
        List<RuleDto> ruleDtoList = DataTraceValueTypeHelper.loadRuleDtoList(datasetId, modelCache);

        // The rule list loaded above is shared by every member chip's has-rule check rather than
        // reloaded per chip. The capacity assumes one element per panel, although a string panel
        // can yield several.
        List<FormulaElement> elements = new ArrayList<>(exprPanels.size());

        // 函数深度计数器（不包含括号，只跟踪函数的层级）
        int[] functionDepth = { 0 };
        // 标记：上一个元素是函数且下一个应该是括号
        boolean[] expectFuncParen = { false };
        // 当前正在处理的函数深度（用于关联括号和函数）
        // 使用栈来正确处理嵌套和先函数后括号的情况
        Deque<String> parenStack = new LinkedList<>(); // 用于跟踪括号栈，String存储函数关联值（null表示普通括号，非null表示函数括号）

        // 用于跟踪待使用的函数value（当函数和chip在同一个panel中时）
        String[] pendingFuncValue = { null }; // 使用数组以便在被调方法中修改

        // The one-element arrays and the deque are shared with parseStringPanel and persist across
        // panels, so a function, its '(' and its ')' may sit in different panels and still pair
        // up. Example: panels Function "@Sum", String "(", Member, String ")" give a function at
        // depth 1. The '(' pushes the function's value ("" if none), then comes the chip, and the
        // ')' pops that entry and brings the depth back to 0.
        for (ExprPanel panel : exprPanels) {
            // 处理数据成员面板（包含所有数据成员和内部多维引用）
            if (panel.getType() == ExprPanelType.Member) {
                // 变量节点产生后立即释放待匹配括号标记，避免被误传播到后续括号
                expectFuncParen[0] = false;
                // expectFuncParen was cleared just before, so a '(' after a member counts as an
                // ordinary parenthesis; pendingFuncValue is left as it is.
                FormulaChip chip = convertMemberPanel(panel, ruleBo, modelId, datasetId, viewMap, modelCache, dataUnit, unitSetting, ruleDtoList);
                elements.add(chip);
            }
            // 函数面板：创建函数元素并增加深度
            else if (panel.getType() == ExprPanelType.Function) {
                // Depth counts open functions only. parseStringPanel lowers it when a ')' pops a
                // function parenthesis.
                functionDepth[0]++;
                FormulaFunction funcElem = new FormulaFunction();
                funcElem.setName(panel.getShowString());
                funcElem.setDepth(functionDepth[0]);
                elements.add(funcElem);

                // 设置标记，期望下一个元素是括号，并记录函数关联值
                expectFuncParen[0] = true;
                // Held until the next function '(' pushes it onto the stack. It may be null, and
                // then an empty string is pushed instead.
                pendingFuncValue[0] = panel.getValue(); //记录关联的业务方法编码
            }
            // 字符串面板：解析运算符、函数、括号、文本
            else {
                // A string panel can produce several elements or none, and they are appended in
                // their order within the panel.
                List<FormulaElement> stringElements = parseStringPanel(panel, functionDepth, expectFuncParen, parenStack, pendingFuncValue);
                elements.addAll(stringElements);
            }
        }

        // Elements follow formula order with the target side still included; doHandle strips that
        // part afterwards.
        return elements;
    }

    /**
     * 去掉等号左边的元素（目标部分），只保留右边的计算公式
     *
     * 例如：客户=基于HFM1的浮动值 -> 去掉"客户="，只保留"基于HFM1的浮动值"
     *
     * @param elements 转换后的公式元素列表
     * @param ruleBo 规则BO对象
     */
    private void removeLeftSideElements(List<FormulaElement> elements, ReportShowBizRuleBo ruleBo) {
        if (elements.isEmpty()) {
            return;
        }

        // 查找等号运算符的位置
        int equalSignIndex = -1;
        // Only the first "=" counts, and later ones stay in the kept part. ">=" and "<=" are
        // single operators with two-character symbols, so they never match.
        for (int i = 0; i < elements.size(); i++) {
            FormulaElement elem = elements.get(i);
            if (elem instanceof FormulaOperator) {
                FormulaOperator op = (FormulaOperator) elem;
                if ("=".equals(op.getSymbol())) {
                    equalSignIndex = i;
                    break;
                }
            }
        }

        // 如果找到等号，删除等号及其之前的所有元素
        if (equalSignIndex >= 0) {
            // Example: [chip A, "=", chip B, "+", chip C] gives index 1, so positions 0 and 1 are
            // cleared, leaving [chip B, "+", chip C]. With no "=" the list stays unchanged.
            elements.subList(0, equalSignIndex + 1).clear();
        }
    }

    /**
     * 将成员类型面板转换为 FormulaChip
     *
     * 解析面板中的成员信息，提取维度成员映射、数据单位、值类型等，
     * 构建完整的 FormulaChip 对象用于前端展示
     *
     * @param panel 成员类型的 ExprPanel
     * @param ruleBo 规则BO对象
     * @param modelId 模型ID
     * @param datasetId 数据集ID
     * @param viewMap 视图映射
     * @param modelCache 模型缓存
     * @param ruleDtoList 规则DTO列表
     * @return 填充完整信息的 FormulaChip
     */
    private FormulaChip convertMemberPanel(ExprPanel panel, ReportShowBizRuleBo ruleBo, long modelId,
                                            long datasetId, Map<String, Long> viewMap,
                                            IModelCacheHelper modelCache, String dataUnit,
                                            JSONObject unitSetting,
                                            List<RuleDto> ruleDtoList) {
        FormulaChip chip = new FormulaChip();
        chip.setName(panel.getShowString());

        // 从ruleBo中查找对应的成员信息
        String memberKey = panel.getKey();
        // A memberKey found on neither side gives a null memberBo, so chipMemInfo and cellForCheck
        // stay null. isNormalMember then returns true, and the chip becomes INPUT with an empty
        // memInfo.
        ReportShowBizRuleMemberBo memberBo = findMemberBo(memberKey, ruleBo);

        Map<String, String> chipMemInfo = memberBo != null ? memberBo.getDimNumberToMemberNumber() : null;

        // 成员载入后应用数据单位（仅针对数值型值）
        BigDecimal rawValue = parseChipBigDecimal(panel.getValue());
        // Numeric values get the data unit applied using the chip's own coordinate. Otherwise
        // parseChipValue turns a missing or "NULL" value into null and keeps non-numeric text as
        // the raw string.
        if (rawValue != null) {
            Object valueWithDataUnit = DataTraceCellHelper.applyDataUnit(rawValue, chipMemInfo, dataUnit, unitSetting);
            chip.setValue(valueWithDataUnit);
        } else {
            chip.setValue(parseChipValue(panel.getValue()));
        }

        // ref引用函数下的多维取值，需要用缺失维度的第一个成员补齐成完整cell坐标
        Map<String, String> cellForCheck = chipMemInfo;
        // Only ref-function members get a completed coordinate; other members are checked against
        // their own single-member map.
        if (memberBo != null && memberBo.getRefFunctionKey() != null && !memberBo.getRefFunctionKey().isEmpty()) {
            cellForCheck = buildFullCellForCheck(memberBo, modelCache);
        }

        // 判断是否为普通成员：维度个数完整、每维度值列表与单一成员Map吻合、cellForCheck全叶子节点
        boolean normalMember = isNormalMember(memberBo, cellForCheck, modelCache);

        // 获取ref函数的 dataSetId
        String chipDatasetId = null;
        // The member's dataset id is passed on for every chip type, and it is null when the member
        // has none.
        if (memberBo != null && memberBo.getDataSetId() != null) {
            chipDatasetId = String.valueOf(memberBo.getDataSetId());
        }

        // Branches are tried in this order: normal member (FUNC or INPUT), then a ref function
        // with several members or no trace-back (REF_FUNC), then any non-empty check coordinate
        // (AGG), and last a chip with no value type.
        if (normalMember) {
            // 普通叶子成员: FUNC/INPUT
            chip.setMemInfo(chipMemInfo != null ? chipMemInfo : Collections.emptyMap());
            boolean hasRule = false;
            // An empty check coordinate skips the rule lookup, so the chip ends up INPUT.
            if (cellForCheck != null && !cellForCheck.isEmpty()) {
                hasRule = DataTraceValueTypeHelper.checkHasRuleForChip(
                        cellForCheck, datasetId, modelCache, ruleDtoList);
            }
            // FUNC when some cached rule covers the check coordinate, INPUT otherwise.
            if (hasRule) {
                chip.setValueType(DataTraceValueType.FUNC);
            } else {
                chip.setValueType(DataTraceValueType.INPUT);
            }
            // Normal chips never carry drill dimensions.
            chip.setDrillDimensions(Collections.emptyList());
            chip.setRefFuncDatasetId(chipDatasetId);
        } else if (isRefFunctionWithMultiMembers(memberBo)) {
            // REF_FUNC: ref引用函数 & (不可溯源 或 多成员)
            Map<String, Set<String>> dimToMemMap = memberBo.getDimToMemMap();
            // 维度个数校验：数据集维度个数与成员设置的维度个数不一致时，认为该节点不规范，返回默认数据
            if (memberBo.getDataSetId() != null && dimToMemMap != null) {
                String[] datasetDimNums = modelCache.getDimensionNums(memberBo.getDataSetId());
                // Unlike isNormalMember, any difference in count triggers this branch, including
                // fewer dataset dimensions than mapped ones. The early return skips the metric
                // data type step at the end.
                if (datasetDimNums != null && datasetDimNums.length != dimToMemMap.size()) {
                    return buildFallbackChip(chip, chipMemInfo, chipDatasetId);
                }
            }
            // 优先使用规则上的视图映射
            Map<String, Long> chipViewMap = (ruleBo != null && ruleBo.getViewMap() != null)
                    ? ruleBo.getViewMap() : viewMap;
            // The scope is narrowed only for XRange ref functions. chipViewMap prefers the rule's
            // merged views, which doHandle has already set on ruleBo.
            Map<String, Set<String>> effectiveScope = applyXRangeFirstMemberIfNeeded(
                    memberBo, dimToMemMap, modelCache, chipViewMap);
            // 复制chip原有的维度成员映射
            Map<String, String> expandMemInfo = buildRefFuncExpandMemInfo(
                    chipMemInfo, memberBo, modelCache, datasetId);
            // memInfo is a new map holding the chip's single-member entries, so later changes to
            // it do not reach the member BO's map.
            chip.setMemInfo(expandMemInfo);
            chip.setValueType(DataTraceValueType.REF_FUNC);
            chip.setDrillDimensions(Collections.emptyList());
            chip.setRefFuncMemberScope(effectiveScope);
            chip.setRefFuncDatasetId(chipDatasetId);
        } else if (cellForCheck != null && !cellForCheck.isEmpty()) {
            // AGG
            chip.setMemInfo(chipMemInfo != null ? chipMemInfo : Collections.emptyMap());
            // Reached when the member is not normal (for example a non-leaf coordinate whose
            // metric aggregates, or a dimension listing several members) and is not a multi-member
            // ref function.
            chip.setValueType(DataTraceValueType.AGG);
            // 构建钻取维度
            Map<String, String> dimSource = (chipMemInfo != null && !chipMemInfo.isEmpty())
                    ? chipMemInfo : cellForCheck;
            // Drill dimensions use the member's own dataset when it has one, otherwise the request
            // dataset. The coordinate is chipMemInfo when it is non-empty, and cellForCheck
            // otherwise.
            long chipDatasetIdLong = (memberBo != null && memberBo.getDataSetId() != null)
                    ? memberBo.getDataSetId() : datasetId;
            List<DimensionItem> dims = DataTraceCellHelper.buildDimensions(dimSource, viewMap, modelCache, chipDatasetIdLong);
            chip.setDrillDimensions(DataTraceCellHelper.buildDrillDimensions(dims));
            chip.setRefFuncDatasetId(chipDatasetId);
        } else {
            // 无可用数据，返回默认
            buildFallbackChip(chip, chipMemInfo, chipDatasetId);
        }

        // Every branch except the early REF_FUNC fallback reaches this line.
        chip.setMetricDataType(DataTraceCellHelper.resolveMetricDataTypeFromMap(modelId, chipMemInfo));
        return chip;
    }

    /**
     * 构建默认返回的 chip 对象
     *
     * <p>当维度个数不匹配、无可用数据时返回的默认结构</p>
     */
    private FormulaChip buildFallbackChip(FormulaChip chip, Map<String, String> chipMemInfo, String chipDatasetId) {
        // Leaves the value type unset. Only memInfo, empty drill dimensions and the dataset id are
        // filled, and the same chip instance is returned.
        chip.setMemInfo(chipMemInfo != null ? chipMemInfo : Collections.emptyMap());
        chip.setDrillDimensions(Collections.emptyList());
        chip.setRefFuncDatasetId(chipDatasetId);
        return chip;
    }

    /**
     * X范围函数：若维度返回了多个成员，取视图顺序第一个
     */
    private Map<String, Set<String>> applyXRangeFirstMemberIfNeeded(
            ReportShowBizRuleMemberBo memberBo,
            Map<String, Set<String>> dimToMemMap,
            IModelCacheHelper modelCache,
            Map<String, Long> viewMap) {
        if (dimToMemMap == null) {
            return dimToMemMap;
        }
        String refFunctionKey = memberBo.getRefFunctionKey();
        // contains("XRange") matches any ref function key holding that substring; other keys get
        // the input map back unchanged.
        if (refFunctionKey == null || !refFunctionKey.contains("XRange")) {
            return dimToMemMap;
        }
        // LinkedHashMap keeps the dimension order of the input map.
        Map<String, Set<String>> reduced = new LinkedHashMap<>(dimToMemMap.size());
        for (Map.Entry<String, Set<String>> entry : dimToMemMap.entrySet()) {
            String dimNum = entry.getKey();
            Set<String> members = entry.getValue();
            // Null or empty sets and single-member sets are carried over as the same set
            // instances.
            if (members == null || members.isEmpty()) {
                reduced.put(dimNum, members);
                continue;
            }
            if (members.size() == 1) {
                reduced.put(dimNum, members);
                continue;
            }
            // X范围且维度有多个成员 -> 取视图顺序第一个
            String firstMember = resolveFirstMemberByViewOrder(dimNum, members, modelCache, viewMap);
            // Example: a dimension with {m3, m1} whose view lists m1, m2, m3 is reduced to {m1}.
            Set<String> firstOnly = new LinkedHashSet<>(1);
            firstOnly.add(firstMember);
            reduced.put(dimNum, firstOnly);
        }
        return reduced;
    }

    /**
     * 按视图顺序从成员集合中取第一个
     */
    private String resolveFirstMemberByViewOrder(String dimNum, Set<String> candidateMembers,
                                                 IModelCacheHelper modelCache,
                                                 Map<String, Long> viewMap) {
        // Callers pass only sets with more than one member, so iterator().next() always has an
        // element to return.
        Dimension dimension = modelCache.getDimension(dimNum);
        if (dimension == null) {
            return candidateMembers.iterator().next();
        }
        // 优先使用当前视图
        Long viewId = viewMap != null ? viewMap.get(dimNum) : null;
        // The view is used only when the map holds an id for this dimension and the dimension
        // knows that id.
        View view = viewId != null ? dimension.getView(viewId) : null;

        // 期间维度
        boolean isPeriod = DimensionUtils.isPeriodNumber(dimNum);
        List<Member> orderedMembers;

        // Period dimensions use the sorted member list; other dimensions use the getAllMembers
        // order.
        if (view != null) {
            orderedMembers = isPeriod ? view.getAllMemberSort() : view.getAllMembers();
        } else {
            orderedMembers = isPeriod ? dimension.getAllMemberSort() : dimension.getAllMembers();
        }
        // 按视图成员顺序取第一个匹配的
        if (orderedMembers != null && !orderedMembers.isEmpty()) {
            // A linear scan over every member of the view or dimension; the first member whose
            // number is in the candidate set wins.
            for (Member member : orderedMembers) {
                if (candidateMembers.contains(member.getNumber())) {
                    return member.getNumber();
                }
            }
            // No candidate appears in the ordered list, so the result falls back to the set's own
            // first element.
            return candidateMembers.iterator().next();
        }
        return candidateMembers.iterator().next();
    }

    /**
     * 构建用于取值的完整cell坐标（ref引用函数场景）
     * <p>以dimNumberToMemberNumber为基础，缺失的维度取dimToMemMap中该维度的第一个成员</p>
     */
    private Map<String, String> buildFullCellForCheck(ReportShowBizRuleMemberBo memberBo,
                                                      IModelCacheHelper modelCache) {
        // 维度个数校验：数据集维度个数多于成员设置的维度个数时，认为该节点不规范，返回空map
        Map<String, Set<String>> dimToMemMap = memberBo.getDimToMemMap();
        // The member's own dataset decides how many dimensions a complete coordinate needs.
        Long dataSetId = memberBo.getDataSetId();
        if (dataSetId != null && dimToMemMap != null) {
            String[] datasetDimNums = modelCache.getDimensionNums(dataSetId);
            // Uses greater-than, so a dataset with fewer dimensions than the mapping still gets a
            // coordinate. An empty result here makes the caller skip the has-rule and AGG steps
            // for this chip.
            if (datasetDimNums != null && datasetDimNums.length > dimToMemMap.size()) {
                return Collections.emptyMap();
            }
        }
        // Explicit single-member entries go in first and win over dimToMemMap.
        Map<String, String> result = new HashMap<>(16);
        Map<String, String> dimNumberToMemberNumber = memberBo.getDimNumberToMemberNumber();
        if (dimNumberToMemberNumber != null) {
            result.putAll(dimNumberToMemberNumber);
        }
        // 用dimToMemMap补齐缺失的维度
        if (dimToMemMap != null) {
            for (Map.Entry<String, Set<String>> entry : dimToMemMap.entrySet()) {
                String dimNum = entry.getKey();
                if (!result.containsKey(dimNum)) {
                    Set<String> members = entry.getValue();
                    if (members != null && !members.isEmpty()) {
                        // Example: single map {A: a1} and dimToMemMap {A: {a1}, B: {b1, b2}} give
                        // {A: a1, B: whichever of b1 or b2 the set yields first}.
                        result.put(dimNum, members.iterator().next());
                    }
                }
            }
        }
        return result;
    }

    /**
     * ref引用函数场景的memInfo
     * <p>复制chip原有的dimNumberToMemberNumber，为空时返回空map</p>
     *
     * @return memInfo map
     */
    private Map<String, String> buildRefFuncExpandMemInfo(Map<String, String> chipMemInfo,
                                                          ReportShowBizRuleMemberBo memberBo,
                                                          IModelCacheHelper modelCache,
                                                          long datasetId) {
        // Always returns a new mutable map; null input yields an empty one.
        if (chipMemInfo == null) {
            return new HashMap<>(0);
        }
        Map<String, String> expandMemInfo = new HashMap<>(chipMemInfo);
        return expandMemInfo;
    }

    /**
     * 判断是否为不可溯源或多成员的ref引用函数
     */
    private boolean isRefFunctionWithMultiMembers(ReportShowBizRuleMemberBo memberBo) {
        if (memberBo == null) {
            return false;
        }
        // Without a ref function key the member is never REF_FUNC.
        String refFunctionKey = memberBo.getRefFunctionKey();
        if (refFunctionKey == null || refFunctionKey.isEmpty()) {
            return false;
        }
        // A member that cannot be traced back is REF_FUNC however many members it lists.
        if (!memberBo.isCanTraceBack()) {
            return true;
        }
        // Otherwise the member is REF_FUNC only if some dimension lists two or more members.
        Map<String, Set<String>> dimToMemMap = memberBo.getDimToMemMap();
        if (dimToMemMap != null) {
            for (Set<String> members : dimToMemMap.values()) {
                if (members != null && members.size() > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断是否为普通成员
     */
    private boolean isNormalMember(ReportShowBizRuleMemberBo memberBo,Map<String, String> cellForCheck,
                                   IModelCacheHelper modelCache) {
        //1. 数据集维度个数多于成员设置的维度个数时，不是普通成员
        if (memberBo != null && memberBo.getDataSetId() != null) {
            Map<String, Set<String>> dimToMemMap = memberBo.getDimToMemMap();
            if (dimToMemMap != null && !dimToMemMap.isEmpty()) {
                // Example: a dataset with 6 dimensions and a mapping over 5 is not normal. An
                // empty mapping skips this check.
                String[] datasetDimNums = modelCache.getDimensionNums(memberBo.getDataSetId());
                if (datasetDimNums != null && datasetDimNums.length > dimToMemMap.size()) {
                    return false;
                }
            }
        }
        //2. 每个维度值列表都是单一成员（dimToMemMap不为空时，每个value的成员个数为1）
        //   且dimToMemMap与dimNumberToMemberNumber一致
        //   注意：dimToMemMap.size() <= dimNumberToMemberNumber.size() 即可
        if (memberBo != null) {
            Map<String, Set<String>> dimToMemMap = memberBo.getDimToMemMap();
            Map<String, String> dimNumberToMemberNumber = memberBo.getDimNumberToMemberNumber();
            if (dimToMemMap != null && !dimToMemMap.isEmpty()) {
                // The single map must cover at least every dimension of dimToMemMap; extra entries
                // in the single map are allowed.
                if (dimNumberToMemberNumber == null || dimToMemMap.size() > dimNumberToMemberNumber.size()) {
                    return false;
                }
                for (Map.Entry<String, Set<String>> entry : dimToMemMap.entrySet()) {
                    Set<String> memberNumberSet = entry.getValue();
                    // Example: {D: {m1}} with single map {D: m1} passes. {D: {m1, m2}}, or {D:
                    // {m2}} against {D: m1}, fails.
                    if (memberNumberSet.size() > 1 ||
                            !memberNumberSet.contains(dimNumberToMemberNumber.get(entry.getKey()))) {
                        return false;
                    }
                }
            }
        }
        //3. cellForCheck是全叶子节点，非叶子时指标有汇总则不是普通成员
        if (cellForCheck != null && !cellForCheck.isEmpty()) {
            // Only cellForCheck is examined here; for ref functions it already includes the
            // filled-in dimensions.
            boolean allLeaf = true;
            for (Map.Entry<String, String> entry : cellForCheck.entrySet()) {
                // A member that no view knows is treated as a leaf.
                Member member = modelCache.getMemberByAnyView(entry.getKey(), entry.getValue());
                if (member != null && !member.isLeaf()) {
                    allLeaf = false;
                    break;
                }
            }
            // A non-leaf coordinate still counts as normal unless its metric member is found and
            // has aggregation.
            if (!allLeaf) {
                //指标汇总单独判断
                String metricMemNum = cellForCheck.get(SysDimensionEnum.Metric.getNumber());
                Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricMemNum);
                if(metricMember != null){
                    if (metricMember.hasAgg()) {
                        return false;
                    }
                }
            }
            return true;
        }
        // Also reached when memberBo and cellForCheck are both null, which makes an unresolved
        // member normal.
        return true;
    }

    /**
     * 构建需要展开的钻取维度：多成员维度或单一成员映射中缺失的维度（指标维度除外）
     */
    private List<DrillDimension> buildExpandDimensions(ReportShowBizRuleMemberBo memberBo, IModelCacheHelper modelCache) {
        Map<String, Set<String>> dimToMemMap = memberBo.getDimToMemMap();
        Map<String, String> dimNumberToMemberNumber = memberBo.getDimNumberToMemberNumber();
        List<DrillDimension> result = new ArrayList<>();
        if (dimToMemMap == null) {
            return result;
        }
        for (Map.Entry<String, Set<String>> entry : dimToMemMap.entrySet()) {
            String dimNum = entry.getKey();
            Set<String> members = entry.getValue();
            if (SysDimensionEnum.Metric.getNumber().equals(dimNum)) {
                continue;
            }
            boolean isMultiMemberDim = members != null && members.size() > 1;
            boolean isMissingInSingleMap = dimNumberToMemberNumber == null
                    || !dimNumberToMemberNumber.containsKey(dimNum);
            if (!isMultiMemberDim && !isMissingInSingleMap) {
                continue;
            }
            Dimension dim = modelCache.getDimension(dimNum);
            DrillDimension drillDim = new DrillDimension();
            drillDim.setDimNum(dimNum);
            drillDim.setDimName(dim != null ? dim.getName() : dimNum);
            result.add(drillDim);
        }
        return result;
    }

    /**
     * 从ruleBo中查找对应的成员信息
     */
    private ReportShowBizRuleMemberBo findMemberBo(String memberKey, ReportShowBizRuleBo ruleBo) {
        if (memberKey == null) {
            return null;
        }

        // 先在右侧成员列表中查找
        List<ReportShowBizRuleMemberBo> rightMembers = ruleBo.getRightMembers();
        // Right members are searched first, so a key shared with the left member resolves to the
        // right-side BO here. The map built in parseFormulaToExprPanels keeps the left one
        // instead.
        if (rightMembers != null) {
            for (ReportShowBizRuleMemberBo member : rightMembers) {
                if (memberKey.equals(member.getMemberKey())) {
                    return member;
                }
            }
        }

        // 再在左侧成员中查找
        ReportShowBizRuleMemberBo leftMember = ruleBo.getLeftMember();
        if (leftMember != null && memberKey.equals(leftMember.getMemberKey())) {
            return leftMember;
        }

        return null;
    }

    /**
     * 解析字符串面板为多个FormulaElement
     *
     * 将showString按字符分析，识别:
     * - 运算符: + - * / = , > < >= <= → FormulaOperator
     * - 括号: ( ) → FormulaParen
     * - 函数标记: 以 @ 开头的文本或 IF/AND/OR → FormulaFunction
     * - 文本: 其他所有可见字符 → FormulaText
     *
     * @param panel 字符串面板
     * @param functionDepth 当前函数深度计数器（外部维护，通过数组传递）
     * @param expectFuncParen 是否期望下一个是括号
     * @param parenStack 括号栈，用于跟踪括号和关联的函数值
     * @param pendingFuncValue 待使用的函数value（当函数和chip在同一个panel中时）
     * @return FormulaElement 列表
     */
    private List<FormulaElement> parseStringPanel(ExprPanel panel, int[] functionDepth, boolean[] expectFuncParen, Deque<String> parenStack, String[] pendingFuncValue) {
        // Empty text yields no elements and leaves all shared state untouched.
        String showString = panel.getShowString();
        if (showString == null || showString.isEmpty()) {
            return Collections.emptyList();
        }

        // panelValue goes to at most one function, since it is cleared once moved into
        // pendingFuncValue.
        String panelValue = panel.getValue();

        List<FormulaElement> result = new ArrayList<>();
        StringBuilder textBuffer = new StringBuilder();

        // Walks the string one character at a time. Text builds up in textBuffer until an operator
        // or parenthesis flushes it as a function or text element.
        for (int i = 0; i < showString.length(); i++) {
            char c = showString.charAt(i);

            // 运算符判断（包含 =，但 = 在去掉左边时会被处理）
            if (isOperator(c)) {
                // A flush that produced a function means the following '(' belongs to it. Any
                // other flush, even of an empty buffer, clears that expectation.
                if (flushAndCheckFunc(textBuffer, result, functionDepth)) {
                    expectFuncParen[0] = true;
                    // 刚识别出函数，当前panel的value作为函数关联值保存，供括号使用
                    if (panelValue != null && !panelValue.isEmpty()) {
                        pendingFuncValue[0] = panelValue;
                        panelValue = null;
                    }
                } else {
                    expectFuncParen[0] = false;
                }
                FormulaOperator op = new FormulaOperator();
                op.setSymbol(String.valueOf(c));
                result.add(op);
            }
            // 左括号: 分析关联性
            else if (c == '(') {
                // Example: "@Max(" flushes "@Max" as a function and moves this panel's value into
                // pendingFuncValue, which is then pushed. The matching ')' later appends a text
                // chip holding that value.
                boolean wasFuncFlush = flushAndCheckFunc(textBuffer, result, functionDepth);
                // 如果刚处理完函数，将函数value保存到pendingFuncValue
                // 因为函数/chip和括号在同一个panel中，需要将包含函数的value传给括号
                if (wasFuncFlush && panelValue != null && !panelValue.isEmpty()) {
                    pendingFuncValue[0] = panelValue;
                    panelValue = null; // 清空，因为已经转移给括号了
                }
                // 判断是普通括号还是函数括号
                // 如果刚处理完函数（buffer有内容且被处理为函数），则一定是函数括号
                // 或者如果期望函数括号且紧跟在函数后，则也是函数括号
                if (wasFuncFlush || expectFuncParen[0]) {
                    // 函数括号：优先使用pendingFuncValue，否则使用空字符串
                    String valueToStore = (pendingFuncValue[0] != null) ? pendingFuncValue[0] : "";
                    // Function parentheses always push a non-null value ("" when nothing is
                    // pending), and ordinary ones push null; ')' relies on this to tell them
                    // apart.
                    parenStack.push(valueToStore);
                    pendingFuncValue[0] = null; // 清空待使用的值
                } else {
                    // 普通括号：存储null
                    parenStack.push(null);
                }
                expectFuncParen[0] = false;
                FormulaParen paren = new FormulaParen();
                paren.setSymbol("(");
                result.add(paren);
            }
            // 右括号: 分析关联性
            else if (c == ')') {
                // Text before ')' is flushed first so the elements follow the string's order; a
                // function name directly before ')' still raises the depth.
                flushAndCheckFunc(textBuffer, result, functionDepth);
                expectFuncParen[0] = false;
                // 判断是普通括号还是函数括号
                String funcValue = null;
                boolean isFuncParen = false;
                if (!parenStack.isEmpty()) {
                    // A ')' with an empty stack is emitted as an ordinary parenthesis and leaves
                    // the depth alone.
                    funcValue = parenStack.pop();
                    // 如果弹出的值不为null，说明是函数括号
                    isFuncParen = (funcValue != null);
                }
                if (isFuncParen) {
                    // Only function parentheses lower the depth, so it tracks open functions
                    // rather than open parentheses.
                    functionDepth[0]--;
                }
                // 添加右括号
                FormulaParen paren = new FormulaParen();
                paren.setSymbol(")");
                result.add(paren);

                // 函数括号：在右括号后添加包含value的Chip
                if (isFuncParen && !funcValue.isEmpty()) {
                    // An empty-string entry marks a function parenthesis without a value, so only
                    // a non-empty value produces this text-typed chip after the ')'.
                    FormulaChip valueChip = new FormulaChip();
                    // value可能包含中文等特殊符号，直接作为文本处理
                    valueChip.setValue(funcValue);
                    // 设置为文本类型
                    valueChip.setMetricDataType(MetricDataTypeEnum.TEXT.getIndex());
                    result.add(valueChip);
                }
            }
            // 大于/小于号: 需要与紧跟的 '=' 合并为 '>=' 或 '<='
            else if (c == '>' || c == '<') {
                // 先刷出之前积累的文本
                if (flushAndCheckFunc(textBuffer, result, functionDepth)) {
                    // Handled like the other operators: a function name right before '>' or '<'
                    // still expects its '(' next.
                    expectFuncParen[0] = true;
                    if (panelValue != null && !panelValue.isEmpty()) {
                        pendingFuncValue[0] = panelValue;
                        panelValue = null;
                    }
                } else {
                    expectFuncParen[0] = false;
                }
                // 检查下一个字符是否为 '='，如果是则合并为 '>=' 或 '<='
                if (i + 1 < showString.length() && showString.charAt(i + 1) == '=') {
                    // Example: "a>=b" yields text "a", operator ">=", text "b"; a lone "<" stays a
                    // one-character operator.
                    FormulaOperator op = new FormulaOperator();
                    op.setSymbol(String.valueOf(c) + "=");
                    result.add(op);
                    // Skips the '=' so it is not emitted again as a separate "=" operator, which
                    // removeLeftSideElements would take as the assignment sign.
                    i++; // 跳过下一个 '=' 字符
                } else {
                    FormulaOperator op = new FormulaOperator();
                    op.setSymbol(String.valueOf(c));
                    result.add(op);
                }
            }
            // 其他字符：默认都追加到函数名缓冲区
            else {
                // Letters, digits, spaces, '@' and any other characters collect here. Whitespace
                // is trimmed only at flush time, so "a b" stays one text element.
                textBuffer.append(c);
            }
        }

        // 刷出剩余文本
        if (flushAndCheckFunc(textBuffer, result, functionDepth)) {
            // A function name at the end of the panel leaves expectFuncParen set, so a '(' in the
            // next panel becomes its function parenthesis. Otherwise the flag keeps the value set
            // earlier.
            expectFuncParen[0] = true;
            if (panelValue != null && !panelValue.isEmpty()) {
                pendingFuncValue[0] = panelValue;
            }
        }

        return result;
    }

    /**
     * 判断字符是否为运算符
     * 注意: > 和 < 不再作为单独运算符处理，因为需要与紧跟的 = 合并为 >= 和 <=
     */
    private boolean isOperator(char c) {
        // '>' and '<' are handled separately so they can join a following '='. '-' is listed, so a
        // leading minus sign becomes an operator in front of its number's text.
        return c == '+' || c == '-' || c == '*' || c == '/' || c == '=' || c == ',';
    }

    /**
     * 逻辑函数名集合（无需@标记即可识别的函数）
     * 注意：这些函数名在公式中可能没有@前缀，需要根据函数名识别为函数元素
     */
    private static final Set<String> LOGIC_FUNCTION_NAMES = new HashSet<>(Arrays.asList(
            "IF", "AND", "OR"
    ));

    /**
     * flush缓冲区，识别函数标记，其余内容转为FormulaText
     *
     * <p>以@开头的文本及IF/AND/OR（不区分大小写）识别为函数，其他内容作为文本处理。
     *
     * @param buffer 文本缓冲区
     * @param result 结果元素列表
     * @param funcDepth 当前函数深度计数器
     * @return 如果检测到新的函数标记，返回true
     */
    private boolean flushAndCheckFunc(StringBuilder buffer, List<FormulaElement> result, int[] funcDepth) {
        if (buffer.length() > 0) {
            // The buffer is cleared before the checks, so every call consumes it whatever the
            // outcome; whitespace-only text produces nothing.
            String text = buffer.toString().trim();
            buffer.setLength(0);
            if (!text.isEmpty()) {
                // 检查是否为函数标记 @函数名
                if (text.startsWith("@")) {
                    // Depth is raised before it is stored, so a top-level function has depth 1.
                    // Example: " @Sum " gives a function named "Sum".
                    funcDepth[0]++;
                    FormulaFunction funcElem = new FormulaFunction();
                    funcElem.setName(text.substring(1));
                    funcElem.setDepth(funcDepth[0]);
                    result.add(funcElem);
                    return true;
                } else {
                    // 检查是否为无@前缀的函数名
                    if (LOGIC_FUNCTION_NAMES.contains(text.toUpperCase())) {
                        // The match ignores case but the name is kept as written, so "if" becomes
                        // a function named "if".
                        funcDepth[0]++;
                        FormulaFunction funcElem = new FormulaFunction();
                        funcElem.setName(text);
                        funcElem.setDepth(funcDepth[0]);
                        result.add(funcElem);
                        return true;
                    } else {
                        // 作为普通文本处理
                        FormulaText textElem = new FormulaText();
                        // Any other text, numbers such as "100" included, becomes plain text
                        // rather than a chip.
                        textElem.setContent(text);
                        result.add(textElem);
                    }
                }
            }
        }
        // Also false for an empty or whitespace-only buffer.
        return false;
    }

    /**
     * 解析chip的value值
     * <p>
     * 优先尝试解析为BigDecimal。
     * 无法解析时保持原值；value缺失时返回null；“NULL”字符串视为无值。
     * </p>
     *
     * @param value 原始value字符串
     * @return 解析后的Object值（BigDecimal、原始字符串或null）
     */
    private Object parseChipValue(String value) {
        // Example: "12.5" gives BigDecimal 12.5, "abc" stays "abc", and "null" in any letter case
        // gives null.
        if (value == null || "NULL".equalsIgnoreCase(value)) {
            return null;
        }
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * 将chip的value解析为BigDecimal便于后续数值处理
     *
     * @param value 原始value字符串
     * @return BigDecimal值；无法解析时返回null
     */
    private BigDecimal parseChipBigDecimal(String value) {
        if (value == null || "NULL".equalsIgnoreCase(value)) {
            return null;
        }
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            // The only difference from parseChipValue: non-numeric text gives null, which sends
            // convertMemberPanel on to parseChipValue.
            return null;
        }
    }

    /**
     * 查询目标成员的当前值
     *
     * 优先从 ruleBo 的左侧成员值获取；
     * 如果 ruleBo 中没有可用的左侧成员数值，则调用 DataTraceCellHelper 查询当前值。
     *
     * @param ruleBo     规则BO对象（包含LeftMember对象）
     * @param modelId    模型ID
     * @param datasetId  数据集ID
     * @param viewMap    视图映射
     * @param memInfo    维度成员组合
     * @param baseInfo 数据追踪基础信息（缓存在 Scope 中）
     * @return 应用数据单位后的目标成员当前值
     */
    private Object queryTargetValue(ReportShowBizRuleBo ruleBo, long modelId, long datasetId, Map<String, Long> viewMap, Map<String, String> memInfo, DataTraceBaseInfo baseInfo, DataTraceCurrentState currentState) {
        // 获取数据单位上下文，便于在规则左侧值读取时同样应用
        String dataUnit = currentState != null ? currentState.getDataUnit() : baseInfo.getDataUnit();
        // Same data-unit fallback as in doHandle.
        JSONObject unitSetting = baseInfo.getUnitSetting();

        // 优先从 ruleBo 的左侧成员值获取
        ReportShowBizRuleMemberBo leftMember = ruleBo.getLeftMember();
        if (leftMember != null) {
            // The value already carried by the rule BO is preferred, so queryValue is called only
            // when it is missing or not numeric.
            Object val = leftMember.getValue();
            BigDecimal rawValue = null;
            // Example: a value held as the text "300" parses to 300. An unparsable value leaves
            // rawValue null and drops through to the query below.
            if (val instanceof java.math.BigDecimal) {
                rawValue = (java.math.BigDecimal) val;
            } else if (val != null) {
                try {
                    rawValue = new java.math.BigDecimal(val.toString());
                } catch (NumberFormatException ignored) {
                    // 非数值类型，fallback 到 queryValue
                }
            }
                if (rawValue != null) {
                Map<String, String> leftMemInfo = leftMember.getDimNumberToMemberNumber();
                // Scaled with the left member's own coordinate, not with memInfo.
                return DataTraceCellHelper.applyDataUnit(rawValue, leftMemInfo, dataUnit, unitSetting);
            }
        }

                // Fallback: ruleBo 中无左侧成员数值，查询当前值
                return DataTraceCellHelper.queryValue(modelId, datasetId, viewMap, memInfo, dataUnit, unitSetting);
    }

    /**
     * 构建规则目标的表头显示名称
     *
     * 优先使用左侧成员名称，否则使用规则名称
     * 例如：基于HFM1的浮动值
     *
     * @param ruleBo   规则BO对象
     * @param modelCache 模型缓存
     * @param viewMap  视图映射
     * @return 规则目标显示名（如"基于HFM1的浮动值"）
     */
    private String resolveTargetName(ReportShowBizRuleBo ruleBo, IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        // 优先从LeftMember获取名称
        ReportShowBizRuleMemberBo leftMember = ruleBo.getLeftMember();
        // An empty left-member name counts as missing, so the rule name is used instead.
        if (leftMember != null && leftMember.getName() != null && !leftMember.getName().isEmpty()) {
            return leftMember.getName();
        }
        // 如果没有左侧成员信息，使用规则名称
        return ruleBo.getName();
    }

    /**
     * 解析规则使用的视图编码，并转换为视图ID
     *
     * <p>从规则定义中读取视图，覆盖基础视图映射中对应的维度</p>
     *
     * @param baseViewMap 基础视图映射（transient，从缓存获取）
     * @param ruleCode     规则编码
     * @param modelId      模型ID
     * @param busModelId 业务模型
     * @param modelCache   模型缓存帮助类
     * @return 解析后的视图ID映射
     */
    private Map<String, Long> resolveViewMap(Map<String, Long> baseViewMap, String ruleCode,
                                             long modelId, Long busModelId, IModelCacheHelper modelCache) {
        // 若规则编码为空，直接返回基础视图映射
        if (StringUtils.isBlank(ruleCode)) {
            // The base map is also returned unchanged, possibly null, when the rule record or its
            // view string is missing or parses to an empty map.
            return baseViewMap;
        }
        // 构建查询条件：编码、模型、业务模型
        QFilter qFilter = new QFilter("number", "=", ruleCode)
                .and("model", "=", modelId);
        if (busModelId != null) {
            // The business-model condition is added only when the dataset has one; queryOne then
            // reads the ruleview column of the matching rule-set record.
            qFilter = qFilter.and("bizctrlrange", "=", busModelId);
        }
        // 查询规则视图编码字符串
        DynamicObject ruleObj = QueryServiceHelper.queryOne("eb_bizruleset", "ruleview",
                qFilter.toArray());
        // 规则对象为空或视图字符串为空，返回基础视图映射
        if (ruleObj == null) {
            // No rule-set record with this number in this model (and business model) keeps the
            // page views.
            return baseViewMap;
        }
        String ruleViewStr = ruleObj.getString("ruleview");
        if (StringUtils.isBlank(ruleViewStr)) {
            return baseViewMap;
        }
        // 解析JSON字符串为 Map<维度编码, 视图编码>，为空返回基础视图映射
        Map<String, String> ruleViewNumMap = JSON.parseObject(ruleViewStr,
                new TypeReference<Map<String, String>>() {}, new Feature[0]);
        // The stored string is JSON that maps dimension numbers to view numbers.
        if (ruleViewNumMap == null || ruleViewNumMap.isEmpty()) {
            return baseViewMap;
        }
        // 合并视图映射：先拷贝基础映射，再用解析结果覆盖匹配到的维度
        Map<String, Long> merged = new HashMap<>(16);
        // Works on a copy, so the caller's base map is never modified.
        if (baseViewMap != null) {
            merged.putAll(baseViewMap);
        }
        // 遍历规则视图映射，根据视图编码查找对应的视图ID
        ruleViewNumMap.forEach((dimNum, viewNum) -> {
            Dimension dimension = modelCache.getDimension(dimNum);
            // Unknown dimensions are skipped. A view number that matches no view of the dimension
            // leaves the base entry for that dimension in place.
            if (dimension == null) {
                return;
            }
            for (Long viewId : dimension.getViewList()) {
                View view = dimension.getView(viewId);
                // Example: rule views {D: V} replace D's id in the base map with the id of D's
                // view numbered V, and every other dimension keeps its base id.
                if (view != null && viewNum.equals(view.getNumber())) {
                    merged.put(dimNum, viewId);
                    break;
                }
            }
        });
        // The result may hold dimensions the base map lacked, when the rule names views for them.
        return merged;
    }
}
