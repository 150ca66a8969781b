/*
 * Drives the subtotal-row dialog for the float area A6:F8. Existing formats arrive byte-serialized
 * and existing affixes arrive Base64-serialized, and both are laid onto rows built from the
 * dimension list. On OK the dialog returns the callback key, the partition index, empty sort
 * rules, the formats and the affixes. The affixes go back Base64-serialized, with row offsets
 * recomputed for this float area. A title affix over 100 characters is refused.
 */
package kd.epm.eb.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleMuliTextDto;
import kd.epm.eb.common.utils.ObjectSerialUtil;

/**
 * The subtotal-row dialog of a float area A6:F8 inside the area A4:F20 that starts at row 3.
 */
class BgFixTemplateTotalRowSetPluginTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("template/model.json");
    }

    private static IFormView open() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_fixtemplate_totalset");
        param.setCustomParam("modelid", 10L);
        param.setCustomParam("partitionIndex", 2);
        // Two dimensions make two rows; the incoming format and prefix belong to Account, row 1.
        param.setCustomParam("dimNumbers", "[\"Entity\",\"Account\"]");
        // Formats use ObjectSerialUtil byte serialization while affixes below use
        // SerializationUtils Base64, and each must be read back the same way.
        param.setCustomParam("formatInfo", ObjectSerialUtil.toByteSerialized(
                Collections.singletonList(new FixReportTotalTitleFormatDto("Account", "1", "", ""))));
        // The incoming prefix carries row offset 0, which the dialog replaces on return.
        Set<FixReportTotalTitleMuliTextDto> affix = new HashSet<>(Collections.singletonList(
                new FixReportTotalTitleMuliTextDto("A4:F20", "prefix", "合计-", "zh_CN", "Account", 0, 0)));
        param.setCustomParam("affixInfo", SerializationUtils.serializeToBase64(affix));
        // The flag shows in the header field filtertopitems and is returned unchanged.
        param.setCustomParam("filterTopItems", true);
        param.setCustomParam("startPosition", "0:3");
        param.setCustomParam("areaRange", "A4:F20");
        param.setCustomParam("floatrange", "A6:F8");
        return FormRuntime.open(param);
    }

    @SuppressWarnings("unchecked")
    @Test
    void returnsTitleFormatsAndAffixesAtTheFloatAreaRow() {
        IFormView view = open();
        assertEquals(2, view.getModel().getEntryRowCount("entryentity1"));
        assertEquals("1", view.getModel().getValue("format", 1));
        assertEquals("合计-", ((LocaleString) view.getModel().getValue("muliprefix", 1)).get("zh_CN"));
        assertEquals(Boolean.TRUE, view.getModel().getValue("filtertopitems"));

        // A suffix added on row 0 belongs to Entity.
        FormRuntime.setValue(view, "mulisuffix", LocaleString.fromMap(Collections.singletonMap("zh_CN", "小计")), 0);
        FormRuntime.click(view, "btn_ok");

        Map<String, Object> result = (Map<String, Object>) ((FormView) view).getReturnData();
        assertEquals("totalRowSet", result.get("callbackKey"));
        assertEquals(2, result.get("partitionIndex"));
        // This dialog sets no sort rules, so the returned list is empty.
        assertTrue(((List<?>) result.get("sortRules")).isEmpty());
        List<FixReportTotalTitleFormatDto> formats = (List<FixReportTotalTitleFormatDto>) result.get("formatInfo");
        assertEquals("Entity", formats.get(0).getDimNumber());
        assertEquals("1", formats.get(1).getFormat());
        // Affixes come back Base64-serialized and must be read with SerializationUtils, not
        // ObjectSerialUtil.
        Set<FixReportTotalTitleMuliTextDto> affixes = (Set<FixReportTotalTitleMuliTextDto>)
                SerializationUtils.deSerializeFromBase64((String) result.get("affixInfo"));
        // Both affixes carry row offset 2, which is float row 6 minus area row 4, including the
        // prefix that came in with 0.
        assertTrue(affixes.contains(new FixReportTotalTitleMuliTextDto("A4:F20", "suffix", "小计", "zh_CN", "Entity", 2, 0)));
        assertTrue(affixes.contains(new FixReportTotalTitleMuliTextDto("A4:F20", "prefix", "合计-", "zh_CN", "Account", 2, 0)));
        assertEquals(Boolean.TRUE, result.get("filterTopItems"));
    }

    @Test
    void refusesATitleAffixLongerThanAHundredCharacters() {
        IFormView view = open();
        // 101 characters is one past the limit; the refusal keeps the dialog open.
        FormRuntime.setValue(view, "muliprefix", new LocaleString("x".repeat(101)), 0);
        FormRuntime.click(view, "btn_ok");
        assertTrue(((FormView) view).getNotifications().get(0).contains("100"));
        assertFalse(((FormView) view).isClosed());
    }
}
