/*
 * Adds several year-offset period variables in one go for a single model and dimension.
 * afterCreateNewData fills the form from the opener's custom parameters and adds help text, and
 * registerListener wires the OK button. click then runs handleSaveVariable, which splits the
 * comma-separated offset field and checks each entry. For each valid entry it builds an
 * eb_periodvariable record and its children through VariableUtils.setChildrens. Everything is
 * saved in one call, and only after all entries pass; getModelId supplies the model id both for
 * the duplicate query and for the child records.
 */
package kd.epm.eb.formplugin.rulemanage.variable;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.variable.OffsetTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务规则 -> 批量添加偏移变量
 */
public class MultiVariableAddPlugin extends AbstractFormPlugin implements ClickListener {

    private static final Log log = LogFactory.getLog(MultiVariableAddPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is wired, and click ignores every other key.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The opener is expected to pass both model and dimension, because handleSaveVariable and
        // getModelId later read them back as DynamicObjects.
        this.getModel().setValue("model", formShowParameter.getCustomParam("model"));
        this.getModel().setValue("dimension", formShowParameter.getCustomParam("dimension"));
        String grouptype = (String) formShowParameter.getCustomParam("grouptype");

        // When the opener fixes a group type, the field shows it and is locked; otherwise it stays
        // editable.
        if (StringUtils.isNotEmpty(grouptype)) {
            this.getModel().setValue("grouptype", grouptype);
            this.getView().setEnable(Boolean.FALSE, "grouptype");
        }
        // The three text fields only show localized hints: the allowed integer range, the @BaseY
        // base year, and the need to assign @BaseY later.
        this.getModel().setValue("textfield1", ResManager.loadKDString("1.输入[-100~100]的整数，成员间以\",\"隔开，如-2,-1,2；", "MultiVariableAddPlugin_7", "epm-eb-formplugin", new Object[0]));
        this.getModel().setValue("textfield2", ResManager.loadKDString("2.新增变量后将生成以@BaseY为基准年的偏移变量，在预算模板、业务规则选择期间变量可选择年变量对应偏移变量的下级成员；", "MultiVariableAddPlugin_8", "epm-eb-formplugin", new Object[0]));
        this.getModel().setValue("textfield3", ResManager.loadKDString("3.业务规则使用年变量后，需在业务规则变量赋值界面对基准年@BaseY进行赋值。", "MultiVariableAddPlugin_9", "epm-eb-formplugin", new Object[0]));
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {

            case "btnok":
                boolean success = this.handleSaveVariable();
                // On failure handleSaveVariable has already shown a tip, so the form stays open
                // for correction. On success the notice goes to the parent view because this view
                // closes right after.
                if (success) {
                    this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DimensionRelationListPlugin_12", "epm-eb-formplugin", new Object[0]));
                    this.getView().close();
                }
                break;
            default:
        }
    }

