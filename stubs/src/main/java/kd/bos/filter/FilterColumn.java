// Stand-in of the platform's filter column of a list: a field path and its default value
// (an empty default leaves the list unfiltered by that field).
package kd.bos.filter;

public class FilterColumn {

    private final String fieldName;
    private String defaultValue;

    public FilterColumn(String fieldName, String defaultValue) {
        this.fieldName = fieldName;
        this.defaultValue = defaultValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
