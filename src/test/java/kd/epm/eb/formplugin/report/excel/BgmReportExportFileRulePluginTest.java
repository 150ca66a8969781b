/*
 * Opens the naming rule form bgm_filesheetnamerule with a source of "sheetname" or "filename" and
 * joiner "1". It lists candidate fields in toselectentryentity, and btngo moves the selected ones
 * across. bar_confirm closes the form and returns a base64 map of the chosen FiledMembers, the
 * joiner and the source. A fixed value must hold only Chinese characters, letters and digits, and
 * moving rows back needs a selection.
 */
package kd.epm.eb.formplugin.report.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.formplugin.report.excel.BgmReportExportFileRulePlugin.FiledMember;

class BgmReportExportFileRulePluginTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
    }

    private static IFormView open(String source) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bgm_filesheetnamerule");
        parameter.setCustomParam("source", source);
        parameter.setCustomParam("joiner", "1");
        return FormRuntime.open(parameter);
    }

    @Test
    @SuppressWarnings("unchecked")
    void chosenFieldsGoBackToTheExportPageInOrder() {
        IFormView view = open("sheetname");
        // The sheet-name source offers 11 fields.
        assertEquals(11, view.getModel().getEntryEntity("toselectentryentity").size());

        // Rows are selected as 2 then 0, and the returned order is entity.number before
        // report.number.
        FormRuntime.selectRows(view, "toselectentryentity", 2, 0);
        FormRuntime.click(view, "btngo");
        FormRuntime.click(view, "bar_confirm");

        FormView form = (FormView) view;
        assertTrue(form.isClosed());
        Map<String, Object> info = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) form.getReturnData());
        List<String> numbers = ((List<FiledMember>) info.get("selectedFiled")).stream()
                .map(FiledMember::getFiledNumber).collect(Collectors.toList());
        assertEquals(List.of("entity.number", "report.number"), numbers);
        assertEquals("1", info.get("joiner"));
        assertEquals("sheetname", info.get("namesource"));
    }

    @Test
    void fileNamesOfferNoReportFieldsAndAFixedValueMustBeLettersOrDigits() {
        IFormView view = open("filename");
        // The file-name source offers 9 fields, two fewer than for sheet names, and entity.number
        // comes first.
        assertEquals(9, view.getModel().getEntryEntity("toselectentryentity").size());
        assertEquals("entity.number", view.getModel().getValue("tobeselectnumber", 0));

        FormRuntime.selectRows(view, "toselectentryentity", 8);
        FormRuntime.click(view, "btngo");
        // The hyphen in "a-b" breaks the letters-and-digits rule, so confirm keeps the form open.
        FormRuntime.setValue(view, "fixvalue", "a-b");
        FormRuntime.click(view, "bar_confirm");
        assertFalse(((FormView) view).isClosed());
        assertTrue(FormRuntime.describe(view).contains("固定值只允许包含汉字、字母和数字。"));

        // Clicking btnback with no row chosen on the selected side only prompts the user to pick a
        // row.
        FormRuntime.click(view, "btnback");
        assertTrue(FormRuntime.describe(view).contains("请选择要操作的行。"));
    }
}
