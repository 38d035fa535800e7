/*
 * Builds a bank-export message for a set of selected bills from a configured export template and
 * returns it as JSON. exportData parses the request, loads the template and the bills, and drops
 * bills that fail the template's apply condition, recording why. It then builds header, body and
 * footer field details and fills in serial numbers, counts and summed amounts. The
 * filterProperties map and the failureDatas map are created once in exportData and shared by every
 * later step. Loading must come before filtering and message building, because formula evaluation
 * reuses the field properties that the load step received.
 */
package kd.tmc.fbd.mservice.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.property.DecimalProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbd.common.enums.FileFormatEnum;
import kd.tmc.fbd.common.enums.GetValueTypeEnum;
import kd.tmc.fbd.common.enums.ValueTypeEnum;
import kd.tmc.fbd.common.model.ExportBody;
import kd.tmc.fbd.common.model.ExportDetail;
import kd.tmc.fbd.common.model.ExportHeader;
import kd.tmc.fbd.common.model.FetchDataReponse;
import kd.tmc.fbd.common.model.FetchDataRequest;
import kd.tmc.fbd.mservice.MessageDataAPI;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * <p>
 * 功能描述: 对外服务，获取符合条件的数据
 *
 */
public class EBankMessageDataAPIImpl implements MessageDataAPI {

    /**
     * Shared logger for formula evaluation errors, missing linked currencies and multi-currency
     * totals.
     */
    private static Log logger = LogFactory.getLog(EBankMessageDataAPIImpl.class);

    /**
     * Entry point; the order matters: bills are filtered before message data is built, and the
     * header section is built after the details so the response carries both template metadata and
     * computed values.
     */
    @Override
    public String exportData(String req) {
        FetchDataReponse response = new FetchDataReponse();
        /**
         * 不符合条件的数据 (key：单据id，value：不满足条件的数据)
         */
        Map<Long, String> failureDatas = new HashMap<>(16);
        // 解析网银接口请求参数
        FetchDataRequest request = SerializationUtils.fromJsonString(req, FetchDataRequest.class);
        // 根据模版ID获取自定义模版
        DynamicObject template = TmcDataServiceHelper.loadSingle(request.getTemplateId(), "fbd_export_template");
        // Starts empty, is handed to the bill-loading helper, and is then passed to every formula
        // evaluation as the field-property map for the source bills.
        Map<String, DynamicProperty> filterProperties = new HashMap<>(16);
        // 获取选中的单据(根据单据的界面模型构建单据)
        DynamicObjectCollection sourceBills = ExpressionFromHelper.getFilterProperties(filterProperties,
                new QFilter[]{new QFilter("id", "in", request.getIdSet().toArray(new Long[0]))},
                request.getBillNo());
        // 筛选出符合使用条件的数据
        List<DynamicObject> eligibleSourceBillLst = filterEligibleOfApplyCondition(sourceBills, template, failureDatas, filterProperties, request.getBillNo());
        // 获取需要发送的所有务数据，包括：网银报文头、网银报文体、网银报文尾
        Map<String, Map<Long, Map<String, ExportDetail>>> details = getMessageData(eligibleSourceBillLst, template, filterProperties, request.getBillNo());
        // 组装网银报文头信息
        assemblyHeaderInfo(response, template);
        // 组装网银报文体信息
        assemblyBodyInfo(response, failureDatas, details);
        // 双重序列化
        String jsonStr = JSON.toJSONString(response, SerializerFeature.IgnoreNonFieldGetter, SerializerFeature.WriteClassName, SerializerFeature.NotWriteRootClassName, SerializerFeature.WriteMapNullValue);
        FetchDataReponse responseData = JSON.parseObject(jsonStr, FetchDataReponse.class);
        // The string returned to the caller is produced by the platform serializer from response.
        return SerializationUtils.toJsonString(response);
    }

