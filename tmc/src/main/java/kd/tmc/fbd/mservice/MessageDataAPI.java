package kd.tmc.fbd.mservice;

/**
 * 网银报文数据服务: the service the e-bank application calls to build a bank file.
 */
public interface MessageDataAPI {

    /**
     * @param req the request as JSON (template id, bill ids, source entity)
     * @return the export file's header and data as JSON
     */
    String exportData(String req);
}
