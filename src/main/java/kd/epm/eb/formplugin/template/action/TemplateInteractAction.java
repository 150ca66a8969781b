/*
 * Moves template settings and style schemes between the template designer form and backend
 * objects. bgTemplateToPanel fills form fields from the template model's BgTemplate, and
 * panelToBgTemplate reads them back into a deep clone. firstBgTemplateStyleToPanel first makes
 * sure preset styles exist for the model, then picks the template's own style or the model default
 * and hands it to bgTemplateStyleToPanel. That method fills color fields, color custom controls
 * and the alignment/font buttons. The buttons are keyed by three parts (type, group, option) and
 * driven through clickStyle, so panelToTemplateStylePojo can read the selection back from their
 * boolean model values. Callbacks and propertyChanged reload the panel when the chosen scheme
 * changes, and the page cache carries the issetarea flag and the styleNumberCache value.
 */
package kd.epm.eb.formplugin.template.action;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.RadioEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.template.TemplateService;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.template.style.AlignAndFontPojo;
import kd.epm.eb.common.template.style.CellPojo;
import kd.epm.eb.common.template.style.ColumnPojo;
import kd.epm.eb.common.template.style.RowPojo;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.AssertException;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.ebBusiness.serviceHelper.MutexServiceHelper;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess2;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模板前端交互
 */
public class TemplateInteractAction extends TemplateAction  {

	/**
	 * Receives any error from insertPresetTemplateStyles; the same failure is also shown to the
	 * user as a tip.
	 */
	private final static Logger log = LoggerFactory.getLogger(TemplateInteractAction.class);

	/**
	 * Color that changeBgColor writes when the color picker sends a blank value or the text null.
	 */
	private final static String DEFAULT_COLOR = "#D9D9D9";

    /**
     * The plugin is handed to TemplateAction; methods here reach it again through getPlugin when
     * they need isNewEbForm or the model id.
     */
    public TemplateInteractAction(DynamicTemplateProcess2 plugin) {
        super(plugin);
    }

	/**
	 * 将后台模板数据赋值到前端
	 */
	public void bgTemplateToPanel() {
		// Nothing is filled when the template model holds no base info, so the form fields keep
		// whatever they had.
		BgTemplate bgTemplate = getTemplateModel().getTemplateBaseInfo();
		if( bgTemplate == null) {
			return;
		}
		//源创建不能修改的字段
		getView().setEnable(Boolean.FALSE, "template_type","template_catalog");
		//已保存或已设置区域时，数据集不可修改
		if( ObjUtils.notNullOrZero(bgTemplate.getId()) || KdUtils.getBoolean(this.getPageCache().get("issetarea"))){
			getView().setEnable(Boolean.FALSE, "template_dataset");
		}
		// A non-empty local name holds Base64-serialized locale text, the same form
		// panelToBgTemplate writes, so it is deserialized back; otherwise the plain name is shown.
		getModel().setValue("template_name",  StringUtils.isNotEmpty(bgTemplate.getLocalName()) ? SerializationUtils.deSerializeFromBase64(bgTemplate.getLocalName()) : bgTemplate.getName());
		getModel().setValue("template_number",bgTemplate.getNumber());
		getModel().setValue("template_unit",  bgTemplate.getDataunit());
		//数据集
		getModel().setValue("template_dataset", bgTemplate.getDatasetID());
		//维度成员关系
		boolean dimRelationBoolean = KdUtils.getBoolean(bgTemplate.getIsDimRelation());
		List<Long> dimRelationIdLongList = bgTemplate.getDimRelations();
		// On the new form the stored relation settings are overridden: the switch is forced off
		// and the scheme list emptied, so nothing is loaded into the hidden field.
		if (getPlugin().isNewEbForm()) {
			// 新表单中关闭并隐藏维度成员关系
			dimRelationBoolean = false;
			dimRelationIdLongList = Collections.EMPTY_LIST;
			getPlugin().getView().setVisible(false, "template_dim_relation");
		}
		getModel().setValue("template_dim_relation", dimRelationBoolean);
		//维度成员关系方案
		if (CollectionUtils.isNotEmpty(dimRelationIdLongList)) {
			// Only set when there are scheme ids; an empty or null list leaves the multi-select
			// field as it was.
			getModel().setValue("template_dimrelation_info", dimRelationIdLongList.toArray(new Long[0]));
		}

		// 未开启时,隐藏字段
		if (!dimRelationBoolean){
			// With the switch off the scheme field is hidden; panelToBgTemplate then ignores its
			// contents and stores an empty list.
			this.getView().setVisible(false, "template_dimrelation_info");
		}

		//根据单元格值计算标识和公式追算
		getModel().setValue("template_loatcalculate", KdUtils.getBoolean(bgTemplate.getFloatcalculate()));
		// Boolean.TRUE.equals turns a null flag into false, so a template without these flags
		// shows them unchecked.
		getModel().setValue("template_runrulewhenopen", Boolean.TRUE.equals(bgTemplate.getRunRuleWhenOpenBoolean()));
		getModel().setValue("template_examinewhenopen", Boolean.TRUE.equals(bgTemplate.getRunExamineWhenOpenBoolean()));
		getModel().setValue("template_rptreadonly", Boolean.TRUE.equals(bgTemplate.getRptReadOnly()));
		//虚拟模式
		getModel().setValue("template_virtualmode", Boolean.TRUE.equals(bgTemplate.getVirtualModeSwitch()));
		//规则模式
		getModel().setValue("template_synccalcrule", Boolean.TRUE.equals(bgTemplate.isSyncCalcRule()));

		// The type is shown as text here and converted back to an int by panelToBgTemplate.
		getModel().setValue("template_type", Convert.toStr(bgTemplate.getTemplatetype()));
		getModel().setValue("template_catalog", bgTemplate.getCatalog());
		//只读表单时,联动控制字段显示
		boolean readOnlyBoolean = KdUtils.getBoolean(bgTemplate.getIsReadOnly());
		getModel().setValue("template_readonly", readOnlyBoolean);
		// Read-only templates hide the report read-only switch, and editable ones hide
		// run-examine-on-open instead, so only one of the two is hidden here.
		if( readOnlyBoolean) {
			//是只读报表 隐藏是否只读
			getView().setVisible(Boolean.FALSE, "template_rptreadonly");
		}else{
			getView().setVisible(Boolean.FALSE, "template_examinewhenopen");
		}

		//合并单元格
		getModel().setValue("template_mergecell", KdUtils.getBoolean(bgTemplate.isMergeCell()));
	}

