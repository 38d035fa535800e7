package kd.tmc.fbd.common.model;

import java.util.Set;

/**
 * 网银导出请求: the export template, the chosen bills and the entity they are bills of (billNo
 * holds the entity number, not a bill number).
 */
public class FetchDataRequest {

    private Long templateId;
    private Set<Long> idSet;
    private String billNo;

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Set<Long> getIdSet() {
        return idSet;
    }

    public void setIdSet(Set<Long> idSet) {
        this.idSet = idSet;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
