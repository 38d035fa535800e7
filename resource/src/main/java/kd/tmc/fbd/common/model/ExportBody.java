package kd.tmc.fbd.common.model;

import java.util.Map;

/**
 * 网银文件数据: section (header, body, footer) → bill id (1 for the header, -1 for the footer) →
 * message field → cell; the bills left out, with the reason.
 */
public class ExportBody {

    private int length;
    private Map<Long, String> failureDatas;
    private Map<String, Map<Long, Map<String, ExportDetail>>> details;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public Map<Long, String> getFailureDatas() {
        return failureDatas;
    }

    public void setFailureDatas(Map<Long, String> failureDatas) {
        this.failureDatas = failureDatas;
    }

    public Map<String, Map<Long, Map<String, ExportDetail>>> getDetails() {
        return details;
    }

    public void setDetails(Map<String, Map<Long, Map<String, ExportDetail>>> details) {
        this.details = details;
    }
}
