// Stand-in for the maker's parameter-setting library: the saved values of one parameter of a model.
package kd.epm.epbs.business.paramsetting.model;

import com.alibaba.fastjson.JSONObject;

public class ParamSettingModel {
    private final JSONObject params;

    public ParamSettingModel(JSONObject params) {
        this.params = params;
    }

    /** The saved values, field key → value. */
    public Object getParamsWithDateType() {
        return params;
    }
}