    /**
     * 获取所有的报文数据[网银导出数据]
     *
     * @param eligibleSourceBillLst 单据列表 (符合条件的数据)
     * @param template              模版
     * @param entityName            单据标识
     * @return 报文数据 key：位置(header/body/footer)，value:源单字段映射集合
     */
    private Map<String, Map<Long, Map<String, ExportDetail>>> getMessageData(List<DynamicObject> eligibleSourceBillLst, DynamicObject template, Map<String, DynamicProperty> filterProperties, String entityName) {
        // 按加载因子 0.75 计算初始容量
        int length = getMapContainerSize(eligibleSourceBillLst, 0.75);
        // Keys will be "header", "body" and "footer"; sizing example: 3 eligible bills give ceil(3
        // / 0.75) = 4.
        Map<String, Map<Long, Map<String, ExportDetail>>> messageDetails = new HashMap<>(length);
        // 单据明细的数据(key：单据字段，value:单据字段内容)
        Map<String, ExportDetail> headerDetailDatas = null;
        Map<String, ExportDetail> bodyDetailDatas = null;
        Map<String, ExportDetail> footerDetailDatas = null;
        // With no eligible bill the map stays empty, so the response has no header, body or footer
        // sections and assemblyBodyInfo reports a length of 0.
        if (0 == eligibleSourceBillLst.size()) {
            return messageDetails;
        }
        // 网银报文头数据
        Map<Long, Map<String, ExportDetail>> headerMessageMap = new HashMap<>(16);
        // Header values come only from the first eligible bill and are stored under key 1L, the
        // key statisticsData looks up for "header".
        headerDetailDatas = assemblyMessageSettingData(eligibleSourceBillLst.get(0), template, filterProperties, entityName, "header");
        headerMessageMap.put(1L, headerDetailDatas);
        messageDetails.put("header", headerMessageMap);
        this.statisticsData(headerMessageMap, eligibleSourceBillLst, "header");

        // 网银报文体数据
        Map<Long, Map<String, ExportDetail>> bodysMessageMap = new HashMap<>(16);
        // One field map per bill, keyed by bill id; because this is a HashMap, the later serial
        // numbering follows the map's iteration order of ids, not the order of the bill list.
        for (DynamicObject sourceBill : eligibleSourceBillLst) {
            bodyDetailDatas = assemblyMessageSettingData(sourceBill, template, filterProperties, entityName, "body");
            bodysMessageMap.put(sourceBill.getLong("id"), bodyDetailDatas);
        }
        messageDetails.put("body", bodysMessageMap);
        this.statisticsData(bodysMessageMap, eligibleSourceBillLst, "body");

        // 网银报文尾数据
        Map<Long, Map<String, ExportDetail>> footerMessageMap = new HashMap<>(16);
        footerDetailDatas = assemblyMessageSettingData(eligibleSourceBillLst.get(0), template, filterProperties, entityName, "footer");
        // The footer is also built from the first bill and stored under key -1L, matching the
        // "footer" key used in statisticsData.
        footerMessageMap.put(-1L, footerDetailDatas);
        messageDetails.put("footer", footerMessageMap);
        this.statisticsData(footerMessageMap, eligibleSourceBillLst, "footer");
        return messageDetails;
    }

    /**
     * 根据不同的网银位置组装，对应位置的网银报文数据
     *
     * @param sourceBill 网银导出的报文数据来源与源单(注意：网银报文头、报文尾只会关联第一笔数据)
     * @param template   自定义模版
     * @param type       网银位置(header/body/footer)
     * @return 网银导出的报文字段数据 key：报文字段，value：网银报文字段数据
     */
    private Map<String, ExportDetail> assemblyMessageSettingData(DynamicObject sourceBill, DynamicObject template,
                                                                 Map<String, DynamicProperty> filterProperties, String entityName, String type) {
        // Keyed by message field name, so if a template has two rows with the same field name, the
        // later row replaces the earlier one.
        Map<String, ExportDetail> messageData = new HashMap<>(16);
        // 记录排列索引
        int index = 1;
        // Body rows use unprefixed property names while header and footer rows carry a "header_"
        // or "footer_" prefix, which getControlSign reproduces; an unknown type yields an empty
        // map.
        switch (type) {
            case "body":
                DynamicObjectCollection bodyMessageSettings = template.getDynamicObjectCollection("messagefieldentry");
                for (DynamicObject messageSetting : bodyMessageSettings) {
                    messageData.put(messageSetting.getString("messagefield"),
                            assemblyMessageData(sourceBill, messageSetting, filterProperties, entityName, type, index++));
                }
                break;
            case "header":
                DynamicObjectCollection headerMessageSettings = template.getDynamicObjectCollection("header_messagefieldentry");
                for (DynamicObject messageSetting : headerMessageSettings) {
                    messageData.put(messageSetting.getString("header_messagefield"),
                            assemblyMessageData(sourceBill, messageSetting, filterProperties, entityName, type, index++));
                }
                break;
            case "footer":
                DynamicObjectCollection footerMessageSettings = template.getDynamicObjectCollection("footer_messagefieldentry");
                for (DynamicObject messageSetting : footerMessageSettings) {
                    messageData.put(messageSetting.getString("footer_messagefield"),
                            assemblyMessageData(sourceBill, messageSetting, filterProperties, entityName, type, index++));
                }
                break;
            default:
                break;
        }
        return messageData;
    }

