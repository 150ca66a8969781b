// Stand-in for what the host's pickers and dialogs that the program doesn't hold hand back when the user closes them
// with rows chosen: a list's selected rows, the member pickers of the maker's platform (epm_memberf7, eb_memberf8,
// epm_rangef7), another dialog's entry rows.
package kd.bos.launcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.memberF7.F7PatternEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.RowColDimMember;

final class PickedRows {
    private PickedRows() {
    }

    /**
     * The rows chosen in the form shown with {@code shown}, as its caller receives them. Each row is given by its id
     * (or memberid, or a member's number) and may carry more fields; number and name come from the stored record or
     * member. A member picker hands back what its parameter asks for: list rows (ListSelectedRow, or a picker inside
     * a container), a DynamicObjectCollection, else the members (kd.epm.eb.common.model.Member); the range picker
     * hands back a RowColDimMember in the float pattern (floating when a row says "float": true), else a
     * DynamicObjectCollection. A list, or a form whose
     * plug-ins the program holds, hands back list rows; another dialog its rows as a DynamicObjectCollection.
     */
    static Object handBack(FormShowParameter shown, List<Map<String, Object>> rows) {
        Object f7Param = shown.getCustomParam("f7Param");
        Object rangeParam = shown.getCustomParam("rangeF7Param");
        if (f7Param instanceof MemberF7Parameter || rangeParam instanceof RangeF7Param) {
            rows.forEach(row -> member(shown, f7Param instanceof MemberF7Parameter ? ((MemberF7Parameter) f7Param).getViewId() : null, row));
        } else {
            rows.forEach(PickedRows::record);
        }
        if (f7Param instanceof MemberF7Parameter) {
            MemberF7Parameter param = (MemberF7Parameter) f7Param;
            // a member that the picker greys out (its disabled numbers) can't be picked
            if (param.getDisableNumbers() != null) {
                rows.removeIf(row -> param.getDisableNumbers().contains(String.valueOf(row.get("number"))));
            }
            String type = param.getReturnDataType();
            if (param.getInContainerF7Param() != null || ListSelectedRow.class.getName().equals(type)) {
                return listRows(rows);
            }
            return DynamicObjectCollection.class.getName().equals(type) ? objects(rows) : members(rows);
        }
        if (rangeParam instanceof RangeF7Param) {
            return ((RangeF7Param) rangeParam).getPattern() == F7PatternEnum.FLOAT ? rowColMember(rows) : objects(rows);
        }
        return shown instanceof ListShowParameter || FormMetadata.find(shown.getFormId()) != null ? listRows(rows) : objects(rows);
    }

    /**
     * A picked member's id, number, name, view and range, from the model's members by id or number; a row of another
     * type (a property or variable, "type" other than "1") is taken as given.
     */
    private static void member(FormShowParameter shown, Long f7ViewId, Map<String, Object> row) {
        if (row.containsKey("type") && !RangeF7PropertyCataEnum.Member.getIndex().equals(String.valueOf(row.get("type")))) {
            row.putIfAbsent("scope", RangeEnum.ONLY.getIndex());
            return;
        }
        Object key = row.containsKey("memberid") ? row.get("memberid") : row.containsKey("id") ? row.get("id") : row.get("number");
        Object view = row.containsKey("viewid") ? row.get("viewid") : f7ViewId != null ? f7ViewId : shown.getCustomParam("view");
        Long viewId = view == null || EntityStore.toLong(view) == 0L ? null : EntityStore.toLong(view);
        String dimension = (String) shown.getCustomParam("dimension");
        Long modelId = EntityStore.toLong(shown.getCustomParam("model"));
        Member cached = key instanceof Number
                ? ModelCacheContext.getOrCreate(modelId).getMember(dimension, viewId, ((Number) key).longValue())
                : ModelCacheContext.getOrCreate(modelId).getMember(dimension, viewId, String.valueOf(key));
        if (cached == null) {
            throw new IllegalArgumentException("dimension " + dimension + " of model " + modelId + " has no member " + key);
        }
        row.put("id", cached.getId());
        row.put("memberid", cached.getId());
        row.putIfAbsent("number", cached.getNumber());
        row.putIfAbsent("name", cached.getName());
        row.putIfAbsent("longnumber", cached.getLongNumber());
        row.putIfAbsent("viewid", viewId == null ? cached.getViewId() : viewId);
        row.putIfAbsent("pid", cached.getParentId());
        row.putIfAbsent("isleaf", cached.isLeaf());
        row.putIfAbsent("scope", RangeEnum.ONLY.getIndex());
        row.putIfAbsent("type", RangeF7PropertyCataEnum.Member.getIndex());
        row.putIfAbsent("exclude", false);
    }

