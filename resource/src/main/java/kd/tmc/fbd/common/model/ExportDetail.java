package kd.tmc.fbd.common.model;

/**
 * 网银报文字段: one cell of the e-bank file: where it is, the bill, the field and its
 * description, whether it is recorded, its type, its value (and the value before it was cut to
 * length), length, amount precision, and what a count or sum counts.
 */
public class ExportDetail {

    private String msgLocation;
    private long id;
    private String field;
    private String fieldDesc;
    private boolean record;
    private String fieldType;
    private Object fieldValue;
    private Object fieldValueNoSplit;
    private Integer length;
    private int amtprecision;
    private String countElem;

    public String getMsgLocation() {
        return msgLocation;
    }

    public void setMsgLocation(String msgLocation) {
        this.msgLocation = msgLocation;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getFieldDesc() {
        return fieldDesc;
    }

    public void setFieldDesc(String fieldDesc) {
        this.fieldDesc = fieldDesc;
    }

    public boolean isRecord() {
        return record;
    }

    public void setRecord(boolean record) {
        this.record = record;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    public Object getFieldValueNoSplit() {
        return fieldValueNoSplit;
    }

    public void setFieldValueNoSplit(Object fieldValueNoSplit) {
        this.fieldValueNoSplit = fieldValueNoSplit;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public int getAmtprecision() {
        return amtprecision;
    }

    public void setAmtprecision(int amtprecision) {
        this.amtprecision = amtprecision;
    }

    public String getCountElem() {
        return countElem;
    }

    public void setCountElem(String countElem) {
        this.countElem = countElem;
    }
}
