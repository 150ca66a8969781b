/*
 * Shared keys and limits for the data trace form and its member range popup: control and event
 * keys, toolbar and button keys, the names of the custom parameters a form is opened with, and
 * caps on search size.
 */
package kd.epm.eb.formplugin.datatrace;

/**
 * 数据追踪页面常量
 */
public interface DataTraceConstants {


    String CONTROL_KEY = "customcontrolap";

    //自定义事件KEY
    String	CUSTOM_EVT_NAME	="eb_datatrace";

    String	EDIT_DIM_ACTION_ID="eb_datatrace_edit_dim";

    String TOOLBAR_KEY="toolbarap"; //表单工具栏

    String BTN_RESET_KEY = "btn_reset";

    String FORM_ID_MEMBER_EDIT = "eb_datatrace_member_edit";

    /**
     * Tree model set as the dimension type of any row whose dimension number SysDimensionEnum does
     * not recognise.
     */
    String USER_DEFINED_MEMBER_TREE = "epm_userdefinedmembertree";

    // 初始化参数：维度->成员
    String PARAM_DIM_MEM_MAP = "dimMemMap";
    // 初始化参数：模型ID
    String PARAM_MODEL_ID = "modelId";
    // 初始化参数：数据集ID
    String PARAM_DATASET_ID = "dataSetId";
    // 初始化参数：维度->视图
    String PARAM_VIEW_MAP = "viewMap";

    // 搜索结果的最大数量
    int SEARCH_MAX_RESULTS = 50;

    // 搜索时每个维度允许的最大成员数
    int SEARCH_MEMBER_MAX_SIZE = 20000;

    // 单位按钮
    String BTN_UNIT = "btn_unit";

    String KEY_PERIOD_ID = "KEY_PERIOD_ID";
    String KEY_VERSION_ID = "KEY_VERSION_ID";
    String KEY_DATATYPE_ID = "KEY_DATATYPE_ID";
    String KEY_CURRENCY_ID = "KEY_CURRENCY_ID";
    String KEY_MERGER_ORG_IDS = "mergerOrgIds";
    String KEY_ENTITY_VIEW_ID = "entityViewId";
}
