/*
 * Checks a version-copy scheme form before it is saved and returns the message of the first failed
 * rule, or an empty string. It reads header fields from the data model, then walks the
 * diff-dimension entry rows. For each row it collects the source and target member numbers from
 * the condition DTOs passed through the Builder. An instance is only made through Builder, which
 * must be given both the data model and the condition list first.
 */
package kd.epm.eb.business.versioncopy;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

/**
 * 保存版本复制方案前的校验：方案名称、业务模型与方案类型必填；每个差异维度须有源成员与目标成员，且两者不同
 */
public class VersionCopyParamsValidate {

    private final IDataModel dataModel;
    private final List<VersionCopyConditionDto> conditions;

    /**
     * Both fields are taken from the builder as they are, and validate dereferences both.
     */
    private VersionCopyParamsValidate(Builder builder) {
        this.dataModel = builder.dataModel;
        this.conditions = builder.conditions;
    }

    /** 第一个不满足的规则的提示（不带句号），都满足时为空串 */
    public String validate() {
        // Header rules are checked in a fixed order (name, business model, scheme type), so only
        // the first missing field is reported even if several are empty.
        Object name = dataModel.getValue("schemename");
        if (name == null || StringUtils.isBlank(name.toString())) {
            return ResManager.loadKDString("方案名称不能为空", "VersionCopyParamsValidate_0", "epm-eb-business");
        }
        if (dataModel.getValue("businessmodel") == null) {
            return ResManager.loadKDString("业务模型不能为空", "VersionCopyParamsValidate_1", "epm-eb-business");
        }
        if (dataModel.getValue("schemetype") == null) {
            return ResManager.loadKDString("方案类型不能为空", "VersionCopyParamsValidate_2", "epm-eb-business");
        }
        // Rows run in entry order and the first bad row ends the check. Rows whose dimension is
        // not chosen are skipped.
        for (DynamicObject row : dataModel.getEntryEntity("diffentity")) {
            DynamicObject dim = row.getDynamicObject("diff_dim");
            if (dim == null) {
                continue;
            }
            Set<String> src = members(dim.getString("number"), CopyConditionTypeEnum.SRC);
            Set<String> tar = members(dim.getString("number"), CopyConditionTypeEnum.TAR);
            // An empty set means no condition DTO matched this dimension and type, or the matched
            // DTO had no members.
            if (src.isEmpty() || tar.isEmpty()) {
                return String.format(ResManager.loadKDString("差异维度%1$s的源成员和目标成员不能为空", "VersionCopyParamsValidate_3",
                        "epm-eb-business"), dim.getString("name"));
            }
            // Sets are compared without regard to order or duplicates, so source {a, b} and target
            // {b, a} are rejected as equal, while {a, b} against {a, c} passes.
            if (src.equals(tar)) {
                return String.format(ResManager.loadKDString("差异维度%1$s的源成员和目标成员不能相同", "VersionCopyParamsValidate_4",
                        "epm-eb-business"), dim.getString("name"));
            }
        }
        return "";
    }

    /**
     * Takes only the first DTO whose dimension number and type code both match, and gathers its
     * member numbers into a set. A DTO with a null condition list yields an empty set.
     */
    private Set<String> members(String dimNumber, CopyConditionTypeEnum type) {
        Set<String> numbers = new HashSet<>(16);
        Optional<VersionCopyConditionDto> dto = conditions.stream()
                .filter(x -> dimNumber.equals(x.getDimNumber()) && type.getCode().equals(x.getType())).findFirst();
        if (dto.isPresent() && dto.get().getConditions() != null) {
            for (MemberCondition condition : dto.get().getConditions()) {
                numbers.add(condition.getNumber());
            }
        }
        return numbers;
    }

    /**
     * Collects the two inputs. Calling build without setting both leaves the missing one null in
     * the validator.
     */
    public static class Builder {
        private IDataModel dataModel;
        private List<VersionCopyConditionDto> conditions;

        public Builder dataModel(IDataModel dataModel) {
            this.dataModel = dataModel;
            return this;
        }

        public Builder versionCopyConditionDtoList(List<VersionCopyConditionDto> conditions) {
            this.conditions = conditions;
            return this;
        }

        public VersionCopyParamsValidate build() {
            return new VersionCopyParamsValidate(this);
        }
    }
}