    /**
     * 构造每一条数据的字段内容
     */
    private ExportDetail assemblyMessageData(DynamicObject sourceBill, DynamicObject messageSetting,
                                             Map<String, DynamicProperty> filterProperties, String entityName, String type, int index) {
        // Builds one field's detail in three steps: fetch a raw value by the row's get-value type,
        // copy the row's descriptive settings, then let dealValue convert and format the value.
        ExportDetail message = new ExportDetail();
        message.setMsgLocation(type);
        message.setId(sourceBill.getLong("id"));
        // 取值方式
        String getValueType = messageSetting.getString(getControlSign(type, "getvaluetype"));
        Object value = null;
        // 取值标签
        String datafilter = messageSetting.getString(getControlSign(type, "getvalue_tag"));
        // For a source-bill field, the formula is evaluated first; only if that yields null is the
        // expression parsed again, and when it contains no '(' it is treated as a plain field key
        // read from a freshly loaded copy of the bill.
        if (GetValueTypeEnum.SOURCE_BILL_FIELD.getValue().equalsIgnoreCase(getValueType)) {
            // 公式求值,(PS:引用与源单的字段)
            value = getResultOfExecExpression(datafilter, sourceBill, filterProperties, entityName);
            value = Optional.ofNullable(value)
                    .map(o -> o)
                    .orElseGet(() -> {
                        CRCondition crc = SerializationUtils.fromJsonString(datafilter, CRCondition.class);
                        String prop = crc.getExpression().trim();
                        Object v = null;
                        if (prop.indexOf('(') == -1) {
                            // 表达式不含函数时，按字段名从源单查询
                            v = queryValueByProp(prop, entityName, sourceBill.getLong("id"));
                        }
                        return v;
                    });
        } else if (GetValueTypeEnum.FIXED_VALUE.getValue().equalsIgnoreCase(getValueType)) {
            value = messageSetting.get(getControlSign(type, "getvaluedesc"));
        }
        message.setField(messageSetting.getString(getControlSign(type, "messagefield")));
        message.setFieldDesc(messageSetting.getString(getControlSign(type, "fieldinstructions")));
        // The record flag and the field description are also collected per section by
        // assemblyHeaderInfo.
        message.setRecord(messageSetting.getBoolean(getControlSign(type, "willrecord")));
        // 对值进行处理(指定字段类型，定长字段校验)
        dealValue(messageSetting, message, value, datafilter, sourceBill, entityName, type);
        return message;
    }

