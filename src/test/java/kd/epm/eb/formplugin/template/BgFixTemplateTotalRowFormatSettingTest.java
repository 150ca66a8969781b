/*
 * Drives the total-row title style dialog for one float area. Rows are built from the dimension
 * list, and a format and a prefix are edited on the first row. On OK the dialog returns the
 * formats as a list and the affixes as a set, with each affix's row taken relative to the area's
 * top row. An emptied list returns "reset" instead of a map.
 */
package kd.epm.eb.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleMuliTextDto;

/**
 * The total-row title style dialog of the float area A9:F9 inside the area A4:F20 that starts at row 3.
 */
class BgFixTemplateTotalRowFormatSettingTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("template/model.json");
    }

    /**
     * The area starts at sheet row 4 and the float area sits on row 9; these ranges fix the offset
     * that is checked later.
     */
    private static IFormView open() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_fixtemplate_rowformat");
        param.setCustomParam("modelid", 10L);
        param.setCustomParam("dimNumbers", "[\"Account\"]");
        param.setCustomParam("startPosition", "0:3");
        param.setCustomParam("areaRange", "A4:F20");
        param.setCustomParam("floatrange", "A9:F9");
        return FormRuntime.open(param);
    }

    @SuppressWarnings("unchecked")
    @Test
    void returnsTheTitleFormatAndItsAffixes() {
        IFormView view = open();
        // One row per dimension in dimNumbers, here Account only.
        assertEquals("Account", view.getModel().getValue("dimnumber", 0));
        FormRuntime.setValue(view, "format", "2", 0);
        // The prefix is a LocaleString, so only the zh_CN text is set.
        FormRuntime.setValue(view, "muliprefix", new LocaleString("zh_CN", "其中："), 0);
        FormRuntime.click(view, "btn_ok");

        Map<String, Object> result = (Map<String, Object>) ((FormView) view).getReturnData();
        List<FixReportTotalTitleFormatDto> formats = (List<FixReportTotalTitleFormatDto>) result.get("formatInfo");
        assertEquals("2", formats.get(0).getFormat());
        Set<FixReportTotalTitleMuliTextDto> affixes = (Set<FixReportTotalTitleMuliTextDto>) result.get("muliInfo");
        assertEquals(1, affixes.size());
        FixReportTotalTitleMuliTextDto prefix = affixes.iterator().next();
        assertEquals("其中：", prefix.getName());
        // Row offset 5 is the float row 9 minus the area's first row 4.
        assertEquals(5, prefix.getRowOffset());
        assertTrue(((FormView) view).isClosed());
    }

    @Test
    void anEmptyListResetsTheTitles() {
        IFormView view = open();
        // With every row deleted, OK returns the plain string "reset" rather than a map.
        view.getModel().deleteEntryData("entryentity");
        FormRuntime.click(view, "btn_ok");
        assertEquals("reset", ((FormView) view).getReturnData());
    }
}
