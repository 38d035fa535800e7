/*
 * Holds the refusal messages shown when a payment bill cannot be generated from a document, each
 * as a default Chinese text plus a resource key equal to the constant's name. Calls go through the
 * nested bridge, which looks the key up under one fixed subsystem id to return the localized text.
 */
package kd.tmc.fbd.common.resource;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum FbdCommonResourceEnum {

    Surety2PayBillWriteBackService_0(new LangBridge(
            "单据非已审核，不允许生成付款单。",
            "Surety2PayBillWriteBackService_0")),
    Surety2PayBillWriteBackService_1(new LangBridge(
            "业务状态入非已存入，不允许生成付款单。",
            "Surety2PayBillWriteBackService_1")),
    Surety2PayBillWriteBackService_3(new LangBridge(
            "活期账户冻结为是不允许生成付款单。",
            "Surety2PayBillWriteBackService_3")),
    Surety2PayBillWriteBackService_4(new LangBridge(
            "EAS升级过来的数据不能生成付款单。",
            "Surety2PayBillWriteBackService_4")),
    SuretyAppend2PayBillWriteBackService_0(new LangBridge(
            "单据非已审核，不允许生成付款单。",
            "SuretyAppend2PayBillWriteBackService_0")),

    SuretyAppend2PayBillWriteBackService_2(new LangBridge(
            "活期账户冻结为是不允许生成付款单。",
            "SuretyAppend2PayBillWriteBackService_2")),
    SuretyRelease2PayBillWriteBackService_0(new LangBridge(
            "单据非已审核，不允许生成付款单。",
            "SuretyRelease2PayBillWriteBackService_0")),

    SuretyRelease2PayBillWriteBackService_2(new LangBridge(
            "非抵扣存出不允许生成付款单。",
            "SuretyRelease2PayBillWriteBackService_2")),

    SuretyRelease2PayBillWriteBackService_3(new LangBridge(
            "活期账户冻结为否且保证金账户为空不允许生成付款单。",
            "SuretyRelease2PayBillWriteBackService_3"));

	/**
	 * Assigned once by the constructor, so each constant keeps the bridge built in its
	 * declaration.
	 */
	private LangBridge bridge;

    FbdCommonResourceEnum(LangBridge bridge) {
        this.bridge = bridge;
    }
    
    public String loadKDString() {
    	return bridge.loadKDString();
    }

    /**
     * Formats the localized text with String.format; none of these texts contain placeholders, so
     * loadKDString("x") returns the text unchanged and any extra arguments are ignored.
     */
    public String loadKDString(Object... arg) {
    	return String.format(bridge.loadKDString(), arg);
    }

    private static class LangBridge extends MultiLangEnumBridge {
        /**
         * Passed as the third super argument, so every key here resolves within this subsystem's
         * resources.
         */
        private static final String SYSTEMTYPE = "tmc-fbd-common";

        public LangBridge(String description, String resourceID) {
            //参数一，形式描述；参数二，国际化资源标识key；参数三，子系统标识
            super(description, resourceID, SYSTEMTYPE);
        }
    }
}