    /**
     * 处理字段的值(指定字段类型的值、定长字段)
     */
    private void dealValue(DynamicObject messageSetting, ExportDetail message, Object value, String expression, DynamicObject sourcebill, String entityName, String type) {
        // The field type decides the conversion; the configured length is used only to truncate
        // text, but it is stored on the detail for every type.
        String valueType = messageSetting.getString(getControlSign(type, "fieldtype"));
        Integer length = messageSetting.getInt(getControlSign(type, "length"));
        if (ValueTypeEnum.TP_TEXT.getValue().equalsIgnoreCase(valueType)) {
            // For text, a referenced object is replaced by its localized "name" and a number by
            // its currency-scaled amount; both also become the unsplit value, and null becomes "".
            value = Optional.ofNullable(value)
                    .map(o -> {
                        // 网银导出文本类型，值类型可能为多语言、数字
                        if (o instanceof DynamicObject) {
                            o = ((DynamicObject) o).getLocaleString("name").getLocaleValue();
                            message.setFieldValueNoSplit(o);
                        }
                        if (o instanceof Number) {
                            o = dealAmount(expression, sourcebill, entityName, o, message);
                            message.setFieldValueNoSplit(o);
                        }
                        return o;
                    })
                    .orElseGet(() -> "");
            // A length of 0 means no limit; example: "ABCDEFG" with length 4 becomes "ABCD", while
            // with length 10 it stays "ABCDEFG" because the length is capped at 7.
            if (null != length && 0 != length) {
                int trueLength = Objects.toString(value).length();
                length = trueLength > length ? length : trueLength;
                value = Objects.toString(value).substring(0, length);
            }
            value = Objects.toString(value);
        } else if (ValueTypeEnum.TP_MONEY.getValue().equalsIgnoreCase(valueType)) {
            // For money, a number is rounded to its currency precision; a non-number value is
            // replaced by an error message naming the expression's field, so the problem shows up
            // in the export.
            value = Optional.ofNullable(value)
                    .map(o -> {
                        return o instanceof Number ? dealAmount(expression, sourcebill, entityName, o, message) :
                                String.format(ResManager.loadKDString("错误信息：此属性“%1$s” 不是“%2$s”属性，请检查网银模版配置。", "EBankMessageDataAPIImpl_3", "tmc-fbp-business"), getPropByExpress(expression), ValueTypeEnum.TP_MONEY.getName());
                    })
                    .orElseGet(() -> "");
        } else if (ValueTypeEnum.TP_DATE.getValue().equalsIgnoreCase(valueType)) {
            // For dates, a Date value is kept as is and any other value is replaced by the same
            // kind of error message.
            value = Optional.ofNullable(value)
                    .map(o -> {
                        return o instanceof Date ? o :
                                String.format(ResManager.loadKDString("错误信息：此属性“%1$s” 不是“%2$s”属性，请检查网银模版配置。", "EBankMessageDataAPIImpl_3", "tmc-fbp-business"), getPropByExpress(expression), ValueTypeEnum.TP_DATE.getName());
                    })
                    .orElseGet(() -> "");
        } else if (ValueTypeEnum.TP_COUNT.getValue().equalsIgnoreCase(valueType)) {
            // For counts, the value is only a placeholder at this point; statisticsData later
            // replaces it using the count element set here.
            String getValueType = messageSetting.getString(getControlSign(type, "getvaluetype"));
            if (GetValueTypeEnum.FIXED_VALUE.getValue().equals(getValueType)) {
                // A fixed count row keeps its configured text or falls back to "{count}", and its
                // count element "count" tells statisticsData to put in the number of bills.
                value = Optional.ofNullable(value)
                        .map(o -> o.toString())
                        .orElseGet(() -> "{count}");
                message.setCountElem("count");
            } else if (GetValueTypeEnum.SOURCE_BILL_FIELD.getValue().equals(getValueType)) {
                String prop = getPropByExpress(expression);
                message.setCountElem(prop);
                // A source-field count row gets a "{field}" placeholder and the field key as count
                // element, so calcBillFieldCount sums that field across all bills; a null field
                // key leaves the value null.
                value = Optional.ofNullable(prop)
                        .map(o -> String.format("{%s}", o))
                        .orElseGet(() -> null);
            }
        } else if (ValueTypeEnum.TP_SERIALNUM.getValue().equalsIgnoreCase(valueType)) {
        }
        // 指定长度
        message.setLength(length);
        // 指定字段类型
        message.setFieldType(valueType);
        message.setFieldValue(value);
    }

