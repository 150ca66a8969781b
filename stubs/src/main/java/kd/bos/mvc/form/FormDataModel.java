// Stand-in for the host platform's data model of a form: field values by key, entry entities as rows.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.launcher.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

public class FormDataModel implements IDataModel {
    private MainEntityType type;
    private final FormMetadata metadata;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject dataEntity;
    private int initDepth;
    private boolean dataChanged;
    private boolean dataLoaded;

    public FormDataModel(String entityNumber, FormMetadata metadata) {
        this.type = new MainEntityType(entityNumber);
        this.metadata = metadata;
        if (metadata != null) {
            metadata.getFields().forEach(field -> type.registerSimpleProperty(field, Object.class));
            metadata.getBasedata().keySet().forEach(field -> {
                if (metadata.entryOf(field) == null) {
                    type.registerSimpleProperty(field, DynamicObject.class);
                }
            });
            metadata.getControls().forEach((key, controlClass) -> {
                if (controlClass.startsWith("kd.bos.form.field.") && metadata.entryOf(key) == null) {
                    type.registerSimpleProperty(key, Object.class);
                }
            });
            metadata.getEntries().forEach((entryKey, entryFields) -> {
                DynamicObjectType itemType = new kd.bos.entity.EntryType(entryKey);
                type.addProperty(new EntryProp(entryKey, itemType));
                entryFields.forEach(field -> itemType.registerSimpleProperty(field, Object.class));
            });
            // a multi-value base-data field holds a collection of the picked rows, empty while unset
            metadata.getControls().forEach((key, controlClass) -> {
                if ("kd.bos.form.field.MulBasedataEdit".equals(controlClass) && metadata.entryOf(key) == null) {
                    type.registerCollectionProperty(key);
                }
            });
        }
        dataEntity = new DynamicObject(type);
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        if (metadata != null) {
            metadata.getDefaults().forEach((key, value) -> {
                if (value instanceof List && metadata.getEntries().containsKey(key)) {
                    // the rows an entry starts with
                    for (Object row : (List<?>) value) {
                        int index = createNewEntryRow(key);
                        ((Map<?, ?>) row).forEach((field, cell) -> getEntryEntity(key).get(index).set((String) field, cell));
                    }
                } else if (metadata.entryOf(key) == null) {
                    dataEntity.set(key, value);
                }
            });
        }
        currentRows.clear();
        setDataChanged(false);
        dataLoaded = true;
    }

