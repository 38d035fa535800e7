// Stand-in of the platform's data set row: values by column name (any case).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column.toLowerCase());
    }

    public String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    public Long getLong(String column) {
        Object value = get(column);
        return value == null ? null : ((Number) value).longValue();
    }

    public Integer getInteger(String column) {
        Object value = get(column);
        return value == null ? null : ((Number) value).intValue();
    }

    public BigDecimal getBigDecimal(String column) {
        Object value = get(column);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String column) {
        return (Date) get(column);
    }

    public Boolean getBoolean(String column) {
        Object value = get(column);
        return value == null ? null : value instanceof Boolean ? (Boolean) value : "1".equals(value.toString());
    }
}