    /**
     * Rounds a numeric value to the precision of the currency linked to the amount field,
     * defaulting to 2 when no currency is found; example: 12.345 with precision 2 becomes 12.35
     * (HALF_UP), and with precision 0 it becomes 12.
     */
    private BigDecimal dealAmount(String expression, DynamicObject sourcebill, String entityName, Object value, ExportDetail message) {
        // 默认的值
        int amtprecision = 2;
        DynamicObject currency = getCurrency(getPropByExpress(expression), entityName, sourcebill);
        amtprecision = Optional.ofNullable(currency)
                .map(o -> o.getInt("amtprecision"))
                .orElseGet(() -> 2);
        // Building the BigDecimal from the value's string form keeps the digits as printed, so a
        // Double 0.1 becomes exactly 0.1.
        BigDecimal amount = new BigDecimal(Objects.toString(value));
        message.setAmtprecision(amtprecision);
        return amount.setScale(amtprecision, RoundingMode.HALF_UP);
    }

    /**
     * Finds the currency only when the field is a decimal property with a control property that
     * names its currency field; in any other case, or when reading that field throws, the result
     * is null and callers fall back to precision 2.
     */
    private DynamicObject getCurrency(String prop, String entityName, DynamicObject sourcebill) {
        // 实体元数据
        DynamicObject currency = null;
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        if (null != mainEntityType) {
            // 源单的金额字段
            IDataEntityProperty property = mainEntityType.getProperty(prop);
            DecimalProp amtPro = property instanceof DecimalProp ? (DecimalProp) property : null;
            if (null != amtPro) {
                String linkCurrency = amtPro.getControlPropName();
                try {
                    // queryValueByProp loads the bill again by id, so each currency lookup costs
                    // one load.
                    currency = (DynamicObject) queryValueByProp(linkCurrency, entityName, sourcebill.getLong("id"));
                } catch (Exception e) {
                    logger.error(String.format(ResManager.loadKDString("当前 %s 单，不存在 %s 的币种。", "EBankMessageDataAPIImpl_2", "tmc-fbp-business"), entityName, linkCurrency));
                    currency = null;
                }
            }
        }
        return currency;
    }

    private String getPropByExpress(String expression) {
        // Parses the stored condition JSON and returns its trimmed expression text, which for a
        // plain field reference is the field key used for metadata and currency lookups.
        CRCondition crc = SerializationUtils.fromJsonString(expression, CRCondition.class);
        return crc.getExpression().trim();
    }

    /**
     * 组装体信息。 *
     */
    private void assemblyBodyInfo(FetchDataReponse response, Map<Long, String> failureDatas, Map<String, Map<Long, Map<String, ExportDetail>>> details) {
        // The length is the number of sections in details, so it is 3 when at least one bill
        // passed and 0 otherwise, not the number of bills.
        ExportBody body = new ExportBody();
        body.setLength(details.size());
        // 不符合条件的失败数据
        body.setFailureDatas(failureDatas);
        // 设置所有的网银数据(key:head/body/footer，value:网银数据)
        body.setDetails(details);
        response.setBody(body);
    }

