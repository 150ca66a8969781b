/*
 * Tests the import checks of DataModelOlapCheck against target model 10. Each test reloads the
 * seed data and fills the shared DataModelGlobalParam maps, which are keyed by table name, then
 * calls one check. checkAlreadyUsedDimen reads the file's member numbers, leaf flags and
 * parent-to-member links, and writes the ids it counts as used back into the same global object,
 * per table. checkAccountDatasetChanged reads rows from a Base64 data file located through the
 * import index, and throws EpmBizException naming the account whose dataset changed.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.FormRuntime;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.exception.EpmBizException;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.TableEntity;

class DataModelOlapCheckTest {

    /**
     * Table name that keys every per-table map of the global parameter for accounts.
     */
    private static final String ACCOUNTS = "t_eb_structofaccount";

    /**
     * JUnit makes a new instance for each test method, so maps filled by one test never reach the
     * next.
     */
    private final DataModelImportParam importParam = new DataModelImportParam();
    private final DataModelGlobalParam global = new DataModelGlobalParam();

    @BeforeEach
    void seed() {
        // Clears the runtime and reloads the seed so each test starts from the same stored data.
        FormRuntime.reset();
        EntityStore.loadSeedResource("dataintegration/datamodel.json");
        importParam.setImportType("1");
        importParam.setToModelID(10L);
        // Starts every test with an empty dimension-number table; the custom-member test replaces
        // it with its own two dimensions.
        global.getNumberJsonMap().put("t_eb_dimension", new HashMap<Long, String>());
    }

    @Test
    void fileParentsOverTargetLeavesWithDataAreMarkedUsedWithTheirChain() {
        Map<Long, String> numbers = new HashMap<>();
        numbers.put(1001L, "A01");
        numbers.put(1002L, "A02");
        numbers.put(1003L, "A0101");
        Map<Long, Boolean> leaves = new HashMap<>();
        leaves.put(1001L, false);
        leaves.put(1002L, false);
        leaves.put(1003L, true);
        // File ids 1001 and 1002 are parents and 1003 is a leaf, but only 1001 links to a child
        // (1003). The expected used set is therefore 1001 with its chain 1003, while 1002 stays
        // unmarked.
        Map<Long, Long> parentAndChild = new HashMap<>();
        parentAndChild.put(1001L, 1003L);
        global.getJsonDimNumberMap().put(ACCOUNTS, numbers);
        global.getJsonDimNumberIsLeaf().put(ACCOUNTS, leaves);
        global.getJsonDimParentAndMember().put(ACCOUNTS, parentAndChild);

        DataModelOlapCheck.getInstance().checkAlreadyUsedDimen(importParam, global);

        // Set.copyOf compares the marked ids regardless of the stored collection's order or
        // repeats.
        assertEquals(Set.of(1001L, 1003L), Set.copyOf(global.getJsonDimMemberIsAreadyUsed().get(ACCOUNTS)));
    }

    @Test
    void customMembersWithDataAreMarkedUsedInEveryDimension() {
        String custom = "t_eb_structofdefined";
        // Replaces the empty dimension map with two custom dimensions, ids 91 and 92.
        global.getNumberJsonMap().put("t_eb_dimension", new HashMap<>(Map.of(91L, "Region", 92L, "Channel")));
        // Each custom number ends with "!" and one of those dimension ids, so R01 goes with 91 and
        // C01 with 92. Both dimensions' parents and linked children, four ids in all, are expected
        // in the one set for the table.
        global.getJsonDimNumberMap().put(custom, new HashMap<>(Map.of(2001L, "R01!91", 2101L, "C01!92")));
        global.getJsonDimNumberIsLeaf().put(custom, new HashMap<>(Map.of(2001L, false, 2101L, false)));
        global.getJsonDimParentAndMember().put(custom, new HashMap<>(Map.of(2001L, 2002L, 2101L, 2102L)));

        DataModelOlapCheck.getInstance().checkAlreadyUsedDimen(importParam, global);

        assertEquals(Set.of(2001L, 2002L, 2101L, 2102L), Set.copyOf(global.getJsonDimMemberIsAreadyUsed().get(custom)));
    }

    @Test
    void changedDatasetOfAnExistingAccountIsRefused(@TempDir Path dir) throws Exception {
        EntityStore.loadSeedResource("dataintegration/datamodel.sql");
        String rows = "[{\"FID\": 1001, \"FDATASET\": 31}, {\"FID\": 1002, \"FDATASET\": 33}]";
        // The data file holds the Base64 text of the UTF-8 JSON rows, each an account FID with its
        // FDATASET.
        Files.writeString(dir.resolve("acc.dat"), Base64.getEncoder().encodeToString(rows.getBytes(StandardCharsets.UTF_8)));
        importParam.setTmpDir(dir.toString());
        // The index maps a form, then a table, to its list of data files, which are named relative
        // to the temp dir set above.
        importParam.setIndexObject(JSONObject.parseObject("{\"epm_accountmembertree\": {\"t_eb_structofaccount\": [\"acc.dat\"]}}"));
        Map<Long, Long> accounts = new HashMap<>();
        // Account ids in the file map to ids in the target model: 1001 to 5001 and 1002 to 5002.
        accounts.put(1001L, 5001L);
        accounts.put(1002L, 5002L);
        Map<Long, Long> datasets = new HashMap<>();
        // Datasets translate too: 1001's dataset 31 becomes 32 and 1002's 33 becomes 30. The
        // assertions expect only A01 to be reported as changed.
        datasets.put(31L, 32L);
        datasets.put(33L, 30L);
        global.getNeedUpdateNumberMap().put(ACCOUNTS, accounts);
        global.getNeedUpdateNumberMap().put("t_eb_dataset", datasets);
        TableEntity table = new TableEntity();
        // Column names are given in lower case while the keys in the file rows are upper case.
        table.setColumns(new LinkedHashSet<>(Set.of("fid", "fdataset")));
        Map<String, TableEntity> tables = new HashMap<>();
        tables.put(ACCOUNTS, table);

        EpmBizException e = assertThrows(EpmBizException.class,
                () -> DataModelOlapCheck.getInstance().checkAccountDatasetChanged(importParam, global, tables));
        // The number appears inside Chinese quotation marks in the message, and A02 must not
        // appear at all.
        assertTrue(e.getMessage().contains("“A01”"), e.getMessage());
        assertTrue(!e.getMessage().contains("A02"), e.getMessage());
    }
}
