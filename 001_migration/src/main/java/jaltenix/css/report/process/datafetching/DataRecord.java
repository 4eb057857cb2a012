package jaltenix.css.report.process.datafetching;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One record of migration data: its field values in column order, and its child records by the
 * step name of the child level.
 */
public class DataRecord {

    private Map<String, Object> mValues = new LinkedHashMap<>();
    private Map<String, List<DataRecord>> mChildren = new HashMap<>();

    /**
     * @param pFieldName the field name
     * @return the value of the field, or null when the record has no such field
     */
    public Object getValue(String pFieldName) {
        return mValues.get(pFieldName);
    }

    /**
     * @param pFieldName the field name
     * @return true when the record has the field, even with a null value
     */
    public boolean hasField(String pFieldName) {
        return mValues.containsKey(pFieldName);
    }

    /**
     * @param pFieldName the field
     * @param pRecord    the record, or null
     * @param pParents   its parent records, top first
     * @return the field's value in the record, else in the nearest parent that has it, else null
     */
    public static Object findValue(String pFieldName, DataRecord pRecord, List<DataRecord> pParents) {
        if (pRecord != null && pRecord.hasField(pFieldName)) {
            return pRecord.getValue(pFieldName);
        }
        for (int i = pParents.size() - 1; i >= 0; i--) {
            if (pParents.get(i).hasField(pFieldName)) {
                return pParents.get(i).getValue(pFieldName);
            }
        }
        return null;
    }

    /**
     * @param pLevelStepName the step name of a child level
     * @return the child records of that level, empty when there are none
     */
    public List<DataRecord> getChildRecords(String pLevelStepName) {
        return mChildren.getOrDefault(pLevelStepName, new ArrayList<>());
    }

    public Map<String, Object> getValues() {
        return mValues;
    }

    public void setValues(Map<String, Object> pValues) {
        mValues = pValues;
    }

    public Map<String, List<DataRecord>> getChildren() {
        return mChildren;
    }

    public void setChildren(Map<String, List<DataRecord>> pChildren) {
        mChildren = pChildren;
    }
}