    /**
     * 组装头信息。 *
     */
    private void assemblyHeaderInfo(FetchDataReponse response, DynamicObject template) {
        // Describes the export for the consumer: file format, charset, and for each section the
        // field names mapped to their instructions and record flags.
        ExportHeader header = new ExportHeader();
        // 文本导出格式文档
        header.setExportType(FileFormatEnum.getFileFormatByValue(template.getString("exportformatter")));

        // 获取网银导出需要字段名的字段（[示例]{"header_messagefield":"","header_messagefielddesc":"","header_willrecord":"","header_fieldinstructions":"","header_getvaluetype":"","header_getvalue_tag":"","header_getvalue":"","header_getvaluedesc":""}）
        Map<String, Map<String, String>> headerMap = new HashMap<>(4);
        Map<String, Map<String, Boolean>> recoderMap = new HashMap<>(4);
        // LinkedHashMap keeps the template's row order so the consumer sees fields in configured
        // order; a repeated field name keeps its first position but takes the last row's values.
        Map<String, String> headHeaderMap = new LinkedHashMap<>(16);
        Map<String, Boolean> headRecordMap = new LinkedHashMap<>(16);
        DynamicObjectCollection headerMessageSettings = template.getDynamicObjectCollection("header_messagefieldentry");
        headerMessageSettings.forEach(setting -> {
            headHeaderMap.put(setting.getString("header_messagefield"), setting.getString("header_fieldinstructions"));
            headRecordMap.put(setting.getString("header_messagefield"), setting.getBoolean("header_willrecord"));
        });
        headerMap.put("header", headHeaderMap);
        recoderMap.put("header", headRecordMap);

        Map<String, String> bodyHeaderMap = new LinkedHashMap<>(16);
        Map<String, Boolean> bodyRecordMap = new LinkedHashMap<>(16);
        DynamicObjectCollection bodyMessageSettings = template.getDynamicObjectCollection("messagefieldentry");
        bodyMessageSettings.forEach(setting -> {
            bodyHeaderMap.put(setting.getString("messagefield"), setting.getString("fieldinstructions"));
            bodyRecordMap.put(setting.getString("messagefield"), setting.getBoolean("willrecord"));
        });
        headerMap.put("body", bodyHeaderMap);
        recoderMap.put("body", bodyRecordMap);

        Map<String, String> footerHeaderMap = new LinkedHashMap<>(16);
        Map<String, Boolean> footerRecordMap = new LinkedHashMap<>(16);
        DynamicObjectCollection footerMessageSettings = template.getDynamicObjectCollection("footer_messagefieldentry");
        footerMessageSettings.forEach(setting -> {
            footerHeaderMap.put(setting.getString("footer_messagefield"), setting.getString("footer_fieldinstructions"));
            footerRecordMap.put(setting.getString("footer_messagefield"), setting.getBoolean("footer_willrecord"));
        });
        headerMap.put("footer", footerHeaderMap);
        recoderMap.put("footer", footerRecordMap);
        // An empty charset on the template falls back to GB2312.
        String charset = template.getString("charset");
        if (EmptyUtil.isEmpty(charset)) {
            charset = "GB2312";
        }
        header.setCharset(charset);
        header.setHeader(headerMap);
        header.setIsRecord(recoderMap);
        response.setHeader(header);
    }

    /**
     * 根据模版的适用条件，判断哪些数据可以生成网银报文
     *
     * @param sourceBills  选中的订单
     * @param template     网银自定义模版
     * @param failureDatas 不符合条件的失败数据
     */
    private List<DynamicObject> filterEligibleOfApplyCondition(DynamicObjectCollection sourceBills, DynamicObject template, Map<Long, String> failureDatas, Map<String, DynamicProperty> filterProperties, String entityName) {
        // Works on a copy so bills can be removed through the iterator without changing the loaded
        // collection.
        List<DynamicObject> eligibleBill = new ArrayList<>(sourceBills);
        Iterator<DynamicObject> it = eligibleBill.iterator();
        Object value;
        while (it.hasNext()) {
            DynamicObject sourceBill = it.next();
            String condition = template.getString("datafilter_tag");
            // Parsed only to supply the condition's description for the failure message.
            CRCondition crc = SerializationUtils.fromJsonString(condition, CRCondition.class);
            // 公式求值
            value = getResultOfExecExpression(condition, sourceBill, filterProperties, entityName);
            // No condition (null or "") keeps the bill; false or an evaluation error rejects it.
            if (null != value && !"".equals(value) && !Boolean.TRUE.equals(value)) {
                // A non-JSON condition string is returned unchanged by getResultOfExecExpression,
                // so it also rejects the bill here; the reason is recorded under the bill id and
                // later reported in the response body.
                failureDatas.put(sourceBill.getLong("id"), String.format(ResManager.loadKDString("不满足适用条件：%s。", "EBankMessageDataAPIImpl_0", "tmc-fbd-business"), crc.getExprDesc()));
                it.remove();
            }
        }
        return eligibleBill;
    }