	/**
	 * 前端显示数据保存到后台
	 * @return kd.epm.eb.spread.template.BgTemplate
	 */
	public BgTemplate panelToBgTemplate() {
		// Edits go to a deep clone, so the template held by the model keeps its values until the
		// caller stores the returned object; fields not on the panel carry over from the clone.
		BgTemplate bgTemplate = getTemplateModel().getTemplateBaseInfo();
		//防止修改后，原模板无法恢复，这里clone
		BgTemplate new_bgTemplate = (BgTemplate) ObjUtils.deepClone(bgTemplate);

		// The name is stored twice: as plain text through String.valueOf, and as the
		// Base64-serialized field value that bgTemplateToPanel deserializes to restore the locale
		// text.
		new_bgTemplate.setName( String.valueOf(getModel().getValue("template_name")));
		new_bgTemplate.setLocalName( SerializationUtils.serializeToBase64( getModel().getValue("template_name")));
		new_bgTemplate.setNumber(  String.valueOf(getModel().getValue("template_number")));
		new_bgTemplate.setDataunit( String.valueOf(getModel().getValue("template_unit")));
		//数据集
		Object obj_dataset = getModel().getValue("template_dataset");
		// The dataset and business model change only when the field holds a DynamicObject;
		// otherwise the dataset id already in the clone is kept, and the business model is kept
		// when the dataset has none.
		if (obj_dataset instanceof DynamicObject) {
			DynamicObject dataSetDy = (DynamicObject) obj_dataset;
			new_bgTemplate.setDatasetID(  dataSetDy.getLong("id"));
			//设置业务模型
			DynamicObject bizModelObj = dataSetDy.getDynamicObject("businessmodel");
			if( bizModelObj != null)
				new_bgTemplate.setBizModel(bizModelObj.getLong("id"));
		}
		//模板类型
		new_bgTemplate.setTemplatetype(Convert.toInt(getModel().getValue("template_type")));
		//只读表单
		boolean isReadOnlyBoolean = KdUtils.getBoolean(getModel().getValue("template_readonly"));
		// Flags are stored as the strings 1 and 0; for example, a checked read-only box gives 1.
		String isReadOnly = isReadOnlyBoolean ? "1" : "0";
		new_bgTemplate.setIsReadOnly(isReadOnly);
		//维度成员关系
		boolean dimRelationBoolean = KdUtils.getBoolean(getModel().getValue("template_dim_relation"));
		String isrelation = dimRelationBoolean ? "1" : "0";
		new_bgTemplate.setIsDimRelation(isrelation);
		// An enabled relation needs at least one scheme; an empty selection aborts with a
		// KDBizException before anything is returned.
		if( dimRelationBoolean) {
			//维度成员关系方案
			MulBasedataDynamicObjectCollection dynamicObjectCollection = (MulBasedataDynamicObjectCollection) getModel().getValue("template_dimrelation_info");
			if (dynamicObjectCollection.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("请选择维度成员关系方案。", "DimensionRelationPlugin_15", "epm-eb-formplugin"));
			}
			// Each selected entry contributes its base data id, read from fbasedataid_id, in
			// selection order and without removing duplicates.
			List<Long> dimRelations = dynamicObjectCollection.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
			new_bgTemplate.setDimRelations(dimRelations);
		}
		else{
			// When the relation is disabled, any scheme ids stored earlier are replaced with an
			// empty list.
			new_bgTemplate.setDimRelations(new ArrayList<>(10));
		}
		//根据单元格值计算标识和公式追算
		new_bgTemplate.setFloatcalculate(KdUtils.getBoolean(getModel().getValue("template_loatcalculate")) ? "1" : "0");
		//打开时运行校验
		new_bgTemplate.setRunExamineWhenOpenBoolean(KdUtils.getBoolean(getModel().getValue("template_examinewhenopen")));
		//打开时运行规则
		new_bgTemplate.setRunRuleWhenOpenBoolean(KdUtils.getBoolean(getModel().getValue("template_runrulewhenopen")));
		//是否只读
		new_bgTemplate.setRptReadOnly(KdUtils.getBoolean(getModel().getValue("template_rptreadonly")));
		//虚拟模式
		new_bgTemplate.setVirtualModeSwitch(KdUtils.getBoolean(getModel().getValue("template_virtualmode")));
		//规则模式
		new_bgTemplate.setSyncCalcRule(KdUtils.getBoolean(getModel().getValue("template_synccalcrule")));
		//合并单元格
		new_bgTemplate.setMergeCell(KdUtils.getBoolean(getModel().getValue("template_mergecell")));

