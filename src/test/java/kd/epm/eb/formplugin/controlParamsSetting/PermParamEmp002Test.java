package kd.epm.eb.formplugin.controlParamsSetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class PermParamEmp002Test {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("control/adjustdims.json");
    }

    private static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("model", 10L);
        return (FormView) FormRuntime.open(parameter);
    }

    private static List<String> items(FormView view, String key) {
        return ((ComboEdit) view.getControl(key)).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    private static String saved(String number) {
        return QueryServiceHelper.queryOne("eb_paramsetting", "value", new QFilter("number", "=", number).toArray()).getString("value");
    }

    @Test
    void permissionControlDimensionsRaiseTheVersionsOfTheChangedOnes() {
        FormView view = open("eb_permparamemp002");
        assertEquals(List.of("Entity", "Channel", "Product"), items(view, "permdim"));
        FormRuntime.setValue(view, "permdim", "Entity,Channel");
        FormRuntime.invokeOperation(view, "save");
        assertEquals("{\"permdim\":\"Entity,Channel\"}", saved("eb_permparamemp002"));
        assertEquals(1L, QueryServiceHelper.queryOne("eb_dimmembpermver", "version", new QFilter("dimension", "=", 62L).toArray()).getLong("version"));
        assertFalse(QueryServiceHelper.exists("eb_dimmembpermver", new QFilter("dimension", "=", 63L).toArray()));
    }
}
