package kd.epm.eb.formplugin.regularreport.helper;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.launcher.FormRuntime;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

class ReportingTaskServiceHelperTest {

    @Test
    void reportingTasksHaveNoLicence() {
        FormRuntime.reset();
        RequestContext.get().setCurrUserId(1L);

        assertFalse(ReportingTaskServiceHelper.checkLicense(ApplicationTypeEnum.BGMD).getHasLicense());
    }
}