		return new_bgTemplate;
	}

	/**
	 * 点击样式
	 * @param clickKeyString 点击字段 格式为 firstKey_secondKey_thirdKey
	 */
	public void clickStyle(String clickKeyString) {
		// Passing null makes font buttons flip their current value; the alignment branches never
		// read it.
		clickStyle(clickKeyString,null );
	}

	/**
	 * 点击样式
	 * @param clickKeyString 点击字段 格式为 firstKey_secondKey_thirdKey
	 * @param resultBoolean 字体样式的选中结果，为空时取反当前值
	 */
	public void clickStyle(String clickKeyString,Boolean resultBoolean) {
		// An empty key does nothing; otherwise the key must split on underscores into at least
		// three parts: type, group and option.
		if (StringUtils.isEmpty(clickKeyString)) {
			return;
		}
		String[] splitStringArray = clickKeyString.split("_");
		String firstKeyString = splitStringArray[0];
		// A group other than font, hori or vert matches no branch below, and the call changes
		// nothing.
		String secondKeyString = splitStringArray[1];
		String thirdKeyString = splitStringArray[2];

		// 字符样式
		if ("font".equals(secondKeyString)) {
			// 如果是清除,则全部置为假
			if ("unset".equals(thirdKeyString)) {
				// 全部清除
				this.getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "b"), false);
				this.getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "i"), false);
				this.getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "u"), false);

				// Each cleared button gets the unselected look: the icon foreground goes to #666
				// and its flex background to white, the same pair used when a style is toggled
				// off.
				KdUtils.setForeOrBackColor(this.getView(), getFlexIconKeyString(firstKeyString, secondKeyString, "b"), "#666", null);
				KdUtils.setForeOrBackColor(this.getView(), getFlexIconKeyString(firstKeyString, secondKeyString, "i"), "#666", null);
				KdUtils.setForeOrBackColor(this.getView(), getFlexIconKeyString(firstKeyString, secondKeyString, "u"), "#666", null);

				KdUtils.setForeOrBackColor(this.getView(), getFlexT2KeyString(firstKeyString, secondKeyString, "b"), null, "#FFFFFF");
				KdUtils.setForeOrBackColor(this.getView(), getFlexT2KeyString(firstKeyString, secondKeyString, "i"), null, "#FFFFFF");
				KdUtils.setForeOrBackColor(this.getView(), getFlexT2KeyString(firstKeyString, secondKeyString, "u"), null, "#FFFFFF");

			} else {
				// 不是清除, 则表示选中
				String btnKeyString = getBtnKeyString(firstKeyString, secondKeyString, thirdKeyString);
				// With no explicit result the button flips: true becomes false, and null or false
				// becomes true. For example, cel_font_b while bold is on turns bold off.
				if( resultBoolean == null) {
					boolean oldValue = Boolean.TRUE.equals(this.getModel().getValue(btnKeyString));
					resultBoolean = !oldValue;
				}
				// 选中需要变色
				this.getModel().setValue(btnKeyString, resultBoolean);
				// A selected style gets a #2391F8 background with a white icon; an unselected one
				// goes back to a white background with a #666 icon.
				if (resultBoolean) {
					KdUtils.setForeOrBackColor(this.getView(), getFlexT2KeyString(firstKeyString, secondKeyString, thirdKeyString), null, "#2391F8");
					KdUtils.setForeOrBackColor(this.getView(), getFlexIconKeyString(firstKeyString, secondKeyString, thirdKeyString), "#FFFFFF", null);
				} else {
					KdUtils.setForeOrBackColor(this.getView(), getFlexT2KeyString(firstKeyString, secondKeyString, thirdKeyString), null, "#FFFFFF");
					KdUtils.setForeOrBackColor(this.getView(), getFlexIconKeyString(firstKeyString, secondKeyString, thirdKeyString), "#666", null);
				}
			}
			// Font clicks return here, so the alignment branches below never see a font key.
			return;
		}
		// 水平对齐
		if ("hori".equals(secondKeyString)) {
			// Alignment works like a radio group: left, mid and right are each set true only if
			// they equal the option, and false otherwise. For example, row_hori_right turns left
			// and mid off and highlights right with #5582F3; an unknown option turns all three
			// off.
			if ("left".equals(thirdKeyString)) {
				// 左对齐，其他关闭
				this.getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "left"), true);
				KdUtils.setForeOrBackColor(this.getView(), getFlexT2KeyString(firstKeyString, secondKeyString, "left"), null, "#5582F3");
				KdUtils.setForeOrBackColor(this.getView(), getFlexIconKeyString(firstKeyString, secondKeyString, "left"), "#FFFFFF", null);
			} else {
				// 关闭掉
				this.getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "left"), false);
				KdUtils.setForeOrBackColor(this.getView(), getFlexT2KeyString(firstKeyString, secondKeyString, "left"), null, "#FFFFFF");
				KdUtils.setForeOrBackColor(this.getView(), getFlexIconKeyString(firstKeyString, secondKeyString, "left"), "#666", null);
			}
			if ("mid".equals(thirdKeyString)) {
				this.getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "mid"), true);
				KdUtils.setForeOrBackColor(this.getView(), getFlexT2KeyString(firstKeyString, secondKeyString, "mid"), null, "#5582F3");
				KdUtils.setForeOrBackColor(this.getView(), getFlexIconKeyString(firstKeyString, secondKeyString, "mid"), "#FFFFFF", null);
			} else {
				this.getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "mid"), false);
				KdUtils.setForeOrBackColor(this.getView(), getFlexT2KeyString(firstKeyString, secondKeyString, "mid"), null, "#FFFFFF");
				KdUtils.setForeOrBackColor(this.getView(), getFlexIconKeyString(firstKeyString, secondKeyString, "mid"), "#666", null);
			}
			if ("right".equals(thirdKeyString)) {
				this.getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "right"), true);
				KdUtils.setForeOrBackColor(this.getView(), getFlexT2KeyString(firstKeyString, secondKeyString, "right"), null, "#5582F3");
				KdUtils.setForeOrBackColor(this.getView(), getFlexIconKeyString(firstKeyString, secondKeyString, "right"), "#FFFFFF", null);
			} else {
				this.getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "right"), false);
				KdUtils.setForeOrBackColor(this.getView(), getFlexT2KeyString(firstKeyString, secondKeyString, "right"), null, "#FFFFFF");
				KdUtils.setForeOrBackColor(this.getView(), getFlexIconKeyString(firstKeyString, secondKeyString, "right"), "#666", null);
			}
			return;
		}
		// 垂直对齐
		if ("vert".equals(secondKeyString)) {
			// Vertical alignment repeats the pattern with top, mid and below; any other option
			// leaves all three off.
			if ("top".equals(thirdKeyString)) {
				this.getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "top"), true);
				KdUtils.setForeOrBackColor(this.getView(), getFlexT2KeyString(firstKeyString, secondKeyString, "top"), null, "#5582F3");
				KdUtils.setForeOrBackColor(this.getView(), getFlexIconKeyString(firstKeyString, secondKeyString, "top"), "#FFFFFF", null);
			} else {
				this.getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "top"), false);
				KdUtils.setForeOrBackColor(this.getView(), getFlexT2KeyString(firstKeyString, secondKeyString, "top"), null, "#FFFFFF");
				KdUtils.setForeOrBackColor(this.getView(), getFlexIconKeyString(firstKeyString, secondKeyString, "top"), "#666", null);
			}
			if ("mid".equals(thirdKeyString)) {
				this.getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "mid"), true);
				KdUtils.setForeOrBackColor(this.getView(), getFlexT2KeyString(firstKeyString, secondKeyString, "mid"), null, "#5582F3");
				KdUtils.setForeOrBackColor(this.getView(), getFlexIconKeyString(firstKeyString, secondKeyString, "mid"), "#FFFFFF", null);
			} else {
				this.getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "mid"), false);
				KdUtils.setForeOrBackColor(this.getView(), getFlexT2KeyString(firstKeyString, secondKeyString, "mid"), null, "#FFFFFF");
				KdUtils.setForeOrBackColor(this.getView(), getFlexIconKeyString(firstKeyString, secondKeyString, "mid"), "#666", null);
			}
			if ("below".equals(thirdKeyString)) {
				this.getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "below"), true);
				KdUtils.setForeOrBackColor(this.getView(), getFlexT2KeyString(firstKeyString, secondKeyString, "below"), null, "#5582F3");
				KdUtils.setForeOrBackColor(this.getView(), getFlexIconKeyString(firstKeyString, secondKeyString, "below"), "#FFFFFF", null);
			} else {
				this.getModel().setValue(getBtnKeyString(firstKeyString, secondKeyString, "below"), false);
				KdUtils.setForeOrBackColor(this.getView(), getFlexT2KeyString(firstKeyString, secondKeyString, "below"), null, "#FFFFFF");
				KdUtils.setForeOrBackColor(this.getView(), getFlexIconKeyString(firstKeyString, secondKeyString, "below"), "#666", null);
			}
		}
	}

	/**
	 * 界面属性转换为对象
	 * @return kd.epm.eb.common.template.style.TemplateStylePojo
	 */
	public TemplateStylePojo panelToTemplateStylePojo() {
		// Builds a style object from the current panel: scheme id, number and name come from the
		// selected style_scheme, and colors, show names and align/font settings come from the
		// form's own fields.
		TemplateStylePojo templateStylePojo = new TemplateStylePojo();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject dynamicObject = dataEntity.getDynamicObject("style_scheme");
		// Without a selected scheme the panel cannot be tied to a stored style, so conversion
		// stops with a KDBizException that asks for a reload.
		if (dynamicObject == null) {
			throw new KDBizException(ResManager.loadKDString("样式发生变动请重新页面再试。", "DimensionRelationPlugin_23", "epm-eb-formplugin"));
		}
		templateStylePojo.setIdLong(dynamicObject.getLong("id"));
		templateStylePojo.setNumberString(dynamicObject.getString("number"));
		ILocaleString name = dynamicObject.getLocaleString("name");
		// The locale name is kept as a Base64-serialized string rather than plain text.
		String nameBase64String = SerializationUtils.serializeToBase64(name);
		templateStylePojo.setNameString(nameBase64String);
		RowPojo rowPojo = new RowPojo();
		templateStylePojo.setRowPojo(rowPojo);
		rowPojo.setShowNameString(dataEntity.getString("row_show_name"));
		rowPojo.setBackgroundColorString(dataEntity.getString("row_bg_color"));
		rowPojo.setForeColorString(dataEntity.getString("row_fore_color"));
		// Row, column and cell each read their align/font buttons through the same prefix (row,
		// col, cel) that bgTemplateStyleToPanel uses to write them.
		rowPojo.setAlignAndFontPojo(getAlignAndFontPojo("row"));
		ColumnPojo columnPojo = new ColumnPojo();
		templateStylePojo.setColumnPojo(columnPojo);
		columnPojo.setShowNameString(dataEntity.getString("col_show_name"));
		columnPojo.setBackgroundColorString(dataEntity.getString("col_bg_color"));
		columnPojo.setForeColorString(dataEntity.getString("col_fore_color"));
		columnPojo.setAlignAndFontPojo(getAlignAndFontPojo("col"));
		CellPojo cellPojo = new CellPojo();
		templateStylePojo.setCellPojo(cellPojo);
		cellPojo.setInputBackgroundColorString(dataEntity.getString("cel_input_color"));
		cellPojo.setReadOnlyBackgroundColorString(dataEntity.getString("cel_read_only_color"));
		cellPojo.setForeColorString(dataEntity.getString("cel_fore_color"));
		cellPojo.setAlignAndFontPojo(getAlignAndFontPojo("cel"));
		cellPojo.setEmptyRowColumnString(dataEntity.getString("cel_empty_row_column"));
		// The default flag comes from the stored scheme record, not from the form, so the panel
		// cannot change it.
		templateStylePojo.setDefaultBoolean(dynamicObject.getBoolean("isdefault"));
		templateStylePojo.setBorderColorString(dataEntity.getString("border_color"));
		return templateStylePojo;
	}

	

	/**
	 * 获取实体
	 * @param firstKeyString 主key
	 * @return kd.epm.eb.common.template.style.AlignAndFontPojo
	 */
	public AlignAndFontPojo getAlignAndFontPojo(String firstKeyString) {
		// Reads back one prefix's alignment, font styles and font size from the model values that
		// clickStyle sets.
		AlignAndFontPojo alignAndFontPojo = new AlignAndFontPojo();
		// 水平对齐
		String horizontalString = getBtnValueString(firstKeyString, "hori");
		alignAndFontPojo.setHorizontalString(horizontalString);
		// 垂直对齐
		String verticalString = getBtnValueString(firstKeyString, "vert");
		alignAndFontPojo.setVerticalString(verticalString);
		// 字体
		Set<String> fontStyleStringSet = getBtnValueStringSet(firstKeyString,"font");
		alignAndFontPojo.setFontStyleStringSet(fontStyleStringSet);
		// 字号
		String fontSizeString = this.getModel().getDataEntity().getString(getFontSizeKeyString(firstKeyString));
		// Convert is given 12 as the fallback size, the same value bgTemplateStyleToPanel writes
		// when a style has no size.
		alignAndFontPojo.setFontSizeInteger(Convert.toInt(fontSizeString, Integer.valueOf(12)));
		return alignAndFontPojo;
	}

	/**
	 * 根据三级key 获取控件的值
	 * @param firstKeyString 主key
	 * @param secondKeyString 副key
	 * @param thirdKeyString 第三key
	 * @return java.lang.String
	 */
	public String getBtnValueString(String firstKeyString, String secondKeyString, String thirdKeyString) {
		// The value returned is whatever the radio control gives from getItems, not the third key
		// itself.
		RadioEdit control = (RadioEdit)this.getView().getControl(getBtnKeyString(firstKeyString, secondKeyString, thirdKeyString));
		return control.getItems();
	}

	/**
	 * 根据二级key 获取 选中的三级key
	 * @param firstKeyString 主key
	 * @param secondKeyString 二级key
	 * @return java.lang.String
	 */
	public String getBtnValueString(String firstKeyString, String secondKeyString) {
		// One selected option gives its value. With none selected, hori and vert default to mid
		// and font gives null. More than one raises an AssertException listing them, for example
		// row_hori with both left and right on.
		Set<String> btnValueStringSet = getBtnValueStringSet(firstKeyString, secondKeyString);
		if( CollectionUtils.isEmpty(btnValueStringSet)){
			if("hori".equals(secondKeyString)){
				//水平居中
				return "mid";
			}else if("vert".equals(secondKeyString)){
				//垂直居中
				return "mid";
			}else if("font".equals(secondKeyString)){
				return null;
			}
		}
		if( btnValueStringSet.size() == 1)
			return btnValueStringSet.iterator().next();
		else
			throw new AssertException("Selected multiple:{}_{} {}", firstKeyString, secondKeyString, String.join(",", btnValueStringSet));
	}

	/**
	 * 根据二级key 获取 选中的三级key
	 * @param firstKeyString 主key
	 * @param secondKeyString 二级key
	 * @return java.util.Set<String>
	 */
	public Set<String> getBtnValueStringSet(String firstKeyString, String secondKeyString) {
		// The candidate options for a group come from getAlignAndFontKeyMap, looked up by the
		// group name such as hori.
		List<String> keyStringList = (List<String>) getAlignAndFontKeyMap().get(secondKeyString);
		Set<String> thirdKeyStringSet = getThirdKeyStringSet(firstKeyString, secondKeyString, keyStringList);
		// Returns null rather than an empty set when nothing is selected, which is why callers
		// test the result with CollectionUtils.isEmpty.
		if (CollectionUtils.isEmpty(thirdKeyStringSet)) {
			return null;
		}
		// Each selected option is mapped to its radio control's items, so two options whose
		// controls return the same value collapse into one set entry.
		return thirdKeyStringSet.stream().map(item -> {
			RadioEdit control = (RadioEdit)this.getView().getControl(getBtnKeyString(firstKeyString, secondKeyString, item));
			return control.getItems();
		}).collect(Collectors.toSet());
	}

	private Set<String> getThirdKeyStringSet(String firstKeyString, String secondKeyString, List<String> keyStringList) {
		// An option counts as selected only when its model value is exactly Boolean.TRUE; null and
		// false both count as off.
		return keyStringList.stream().filter(item ->
						Boolean.TRUE.equals(this.getModel().getValue(getBtnKeyString(firstKeyString, secondKeyString, item)))).
				collect(Collectors.toSet());
	}

	/**
	 * 后台模板样式给前台
	 * @param modelIdLong long
	 */
	public TemplateStylePojo firstBgTemplateStyleToPanel(Long modelIdLong) {
		// Preset styles are ensured first, and only then is the template's style or the model
		// default looked up; a failed insert is reported by insertPresetTemplateStyles and does
		// not stop the lookup.
		ITemplateModel templateModel = getTemplateModel();
		Long templateIdLong = templateModel.getTemplateBaseInfo().getId();
		insertPresetTemplateStyles(modelIdLong);
		TemplateStylePojo templateStylePojo = TemplateProcessHelper.getByTemplateIdTemplateStylePojo(templateIdLong, modelIdLong);
		// A template with no stored style for this model falls back to the model's default style.
		if( templateStylePojo == null)
			templateStylePojo = TemplateProcessHelper.getDefaultTemplateStylePojoByModelId(modelIdLong);
		// All three parts are applied: scheme selection, form values and the color custom
		// controls.
		bgTemplateStyleToPanel(templateStylePojo);
		return templateStylePojo;
	}

	/**
	 * 后台模板样式给前台，不更新颜色控件
	 * @param modelIdLong long
	 */
	public TemplateStylePojo firstBgTemplateStyleToPanel2(Long modelIdLong) {
		ITemplateModel templateModel = getTemplateModel();
		Long templateIdLong = templateModel.getTemplateBaseInfo().getId();
		insertPresetTemplateStyles(modelIdLong);
		TemplateStylePojo templateStylePojo = TemplateProcessHelper.getByTemplateIdTemplateStylePojo(templateIdLong, modelIdLong);
		if( templateStylePojo == null)
			templateStylePojo = TemplateProcessHelper.getDefaultTemplateStylePojoByModelId(modelIdLong);
		// Same as firstBgTemplateStyleToPanel except that the color custom controls are not
		// updated; the scheme and form values still are.
		bgTemplateStyleToPanel(templateStylePojo, true, true, false);
		return templateStylePojo;
	}

	/**
	 * 插入预制样式方案
	 * @param modelIdLong 模型id
	 */
	public void insertPresetTemplateStyles(Long modelIdLong) {
		// Follows check, lock, check. The exists query skips locking when presets are already
		// there, and the second query inside the mutex stops a second insert when two callers both
		// pass the first check.
		try {
			//构建默认查询参数
			QFilter qFilter = new QFilter("model", "=", modelIdLong).and("preset", "=", true);
			//先判断是否存在，不存在就插入
			if(QueryServiceHelper.exists("eb_templatestyle",qFilter.toArray())) {
				return;
			}
			//不存在则加锁处理
			MutexServiceHelper.requestMutex("eb_templatestyle"+modelIdLong, "eb_templatestyle", "mutex", true,
					() -> {
						//重新判断是否插入过，没插入在插入；已经插入过，不需要插入了
						if(!QueryServiceHelper.exists("eb_templatestyle",qFilter.toArray())) {
							// The lock key joins eb_templatestyle with the model id; for example,
							// model 100 locks eb_templatestyle100.
							TemplateProcessHelper.insertPresetTemplateStyleCollection(modelIdLong);
						}
					});
		}catch (Exception e) {
			// Any failure, in the query, the lock or the insert, is logged and shown as a tip but
			// not rethrown, so callers go on with whatever styles exist.
			log.error("insertPresetTemplateStyles",e);
			//将报错显示给用户
			getView().showTipNotification(ResManager.loadResFormat("插入预制样式方案失败：%1。", "TemplateInteractAction_8", "epm-eb-formplugin", e.getMessage()));
		}
	}

	/**
	 * 后台模板样式给前台
	 * @param templateStylePojo kd.epm.eb.common.template.style.TemplateStylePojo
	 */
	public void bgTemplateStyleToPanel(TemplateStylePojo templateStylePojo, boolean setStyleSchemeBoolean, boolean setValueBoolean, boolean setCustomBoolean ) {
		// setStyleSchemeBoolean selects the scheme field and caches its number. setValueBoolean
		// writes form values and button states. setCustomBoolean pushes colors and the read-only
		// flag to the _cc custom controls.
		if (setStyleSchemeBoolean) {
			getModel().setValue("style_scheme", templateStylePojo.getIdLong());
			// updateView pushes the new scheme selection to the client after the model value is
			// set.
			getView().updateView("style_scheme");
			//缓存编码，用于判断是否新增
			getPageCache().put("styleNumberCache", templateStylePojo.getNumberString());
		}
		// When only the scheme is requested, the method stops after selecting it and leaves values
		// and controls alone.
		if( !setValueBoolean && !setCustomBoolean) {
			return;
		}
		// A null preset flag is treated as not preset.
		boolean presetBoolean =Boolean.TRUE.equals(templateStylePojo.getPresetBoolean());
		// A preset style locks the style panel and the row bold button, but only when values are
		// being written.
		if (setValueBoolean) {
			//预制样式不可以修改
			getView().setEnable(!presetBoolean, "style_flex");
			getView().setEnable(!presetBoolean, "row_font_b_flex_t2");
			getView().setEnable(!presetBoolean, "row_font_b_flex_icon");
		}
		RowPojo rowPojo = templateStylePojo.getRowPojo();
		if( rowPojo != null) {
			// Blank strings in the style are skipped, so the field keeps its previous value
			// instead of being cleared; the same holds for every name and color below.
			if (setValueBoolean&& StringUtils.isNotBlank(rowPojo.getShowNameString())) {
				getModel().setValue("row_show_name", rowPojo.getShowNameString());
			}
			if (StringUtils.isNotBlank(rowPojo.getBackgroundColorString())) {
				if( setValueBoolean)
					getModel().setValue("row_bg_color", rowPojo.getBackgroundColorString());
				// The custom control receives a two-entry map of color and read-only flag, so a
				// preset style makes the color picker read-only.
				if( setCustomBoolean)
					RuleJsUtils.invokeCustom(getCustomControl("row_bg_color_cc"),
						"updateColorAndReadOnly", updateColorAndReadOnlyMap(rowPojo.getBackgroundColorString(), presetBoolean), null);
			}
			if (StringUtils.isNotBlank(rowPojo.getForeColorString())) {
				if( setValueBoolean)
					getModel().setValue("row_fore_color", rowPojo.getForeColorString());
				if( setCustomBoolean)
					RuleJsUtils.invokeCustom(getCustomControl("row_fore_color_cc"),
						"updateColorAndReadOnly", updateColorAndReadOnlyMap(rowPojo.getForeColorString(), presetBoolean), null);
			}
		}
		// A missing row, or a row without align/font data, uses the helper's default align/font
		// settings, so the row buttons are still set when the style leaves them out.
		AlignAndFontPojo rowAlignAndFontPojo = getRowAlignAndFontPojo(rowPojo);
		if( setValueBoolean)
			bgTemplateStyleToPanel("row", rowAlignAndFontPojo);

		// Columns follow the same rules as rows, with the col prefix and the col_*_cc controls.
		ColumnPojo columnPojo = templateStylePojo.getColumnPojo();
		if( columnPojo != null) {
			if (setValueBoolean&& StringUtils.isNotBlank(columnPojo.getShowNameString())) {
				getModel().setValue("col_show_name", columnPojo.getShowNameString());
			}
			if (StringUtils.isNotBlank(columnPojo.getBackgroundColorString())) {
				if( setValueBoolean)
					getModel().setValue("col_bg_color", columnPojo.getBackgroundColorString());
				if( setCustomBoolean)
					RuleJsUtils.invokeCustom(getCustomControl("col_bg_color_cc"),
						"updateColorAndReadOnly", updateColorAndReadOnlyMap(columnPojo.getBackgroundColorString(), presetBoolean), null);
			}
			if (StringUtils.isNotBlank(columnPojo.getForeColorString())) {
				if( setValueBoolean)
					getModel().setValue("col_fore_color", columnPojo.getForeColorString());
				if( setCustomBoolean)
					RuleJsUtils.invokeCustom(getCustomControl("col_fore_color_cc"),
						"updateColorAndReadOnly", updateColorAndReadOnlyMap(columnPojo.getForeColorString(), presetBoolean), null);
			}
		}
		AlignAndFontPojo colAlignAndFontPojo = getColAlignAndFontPojo(columnPojo);
		if( setValueBoolean)
			bgTemplateStyleToPanel("col", colAlignAndFontPojo);

		// Cells have separate input and read-only background colors, plus an empty row/column
		// setting that only goes to the form when values are written.
		CellPojo cellPojo = templateStylePojo.getCellPojo();
		if( cellPojo != null) {
			if (StringUtils.isNotBlank(cellPojo.getInputBackgroundColorString())) {
				if( setValueBoolean)
					getModel().setValue("cel_input_color", cellPojo.getInputBackgroundColorString());
				if( setCustomBoolean)
					RuleJsUtils.invokeCustom(getCustomControl("cel_input_color_cc"),
						"updateColorAndReadOnly", updateColorAndReadOnlyMap(cellPojo.getInputBackgroundColorString(), presetBoolean), null);
			}
			if (StringUtils.isNotBlank(cellPojo.getReadOnlyBackgroundColorString())) {
				if( setValueBoolean)
					getModel().setValue("cel_read_only_color", cellPojo.getReadOnlyBackgroundColorString());
				if( setCustomBoolean)
					RuleJsUtils.invokeCustom(getCustomControl("cel_read_only_color_cc"),
						"updateColorAndReadOnly", updateColorAndReadOnlyMap(cellPojo.getReadOnlyBackgroundColorString(), presetBoolean), null);
			}
			if (StringUtils.isNotBlank(cellPojo.getForeColorString())) {
				if( setValueBoolean)
					getModel().setValue("cel_fore_color", cellPojo.getForeColorString());
				if( setCustomBoolean)
					RuleJsUtils.invokeCustom(getCustomControl("cel_fore_color_cc"),
						"updateColorAndReadOnly", updateColorAndReadOnlyMap(cellPojo.getForeColorString(), presetBoolean), null);
			}
			if( setValueBoolean&& StringUtils.isNotBlank(cellPojo.getEmptyRowColumnString())) {
				getModel().setValue("cel_empty_row_column", cellPojo.getEmptyRowColumnString());
			}
		}
		AlignAndFontPojo celAlignAndFontPojo = getCelAlignAndFontPojo(cellPojo);
		if( setValueBoolean)
			bgTemplateStyleToPanel("cel", celAlignAndFontPojo);

		// The border color belongs to the style itself rather than to its row, column or cell.
		if (StringUtils.isNotBlank(templateStylePojo.getBorderColorString()) ) {
			if( setValueBoolean)
				getModel().setValue("border_color", templateStylePojo.getBorderColorString());
			if( setCustomBoolean)
				RuleJsUtils.invokeCustom(getCustomControl("border_color_cc"),
					"updateColorAndReadOnly", updateColorAndReadOnlyMap( templateStylePojo.getBorderColorString(), presetBoolean), null);
		}
	}


	/**
	 * 后台模板样式给前台
	 */
	public void bgTemplateStyleToPanel(TemplateStylePojo templateStylePojo) {
		// Applies every part: scheme, form values and custom controls.
		bgTemplateStyleToPanel(templateStylePojo,true, true, true);
	}


	/**
	 * 颜色控件需要的参数
	 */
	public Map<String, Object> updateColorAndReadOnlyMap(String colorString, boolean readOnlyBoolean) {
		// The keys colorString and readOnlyBoolean are what the updateColorAndReadOnly
		// custom-control call receives.
		Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
		map.put("colorString", colorString);
		map.put("readOnlyBoolean", readOnlyBoolean);
		return map;
	}

	/**
	 * 获取单元格字体样式
	 */
	private AlignAndFontPojo getCelAlignAndFontPojo(CellPojo cellPojo) {
		// Falls back to the helper default when the cell or its align/font part is null; the
		// column and row versions below do the same.
		if (cellPojo == null || cellPojo.getAlignAndFontPojo() == null) {
			return TemplateProcessHelper.getDefaultAlignAndFontPojo();
		}
		return cellPojo.getAlignAndFontPojo();
	}

	/**
	 * 获取列字体样式
	 */
	private AlignAndFontPojo getColAlignAndFontPojo(ColumnPojo columnPojo) {
		if (columnPojo == null || columnPojo.getAlignAndFontPojo() == null) {
			return TemplateProcessHelper.getDefaultAlignAndFontPojo();
		}
		return columnPojo.getAlignAndFontPojo();
	}

	/**
	 * 获取行字体样式
	 */
	private AlignAndFontPojo getRowAlignAndFontPojo(RowPojo rowPojo) {
		if (rowPojo == null || rowPojo.getAlignAndFontPojo() == null) {
			return TemplateProcessHelper.getDefaultAlignAndFontPojo();
		}
		return rowPojo.getAlignAndFontPojo();
	}

	/**
	 * 后台模板样式对齐字体给前台
	 * @param typeString  前台key
	 */
	public void bgTemplateStyleToPanel(String typeString, AlignAndFontPojo alignAndFontPojo) {
		// Replays a stored align/font setting through clickStyle, so model values and button
		// colors end up as after a user click. For example, cel with hori left, vert top and
		// styles b and u clicks cel_hori_left and cel_vert_top, then cel_font_b and cel_font_u
		// with true.
		if (alignAndFontPojo == null) {
			return;
		}
		this.clickStyle(getBtnKeyString(typeString, "hori", alignAndFontPojo.getHorizontalString()));
		this.clickStyle(getBtnKeyString(typeString, "vert", alignAndFontPojo.getVerticalString()));
		// An empty set of font styles clears b, i and u through the unset option.
		if (CollectionUtils.isEmpty(alignAndFontPojo.getFontStyleStringSet())) {
			this.clickStyle(getBtnKeyString(typeString, "font", "unset"));
		} else {
			for (String fontStyleString : alignAndFontPojo.getFontStyleStringSet()) {
				// Passing true turns the style on instead of flipping it, so replaying a style
				// that is already bold keeps it bold.
				this.clickStyle(getBtnKeyString(typeString, "font", fontStyleString), true);
			}
		}
		// The size is stored as a string, with 12 given to Convert as the fallback.
		this.getModel().setValue(getFontSizeKeyString(typeString), Convert.toStr(alignAndFontPojo.getFontSizeInteger(), Convert.toStr(12)));
	}

	/**
	 * 保存模板样式方案
	 */
	public void saveTemplateStylePojo(TemplateStylePojo templateStylePojo) {
		// The style is saved against the model id of the current template model.
		Long modelIdLong = getTemplateModel().getModelId();
		TemplateService.getInstance().saveTemplateStyle(modelIdLong, templateStylePojo);
	}

	/**
	 * 删除样式方案
	 * @param templateStyleIdLong 样式方案id
	 * @param modelIdLong 模型id
	 */
	public void deleteTemplateStylePojo(Long templateStyleIdLong, Long modelIdLong) {
		// The delete runs through DbUtils.txHandle; afterwards insertDefaultTemplateStylePojo
		// returns the id that is loaded to refresh the panel.
		DbUtils.txHandle(() -> TemplateProcessHelper.deleteTemplateStyle(templateStyleIdLong));
		Long aLong = TemplateService.getInstance().insertDefaultTemplateStylePojo(modelIdLong);
		//刷新页面
		TemplateStylePojo byIdTemplateStylePojo =
				kd.epm.eb.formplugin.template.service.TemplateService.getInstance().getByIdTemplateStylePojo(aLong);
		// Loading uses the form-plugin TemplateService, a different class from the business
		// TemplateService imported above; if it finds nothing, the panel stays as it was.
		if (byIdTemplateStylePojo == null) {
			return;
		}
		bgTemplateStyleToPanel(byIdTemplateStylePojo);
	}


	/**
	 * 改变颜色
	 */
	public void changeBgColor(CustomEventArgs customEventArgs, String keyString) {
		// The new color arrives as the event's argument string from the custom color control.
		String colorString = customEventArgs.getEventArgs();
		// A blank value or the literal text null is replaced with DEFAULT_COLOR.
		if (StringUtils.isBlank(colorString) || "null".equals(colorString)) {
			colorString = DEFAULT_COLOR;
		}
		String currentColorString = getModel().getDataEntity().getString(keyString);
		// An equal color returns early, so the model changes only on a real difference; for
		// example, #D9D9D9 sent twice in a row is written once.
		if (colorString.equals(currentColorString)) {
			return;
		}
		this.getModel().setValue(keyString, colorString);
	}


    /**
     * 方案另存为回调
     */
	public void schemeNameCloseCallback(ClosedCallBackEvent closedCallBackEvent) {
		// The child form's return data is cast to a Long style id; an id that IDUtils treats as
		// null leaves the selection unchanged.
		Long styleId = (Long) closedCallBackEvent.getReturnData();
		if( IDUtils.isNull(styleId)) {
			return;
		}
		// Only the scheme field is set here; this method does not refresh the rest of the panel.
		getModel().setValue("style_scheme", styleId);
	}


    /**
     * 样式方案信息保存另存为回调
     */
	public void schemeNamesaveSaseCloseCallback(ClosedCallBackEvent closedCallBackEvent) {
		Long styleId = (Long) closedCallBackEvent.getReturnData();
		if( IDUtils.isNull(styleId)) {
			return;
		}
		//刷新页面
		TemplateStylePojo templateStylePojo = TemplateProcessHelper.getByIdTemplateStylePojo(styleId);
		// Unlike schemeNameCloseCallback, this reloads the saved style by id and applies scheme,
		// values and controls.
		bgTemplateStyleToPanel(templateStylePojo);
	}

	/**
	 * 切换样式方案，为空时恢复原值或默认方案
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first entry of the change set is read.
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		Object oldValue = changeSet[0].getOldValue();
		// Choosing a scheme loads it by id and applies all of its parts to the panel.
		if (newValue instanceof DynamicObject) {
			TemplateStylePojo templateStylePojo = TemplateProcessHelper.getByIdTemplateStylePojo(((DynamicObject) newValue).getLong("id"));
			bgTemplateStyleToPanel(templateStylePojo);
		} else {
			// Clearing the field is undone: the previous value is put back, or, when there was
			// none, a default style is inserted for the plugin's model and its id is selected.
			getModel().setValue("style_scheme", oldValue != null ? oldValue :
					TemplateService.getInstance().insertDefaultTemplateStylePojo(getPlugin().getModelId()));
		}
	}

}