    /**
     * 处理保存逻辑
     *
     * @return 保存成功返回true，校验失败返回false
     */
    private boolean handleSaveVariable() {
        // 数据校验
        String offsetrange = (String) this.getModel().getValue("offsetrange");
        // An empty field stops here, before any query runs.
        if (StringUtils.isEmpty(offsetrange)) {
            this.getView().showTipNotification(ResManager.loadKDString("偏移范围不能为空。", "MultiVariableAddPlugin_5", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        // split drops trailing empty strings, so "1,2," gives two entries. "1,,2" keeps an empty
        // middle entry, which later fails parsing. distinct removes repeated identical strings
        // such as "-2,-2".
        String[] offsetArray = offsetrange.split(",");
        List<String> offsetList = Arrays.asList(offsetArray).stream().distinct().collect(Collectors.toList());
        Set<DynamicObject> saves = new HashSet<>(offsetArray.length);
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
        Long dimensionId = dimension.getLong("id");
        // The numbers already stored for this model and dimension are loaded once, so each
        // generated number can be checked without a query per entry.
        Set<String> existingNumbers = QueryServiceHelper.query("eb_periodvariable", "number", new QFilter("model", "=", this.getModelId()).and("dimension", "=", dimensionId).toArray()).stream().map(obj -> obj.getString("number")).collect(Collectors.toSet());

        for (String offsetString : offsetList) {
            // The check runs before parsing. An empty entry or a lone "-" passes the pattern and
            // is then rejected by Integer.valueOf below.
            if (!Pattern.matches("^[0-9]*|-[0-9]*$", offsetString)) {
                this.getView().showTipNotification(ResManager.loadKDString("偏移量不能录入除数值及“,”以外的字符或文字。", "MultiVariableAddPlugin_4", "epm-eb-formplugin", new Object[0]));
                return false;
            }

            Integer offset = null;
            try {
                // Values too large for int land in the catch, as do empty or sign-only entries,
                // and all are reported with the range message.
                offset = Integer.valueOf(offsetString);
            } catch (NumberFormatException e) {
                // 如果转换失败，打印日志
                log.info("number数据转换异常：%s", offsetString);
                this.getView().showTipNotification(ResManager.loadKDString("数值范围应为-100至100。", "MultiVariableAddPlugin_3", "epm-eb-formplugin", new Object[0]));
                return false;
            }

            // Offsets 0 and 1 are rejected with the already-exists message without consulting
            // existingNumbers.
            if (offset == 0 || offset == 1) {
                this.getView().showTipNotification(ResManager.loadResFormat("偏移量“%1”已存在，请勿重复新增。", "MultiVariableAddPlugin_6", "epm-eb-formplugin", offset));
                return false;
            } else {
                // 生成变量名称和编码
                String number = "";
                ILocaleString preName, suffixName;
                // Numbers below 10 are zero-padded to two digits: 3 gives @NextY03, 12 gives
                // @NextY12, -5 gives @LastY05 and -100 gives @LastY100. Anything outside -100..100
                // falls through to the range message.
                if (offset > 0 && offset < 10) {
                    number = "@NextY0" + offset;
                    preName = ResManager.getLocaleString("向后偏移", "MultiVariableAddPlugin_0", "epm-eb-formplugin");
                    suffixName = ResManager.getLocaleString("年", "MultiVariableAddPlugin_2", "epm-eb-formplugin");
                } else if (offset >= 10 && offset <= 100) {
                    number = "@NextY" + offset;
                    preName = ResManager.getLocaleString("向后偏移", "MultiVariableAddPlugin_0", "epm-eb-formplugin");
                    suffixName = ResManager.getLocaleString("年", "MultiVariableAddPlugin_2", "epm-eb-formplugin");
                } else if (offset > -10 && offset < 0) {
                    number = "@LastY0" + Math.abs(offset);
                    preName = ResManager.getLocaleString("向前偏移", "MultiVariableAddPlugin_1", "epm-eb-formplugin");
                    suffixName = ResManager.getLocaleString("年", "MultiVariableAddPlugin_2", "epm-eb-formplugin");
                } else if (offset >= -100 && offset <= -10) {
                    number = "@LastY" + Math.abs(offset);
                    preName = ResManager.getLocaleString("向前偏移", "MultiVariableAddPlugin_1", "epm-eb-formplugin");
                    suffixName = ResManager.getLocaleString("年", "MultiVariableAddPlugin_2", "epm-eb-formplugin");
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("数值范围应为-100至100。", "MultiVariableAddPlugin_3", "epm-eb-formplugin", new Object[0]));
                    return false;
                }

                // Any clash aborts the whole batch; saves is only written after the loop, so
                // nothing from earlier entries is stored.
                if (existingNumbers.contains(number)) {
                    // 编码已存在，提示并终止保存
                    log.info("编码：%s已存在，跳过");
                    this.getView().showTipNotification(ResManager.loadResFormat("偏移量“%1”已存在，请勿重复新增。", "MultiVariableAddPlugin_6", "epm-eb-formplugin", offset));
                    return false;
                }

                // The name template is filled per language. With offset -5, %1 becomes that
                // language's backward prefix, %2 becomes 5 (the prefix carries the direction, so
                // the sign is dropped) and %3 becomes the year suffix.
                ILocaleString nameLocal = ResManager.getLocaleString("%1%2%3", "VariableUtils_5", "epm-eb-formplugin");
                for (Map.Entry<String, String> entry : nameLocal.entrySet()) {
                    String lang = entry.getKey();
                    String preNameString = preName.get(lang);
                    String suffixNameString = suffixName.get(lang);
                    String value = entry.getValue();

                    // 执行替换，前缀或后缀缺失时名称置空
                    if (!kd.epm.eb.common.utils.StringUtils.isEmpty(preNameString)
                            && !kd.epm.eb.common.utils.StringUtils.isEmpty(suffixNameString)) {
                        value = value.replaceFirst("%1", preNameString)
                                .replaceFirst("%2", String.valueOf(Math.abs(offset)))
                                .replaceFirst("%3", suffixNameString);
                    } else {
                        value = "";
                    }

                    nameLocal.setItem(lang, value); // 更新Map中的值

                }
                // 创建期间变量对象
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_periodvariable");
                // The id is generated here rather than at save time so it can be passed to
                // setChildrens together with the number and the localized name.
                long id = GlobalIdUtil.genGlobalLongId();
                object.set("id", id);
                object.set("number", number);
                object.set("name", nameLocal);
                // The same dimension id is stored as a long here but handed to setChildrens as a
                // string.
                object.set("dimension", dimension.getLong("id"));
                object.set("periodtype", 0);
                object.set("grouptype", 2);
                object.set("offset", offset);
                object.set("createtime", new Date(System.currentTimeMillis()));
                object.set("creater", this.getUserId());
                object.set("model", this.getModel().getValue("model"));
                object.set("parentid", '0');
                object.set("offsettype", OffsetTypeEnum.SELF_ADAPTION.getKey());
                object.set("defineperiod", "0");
                saves.add(object);
                // 生成子变量对象并加入保存集合
                VariableUtils.setChildrens(number, nameLocal, dimension.getString("id"), 0, saves, this.getModelId(), this.getUserId(), id);
            }
        }

        // 使用SaveServiceHelper的save方法保存所有新增的变量对象
        SaveServiceHelper.save(saves.toArray(new DynamicObject[saves.size()]));

        // Reached only when every entry passed validation and the whole batch was handed to
        // SaveServiceHelper.
        return true;
    }


    @Override
    public Long getModelId() {
        // This assumes the model field holds the DynamicObject set in afterCreateNewData. Its id
        // scopes the duplicate query and the child creation.
        DynamicObject modelDoj = (DynamicObject) this.getModel().getValue("model");
        return modelDoj.getLong("id");
    }

}