    /**
     * 使用公式来获取值
     *
     * @param datafilter 公式表达式
     * @return 公式计算结果
     **/
    public Object getResultOfExecExpression(String datafilter, DynamicObject sourceBill, Map<String, DynamicProperty> fldProperties, String entityName) {
        // Returns an empty or non-JSON input unchanged (null stays null); for a JSON condition it
        // builds the full formula against the entity's metadata and evaluates it on the bill,
        // returning "" when the formula is empty.
        Object value = null;
        if (StringUtils.isNotEmpty(datafilter) && isJson(datafilter)) {
            CRCondition condition = SerializationUtils.fromJsonString(datafilter, CRCondition.class);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityName);
            String filterStr = condition.buildFullFormula(mainEntityType);
            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(mainEntityType);
            if (!StringUtils.isEmpty(filterStr)) {
                FormulaGetHandle<Boolean> basebillFilterHandle;
                try {
                    // Any failure while building or evaluating the formula turns into a message
                    // with the expression and stack trace, which callers then treat as an ordinary
                    // value: the apply filter rejects the bill, and a field takes the message as
                    // its value.
                    basebillFilterHandle = new FormulaGetHandle<>(taskContext, filterStr, Boolean.FALSE);
                    value = basebillFilterHandle.GetVchFldValue(fldProperties, sourceBill, null);
                } catch (Exception e) {
                    value = String.format(ResManager.loadKDString("请检查表达式是否错误：%1$s => %2$s。", "EBankMessageDataAPIImpl_1", "tmc-fbd-business"), condition.getExpression(), ExceptionUtils.getStackTrace(e));
                    logger.error(value.toString());
                }
            } else {
                value = "";
            }
        } else {
            value = datafilter;
        }
        return value;
    }

    /**
     * 统计数据(统计方式、序号、各种数量、汇总金额)
     *
     * @param messageMap 报文数据
     * @param datas      源单数据
     * @param type       统计类型(header/body/footer)
     */
    private void statisticsData(Map<Long, Map<String, ExportDetail>> messageMap, List<DynamicObject> datas, String type) {
        // The body branch numbers bills; the header and footer branches fill count rows in the
        // single map stored under key 1 or -1, while the 0 key for "body" is not looked up.
        int count = 0;
        Long key = type.equals("header") ? 1L : type.equals("footer") ? -1L : 0L;
        Map<String, ExportDetail> exportDetailMap = null;
        Set<Map.Entry<String, ExportDetail>> exportDetailEntrys = null;
        ExportDetail detail = null;
        if ("body".equals(type)) {
            Set<Map.Entry<Long, Map<String, ExportDetail>>> entries = messageMap.entrySet();
            // Serial numbers start at 1 and rise once per bill; every serial-number field of a
            // bill gets the same number.
            int index = 1;
            for (Map.Entry<Long, Map<String, ExportDetail>> entry : entries) {
                Map<String, ExportDetail> details = entry.getValue();
                for (Map.Entry<String, ExportDetail> detailEntry : details.entrySet()) {
                    detail = detailEntry.getValue();
                    if (detail.getFieldType().equals(ValueTypeEnum.TP_SERIALNUM.getValue())) {
                        detail.setFieldValue(index);
                        detail.setFieldValueNoSplit(index);
                    }
                }
                index++;
            }
        } else {
            exportDetailMap = messageMap.get(key);
            exportDetailEntrys = exportDetailMap.entrySet();
            for (Map.Entry<String, ExportDetail> entry : exportDetailEntrys) {
                detail = entry.getValue();
                String fieldType = detail.getFieldType();
                if (ValueTypeEnum.TP_COUNT.getValue().equalsIgnoreCase(fieldType)) {
                    String elem = detail.getCountElem();
                    // A "count" element becomes the number of eligible bills, e.g. 5 bills give 5;
                    // any other element is summed as a field.
                    if (elem.equals("count")) {
                        detail.setFieldValue(datas.size());
                        detail.setFieldValueNoSplit(datas.size());
                        continue;
                    }
                    calcBillFieldCount(detail, datas, elem);
                }
            }
        }
    }

    /**
     * Sums one amount field over all bills, treating null as zero, and collects the distinct
     * linked currencies; with at most one currency the total is rounded to that currency's
     * precision, otherwise an error text replaces it.
     */
    private void calcBillFieldCount(ExportDetail detail, List<DynamicObject> datas, String elem) {
        Object value = null;
        Set<Object> currecyIds = new HashSet<>(datas.size());
        try {
            // 实际上必须是同一张单据
            String billName = null;
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject data : datas) {
                total = total.add(Optional.ofNullable(data.getBigDecimal(elem)).map(o -> o).orElseGet(() -> BigDecimal.ZERO));
                if (billName == null)
                    billName = data.getDataEntityType().getName();
                DynamicObject currency = getCurrency(detail.getCountElem(), billName, data);
                if (currency != null) {
                    currecyIds.add(currency.getPkValue());
                }
            }
            value = total;
            // 判断此网银文件中是否存在多币种
            if (currecyIds.size() <= 1) {
                int amtprecision = 2;
                if (billName != null && datas.size() > 0)
                {
                    DynamicObject currency = getCurrency(detail.getCountElem(), billName, datas.get(0));
                    amtprecision = Optional.ofNullable(currency).map(o -> o.getInt("amtprecision")).orElseGet(() -> 2);
                }
                BigDecimal amount = new BigDecimal(Objects.toString(value));
                detail.setAmtprecision(amtprecision);
                value = amount.setScale(amtprecision, RoundingMode.HALF_UP);
            } else {
                // The field type is switched to text so the consumer writes the error message as
                // plain text instead of as an amount.
                detail.setFieldType(ValueTypeEnum.TP_TEXT.getValue());
                value = ResManager.loadKDString("网银导出数据合计金额字段[%s]不允许存在多币种情况。", "EBankMessageDataAPIImpl_4", "tmc-fbp-business", elem);
                logger.error(value.toString());
            }
        } catch (Exception e) {
            // Any exception while summing (for example a field that cannot be read as a decimal)
            // turns the field into a text configuration-error message.
            detail.setFieldType(ValueTypeEnum.TP_TEXT.getValue());
            value = ResManager.loadKDString("【%1$s】汇总计算项配置错误，此字段 %2$s 不能进行汇总计算。", "EBankMessageDataAPIImpl_5", "tmc-fbp-business", detail.getField(), elem);
            logger.error(value.toString());
        }
        detail.setFieldValue(value);
        detail.setFieldValueNoSplit(value);
    }


    /**
     * 判断字符串是否为JSON字符串
     *
     * @param content 字符串
     * @return 是否为JSON
     */
    private static boolean isJson(String content) {
        // Accepts either a JSON object or a JSON array; example: "[1,2]" fails the object parse
        // but passes the array parse, so it counts as JSON.
        if (StringUtils.isEmpty(content)) {
            return false;
        }
        boolean isJsonObject;
        boolean isJsonArray;
        try {
            JSONObject.parseObject(content);
            isJsonObject = true;
        } catch (Exception e) {
            isJsonObject = false;
        }
        try {
            JSONObject.parseArray(content);
            isJsonArray = true;
        } catch (Exception e) {
            isJsonArray = false;
        }
        // 存在不同结构的Json格式
        if (isJsonObject || isJsonArray) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取初始化集合所需要的容量
     *
     * @param collection 数据集合
     * @param factor 加载因子(例如0.75)
     **/
    private <T> int getMapContainerSize(List<T> collection, double factor) {
        // Example: 10 items give ceil(10 / 0.75) = 14, an empty list gives 0, and a null list
        // gives 16.
        return Optional.ofNullable(collection).map(list -> (int) Math.ceil(list.size() / factor)).orElseGet(() -> 16);
    }

    private Object queryValueByProp(String prop, String entityName, Object pkId) {
        // Reloads the whole bill from storage by id and returns the raw property value, which is a
        // DynamicObject for reference fields such as a currency.
        DynamicObject querySourceBill = TmcDataServiceHelper.loadSingle(pkId, entityName);
        return querySourceBill.get(prop.trim());
    }

    private String getControlSign(String type, String sign) {
        // Example: ("footer", "length") gives "footer_length", while ("body", "length") gives
        // "length".
        return type.equals("body") ? sign : String.format("%s_%s", type, sign);
    }
}
