package kd.tmc.fbd.common.model;

import java.util.Map;

import kd.tmc.fbd.common.enums.FileFormatEnum;

/**
 * 网银文件信息: format, charset, and for each section (header, body, footer) the description
 * and the record flag of each message field, in template order.
 */
public class ExportHeader {

    private FileFormatEnum exportType;
    private String charset;
    private Map<String, Map<String, String>> header;
    private Map<String, Map<String, Boolean>> isRecord;

    public FileFormatEnum getExportType() {
        return exportType;
    }

    public void setExportType(FileFormatEnum exportType) {
        this.exportType = exportType;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public Map<String, Map<String, String>> getHeader() {
        return header;
    }

    public void setHeader(Map<String, Map<String, String>> header) {
        this.header = header;
    }

    public Map<String, Map<String, Boolean>> getIsRecord() {
        return isRecord;
    }

    public void setIsRecord(Map<String, Map<String, Boolean>> isRecord) {
        this.isRecord = isRecord;
    }
}
