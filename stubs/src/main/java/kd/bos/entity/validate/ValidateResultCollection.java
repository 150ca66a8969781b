// Stand-in for the host platform's validation results of an operation.
package kd.bos.entity.validate;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {
    private final List<OperateErrorInfo> errors;

    public ValidateResultCollection(List<OperateErrorInfo> errors) {
        this.errors = errors;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }
}