    /** A picked record's number and name, from the store by its id. */
    private static void record(Map<String, Object> row) {
        DynamicObject stored = row.get("id") == null ? null : EntityStore.findById(row.get("id"));
        if (stored != null) {
            for (String field : new String[]{"number", "name"}) {
                if (!row.containsKey(field) && stored.getValues().containsKey(field)) {
                    row.put(field, stored.get(field) == null ? null : String.valueOf(stored.get(field)));
                }
            }
        }
    }

    private static ListSelectedRowCollection listRows(List<Map<String, Object>> rows) {
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        for (Map<String, Object> data : rows) {
            ListSelectedRow row = new ListSelectedRow(data.containsKey("memberid") ? data.get("memberid") : data.get("id"),
                    text(data.get("number")), text(data.get("name")));
            row.setDataMap(new LinkedHashMap<>(data));
            chosen.add(row);
        }
        return chosen;
    }

    private static DynamicObjectCollection objects(List<Map<String, Object>> rows) {
        DynamicObjectCollection chosen = new DynamicObjectCollection();
        rows.forEach(data -> data.forEach(chosen.addNew()::set));
        return chosen;
    }

    private static ArrayList<kd.epm.eb.common.model.Member> members(List<Map<String, Object>> rows) {
        ArrayList<kd.epm.eb.common.model.Member> chosen = new ArrayList<>(rows.size());
        for (Map<String, Object> data : rows) {
            kd.epm.eb.common.model.Member member = new kd.epm.eb.common.model.Member(EntityStore.toLong(data.get("id")),
                    text(data.get("name")), text(data.get("number")));
            member.setViewId(data.get("viewid") == null ? null : EntityStore.toLong(data.get("viewid")));
            member.setRange((int) EntityStore.toLong(data.get("scope")));
            member.setExclude(Boolean.TRUE.equals(data.get("exclude")));
            chosen.add(member);
        }
        return chosen;
    }

    private static RowColDimMember rowColMember(List<Map<String, Object>> rows) {
        RowColDimMember chosen = new RowColDimMember();
        chosen.setFloat(rows.stream().anyMatch(data -> Boolean.TRUE.equals(data.get("float"))));
        for (Map<String, Object> data : rows) {
            chosen.getMembers().add(new DefaultDimMember(EntityStore.toLong(data.get("id")), text(data.get("name")),
                    text(data.get("number")), (int) EntityStore.toLong(data.get("scope")), Boolean.TRUE.equals(data.get("isleaf")),
                    Boolean.TRUE.equals(data.get("exclude")), text(data.get("type"))));
        }
        return chosen;
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /** JSON as a host hands it on: an array as an ArrayList, an object as a LinkedHashMap, a whole number as a Long. */
    static Object plain(Object json, boolean wholeAsLong) {
        if (json instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) json).forEach((key, value) -> map.put(key, plain(value, wholeAsLong)));
            return map;
        }
        if (json instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) json).forEach(value -> list.add(plain(value, wholeAsLong)));
            return list;
        }
        if (json instanceof Integer && wholeAsLong) {
            return ((Integer) json).longValue();
        }
        if (json instanceof Long && !wholeAsLong && (Long) json == ((Long) json).intValue()) {
            return ((Long) json).intValue();
        }
        return json;
    }
}
