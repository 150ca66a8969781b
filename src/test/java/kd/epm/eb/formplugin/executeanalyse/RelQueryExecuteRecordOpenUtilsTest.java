/*
 * Opens eb_relexecuterecord with a model number, a dataset number and a JSON of dimension members,
 * and checks how these numbers are resolved into ids. A known model yields model 10 and dataset 31
 * as custom params. The members become a Base64-serialized map of member-id lists, and the page
 * cache marks the form as coming from a redirect. An unknown model or unreadable members stop the
 * resolution part way, and no mark is set.
 */
package kd.epm.eb.formplugin.executeanalyse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.store.EntityStore;

class RelQueryExecuteRecordOpenUtilsTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("executeanalyse/model.json");
    }

    /**
     * Only the model number and the member JSON vary between calls, while the dataset number is
     * always DS01.
     */
    private static IFormView open(String modelNumber, String dimMembers) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_relexecuterecord");
        param.setCustomParam("modelNumber", modelNumber);
        param.setCustomParam("datasetNumber", "DS01");
        param.setCustomParam("dimMembers", dimMembers);
        return FormRuntime.open(param);
    }

    @Test
    void resolvesTheNumbersOfARedirectUrl() {
        // Account2 is not kept, since only Entity and Account come back in the resolved map.
        IFormView view = open("M01", "{\"Entity\":\"E01\",\"Account\":\"A01\",\"Account2\":\"A01\"}");
        FormShowParameter param = view.getFormShowParameter();
        assertEquals(10L, ((Number) param.getCustomParam("model")).longValue());
        assertEquals(31L, ((Number) param.getCustomParam("dataset")).longValue());
        Map<?, ?> dimKeyValueMap = (Map<?, ?>) SerializationUtils.deSerializeFromBase64((String) param.getCustomParam("dimKeyValueMap"));
        // The replace swaps the two entries when the map lists Account first, so the check does
        // not depend on map order.
        assertEquals("{Entity=[102], Account=[202]}", dimKeyValueMap.toString().replace("Account=[202], Entity=[102]", "Entity=[102], Account=[202]"));
        assertTrue(RelQueryExecuteRecordOpenUtils.isFromUrlRedirect(view.getPageCache()));
    }

    @Test
    void stopsAtAnUnknownModelOrUnreadableMembers() {
        // An unknown model number leaves the model param unset and sets no redirect mark.
        IFormView view = open("NOSUCH", "{\"Entity\":\"E01\"}");
        assertNull(view.getFormShowParameter().getCustomParam("model"));
        assertFalse(RelQueryExecuteRecordOpenUtils.isFromUrlRedirect(view.getPageCache()));
        // Members that are not JSON still let the model resolve to 10, but no member map is set
        // and no mark is made.
        view = open("M01", "not json");
        assertEquals(10L, ((Number) view.getFormShowParameter().getCustomParam("model")).longValue());
        assertNull(view.getFormShowParameter().getCustomParam("dimKeyValueMap"));
        assertFalse(RelQueryExecuteRecordOpenUtils.isFromUrlRedirect(view.getPageCache()));
    }
}