    /** Loads the stored object with this id as the form's data; a base-data field holding an id gets its object. */
    public void loadData(Object pkId) {
        DynamicObject stored = EntityStore.findById(pkId);
        createNewData();
        if (stored != null) {
            stored.getValues().forEach(dataEntity::set);
            if (metadata != null) {
                metadata.getBasedata().keySet().forEach(field -> {
                    String entryKey = metadata.entryOf(field);
                    for (DynamicObject target : entryKey == null ? List.of(dataEntity) : getEntryEntity(entryKey)) {
                        if (target.get(field) instanceof Number) {
                            target.set(field, EntityStore.findById(target.get(field)));
                        }
                    }
                });
                metadata.getEntries().keySet().forEach(this::renumber);
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The entity type that a plug-in gave in getEntityType: the data created from now on is of it. */
    public void setDataEntityType(MainEntityType type) {
        this.type = type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        DynamicProperty property = type.getProperty(key);
        if (property != null) {
            return property;
        }
        String entryKey = entryOf(key, -1);
        return entryKey == null ? null : type.getItemType(entryKey).getProperty(key);
    }

    /** The entry holding a field: as the metadata says, else the one entry whose rows hold it. */
    private String entryOf(String key, int row) {
        if (type.getProperty(key) != null) {
            return null;
        }
        String entryKey = metadata == null ? null : metadata.entryOf(key);
        if (entryKey != null) {
            return entryKey;
        }
        List<String> candidates = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicObjectType itemType = type.getItemType(property.getName());
            if (itemType != null && (itemType.getProperty(key) != null || row >= 0)) {
                candidates.add(property.getName());
            }
        }
        return candidates.size() == 1 ? candidates.get(0) : null;
    }

    @Override
    public Object getValue(String key) {
        String entryKey = entryOf(key, -1);
        if (entryKey == null) {
            return dataEntity.get(key);
        }
        int row = getEntryCurrentRowIndex(entryKey);
        return row < 0 ? null : getValue(key, row);
    }

    @Override
    public Object getValue(String key, int row) {
        if (row < 0) {
            return getValue(key);
        }
        String entryKey = entryOf(key, row);
        if (entryKey == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entryKey = entryOf(key, -1);
        if (entryKey == null) {
            change(key, dataEntity, 0, value);
        } else {
            setValue(key, value, Math.max(getEntryCurrentRowIndex(entryKey), 0));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entryKey = row < 0 ? null : entryOf(key, row);
        if (entryKey == null) {
            change(key, dataEntity, 0, value);
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= rows.size()) {
            throw new IndexOutOfBoundsException(entryKey + " has no row " + row);
        }
        change(key, rows.get(row), row, value);
    }

    /** Sets a value, a base-data id turned into its stored object, and tells the listeners when it changed. */
    private void change(String key, DynamicObject target, int row, Object value) {
        if (metadata != null && value instanceof Number
                && "kd.bos.form.field.ComboEdit".equals(metadata.getControls().get(key))) {
            value = String.valueOf(value);
        }
        if (metadata != null && value instanceof Number
                && "kd.bos.form.field.IntegerEdit".equals(metadata.getControls().get(key))) {
            value = ((Number) value).intValue();
        }
        if (metadata != null && value instanceof String && metadata.getLocales().contains(key)) {
            value = new OrmLocaleValue((String) value);
        }
        String baseEntity = metadata == null ? null : metadata.getBasedata().get(key);
        if (baseEntity == null && target.getDataEntityType().getProperty(key) instanceof kd.bos.entity.property.BasedataProp) {
            // a base-data field that a plug-in added in getEntityType
            baseEntity = ((kd.bos.entity.property.BasedataProp) target.getDataEntityType().getProperty(key)).getBaseEntityId();
        }
        if (baseEntity != null && (value instanceof Number || value instanceof String)) {
            value = isEmptyId(value) ? null : EntityStore.findById(value);
        } else if (baseEntity != null && (value instanceof Object[] || value instanceof List)) {
            value = mulBasedata(value instanceof List ? ((List<?>) value).toArray() : (Object[]) value);
        }
        Object old = target.get(key);
        target.set(key, value);
        if (same(old, value)) {
            return;
        }
        dataChanged = true;
        if (initDepth == 0) {
            IDataEntityProperty property = target == dataEntity ? type.getProperty(key)
                    : target.getDataEntityType().getProperty(key);
            PropertyChangedArgs args = new PropertyChangedArgs(property,
                    new ChangeData[]{new ChangeData(row, target, old, value)});
            new ArrayList<>(listeners).forEach(listener -> listener.propertyChanged(args));
        }
    }

    /** A multi-select base-data value: a row a picked object, the object as fbasedataid and its id as fbasedataid_id. */
    private static DynamicObjectCollection mulBasedata(Object[] ids) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object id : ids) {
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", EntityStore.findById(id));
            row.set("fbasedataid_id", id);
        }
        return rows;
    }

    private static boolean isEmptyId(Object value) {
        return value instanceof String ? ((String) value).isEmpty() || "0".equals(value)
                : ((Number) value).longValue() == 0L;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        setValue(key, findByNumber(key, number));
    }

    @Override
    public void setItemValueByNumber(String key, String number, int row) {
        setValue(key, findByNumber(key, number), row);
    }

    private DynamicObject findByNumber(String key, String number) {
        String baseEntity = metadata == null ? null : metadata.getBasedata().get(key);
        if (baseEntity == null || number == null) {
            return null;
        }
        List<DynamicObject> found = EntityStore.select(baseEntity, new QFilter[]{new QFilter("number", "=", number)});
        return found.isEmpty() ? null : EntityStore.copy(found.get(0));
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id == null ? null : EntityStore.findById(id));
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id == null ? null : EntityStore.findById(id), row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row != null && row < getEntryRowCount(entryKey)) {
            return row;
        }
        return getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    private EntryProp entryProp(String entryKey) {
        getEntryEntity(entryKey);
        DynamicProperty property = type.getProperty(entryKey);
        return property instanceof EntryProp ? (EntryProp) property : new EntryProp(entryKey, type.getItemType(entryKey));
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        if (metadata != null) {
            // a new row takes the defaults of its entry's fields, e.g. a check box starts unticked
            metadata.getDefaults().forEach((key, value) -> {
                if (entryKey.equals(metadata.entryOf(key))) {
                    row.set(key, value);
                }
            });
        }
        return createNewEntryRow(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(row);
        int index = rows.size() - 1;
        added(entryKey, index, 1);
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.add(new DynamicObject(rows.getDynamicObjectType()));
            indexes[i] = rows.size() - 1;
        }
        if (count > 0) {
            // rows filled in a batch raise no add-row event
            renumber(entryKey);
            dataChanged = true;
            currentRows.put(entryKey, indexes[count - 1]);
        }
        return indexes;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = Math.min(Math.max(row, 0), rows.size());
        rows.add(index, new DynamicObject(rows.getDynamicObjectType()));
        added(entryKey, index, 1);
        return index;
    }

    @Override
    public int[] batchInsertEntryRow(EntryProp entryProp, int row, DynamicObjectCollection inserted) {
        DynamicObjectCollection rows = getEntryEntity(entryProp.getName());
        int index = Math.min(Math.max(row, 0), rows.size());
        rows.addAll(index, inserted);
        int[] indexes = new int[inserted.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = index + i;
        }
        if (indexes.length > 0) {
            added(entryProp.getName(), index, indexes.length);
        }
        return indexes;
    }

    /** The rows of an entry carry their 1-based position as seq, as the host keeps it. */
    private void renumber(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    private void added(String entryKey, int first, int count) {
        renumber(entryKey);
        dataChanged = true;
        currentRows.put(entryKey, first + count - 1);
        if (initDepth > 0) {
            return;
        }
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            added[i] = new RowDataEntity(first + i, getEntryRowEntity(entryKey, first + i));
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), added);
        new ArrayList<>(listeners).forEach(listener -> listener.afterAddRow(args));
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        if (initDepth == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp(entryKey), rows.clone());
            for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
                listener.beforeDeleteRow(before);
                if (before.isCancel()) {
                    return;
                }
            }
        }
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
        renumber(entryKey);
        dataChanged = true;
        if (initDepth == 0) {
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp(entryKey), rows.clone());
            new ArrayList<>(listeners).forEach(listener -> listener.afterDeleteRow(after));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void moveEntryRowUp(String entryKey, int[] rows) {
        move(entryKey, rows, -1);
    }

    @Override
    public void moveEntryRowDown(String entryKey, int[] rows) {
        move(entryKey, rows, 1);
    }

    private void move(String entryKey, int[] rows, int step) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] moved = new int[rows.length];
        int count = 0;
        // rows move up from the top one, down from the bottom one; one that would leave the entry or pass a
        // selected row that stays put stays too, and only the rows that moved are reported, at their new places
        int[] sorted = java.util.stream.IntStream.of(rows).sorted().toArray();
        int edge = step < 0 ? 0 : entry.size() - 1;
        for (int i = 0; i < rows.length; i++) {
            int from = sorted[step < 0 ? i : rows.length - 1 - i];
            int to = from + step;
            if ((to - edge) * step <= 0) {
                entry.add(to, entry.remove(from));
                moved[count++] = to;
            } else {
                edge = from - step;
            }
        }
        renumber(entryKey);
        AfterMoveEntryEventArgs args = new AfterMoveEntryEventArgs(entryProp(entryKey), java.util.Arrays.copyOf(moved, count));
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            if (step < 0) {
                listener.afterMoveEntryUp(args);
            } else {
                listener.afterMoveEntryDown(args);
            }
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        if (!changed && dataEntity != null) {
            dataEntity.getDataEntityState().clearChanges();
        }
    }

    /** The host writes the model to its cache between requests; here the model lives in process. */
    @Override
    public void updateCache() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    /** The stored objects with these ids, by id. */
    @Override
    public Map<Object, DynamicObject> loadReferenceDataBatch(Object entityType, Object[] ids) {
        Map<Object, DynamicObject> found = new java.util.LinkedHashMap<>();
        for (Object id : ids) {
            DynamicObject object = EntityStore.findById(id);
            if (object != null) {
                found.put(id, object);
            }
        }
        return found;
    }

    /**
     * As in the batch form, the entity type is ignored in this stub and the object is found by id
     * alone, while the host loads it as an object of the given type.
     */
    @Override
    public DynamicObject loadReferenceData(Object entityType, Object id) {
        return EntityStore.findById(id);
    }
}
