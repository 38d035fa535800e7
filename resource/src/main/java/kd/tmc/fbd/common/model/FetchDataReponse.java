package kd.tmc.fbd.common.model;

/**
 * 网银导出结果 (the name is spelt so): the file's header information and its data.
 */
public class FetchDataReponse {

    private ExportHeader header;
    private ExportBody body;

    public ExportHeader getHeader() {
        return header;
    }

    public void setHeader(ExportHeader header) {
        this.header = header;
    }

    public ExportBody getBody() {
        return body;
    }

    public void setBody(ExportBody body) {
        this.body = body;
    }
}
