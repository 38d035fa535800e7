package kd.tmc.fbd.common.enums;

/**
 * 网银导出文件格式: the format of the e-bank export file (template field exportformatter).
 */
public enum FileFormatEnum {
    TXT("txt", "文本文件"),
    XLS("xls", "Excel 97-2003"),
    XLSX("xlsx", "Excel");

    private final String value;
    private final String name;

    FileFormatEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The format of that value; null when the template names none of them. */
    public static FileFormatEnum getFileFormatByValue(String value) {
        for (FileFormatEnum format : values()) {
            if (format.value.equalsIgnoreCase(value)) {
                return format;
            }
        }
        return null;
    }
}
