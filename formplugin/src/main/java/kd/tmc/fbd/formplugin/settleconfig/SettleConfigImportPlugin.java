/*
 * Validates each imported settlement configuration row after its values have been mapped onto the
 * model. afterImportData runs every check and gathers all failures into one list instead of
 * stopping at the first. dealErrorMsgList then throws them together as a single exception, so the
 * row is rejected. The checks cover matched references, the user's permission on the organization,
 * the settle type category, and the bank account's ownership, status, institution type and
 * settle-type restrictions. They also check whether the account holds every imported currency. The
 * helper methods reload full records from cache, compare settle-type ids and currency numbers, and
 * recover the raw imported text for messages.
 */
package kd.tmc.fbd.formplugin.settleconfig;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SettleConfigImportPlugin extends AbstractBillPlugIn {

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        List<String> errorMsgList = new ArrayList<>();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // An empty org means the imported value did not resolve to a record; the message quotes
        // the raw imported text obtained through getValue.
        if (EmptyUtil.isEmpty(org)) {
            errorMsgList.add(ResManager.loadKDString("交易主体【%s】未能匹配到记录。", "SettleConfigImportPlugin_2", "tmc-fbd-formplugin",getValue(e, "org")));
        }
        if (EmptyUtil.isNoEmpty(org)) {
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "08", this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName(), "47156aff000000ac");
            // A null result, permission on all orgs or a null permitted list each let the row
            // pass; only a concrete list that lacks this org id adds an error.
            if (result != null && !result.hasAllOrgPerm() && result.getHasPermOrgs() != null && !result.getHasPermOrgs().contains(org.getLong("id"))) {
                errorMsgList.add(ResManager.loadKDString("【%s】无该交易主体的权限，请修改后重新上传。", "SettleConfigImportPlugin_3", "tmc-fbd-formplugin",getValue(e, "org")));
            }
        }
        DynamicObject counterParty = (DynamicObject) getModel().getValue("counterparty");
        if (EmptyUtil.isEmpty(counterParty)) {
            errorMsgList.add(ResManager.loadResFormat("交易对手【%s】未能匹配到记录。", "SettleConfigImportPlugin_4", "tmc-fbd-formplugin",getValue(e, "counterparty")));
        }
        DynamicObject settleType = (DynamicObject) getModel().getValue("settletype");
        if (EmptyUtil.isNoEmpty(settleType)) {
            // The full settle type is loaded so its settlementtype category can be read; a
            // category of "0" is rejected, and the message reports this as the cash category.
            settleType = queryWholeDynamicObject(settleType);
            if ("0".equals(settleType.getString("settlementtype"))) {
                errorMsgList.add(ResManager.loadKDString("结算方式不支持现金类别，请修改后重新上传。", "SettleConfigImportPlugin_5", "tmc-fbd-formplugin"));
            }
        }
        DynamicObject bankAccount = (DynamicObject) getModel().getValue("bankaccount");
        if (EmptyUtil.isEmpty(bankAccount)) {
            errorMsgList.add(ResManager.loadKDString("我方银行账号【%s】未能匹配到记录。", "SettleConfigImportPlugin_6", "tmc-fbd-formplugin",getValue(e, "bankaccount")));
        } else {
            // The account is reloaded, and every later check reads its status, institution type,
            // restricted settlement types and currencies from this loaded record.
            bankAccount = queryWholeDynamicObject(bankAccount);
            long bankAccountId = (Long) bankAccount.getPkValue(); //NOSONAR
            // The ownership check needs the org, so it is skipped when the org failed to match;
            // that failure is already on the list.
            if (EmptyUtil.isNoEmpty(org)) {
                DynamicObject[] orgBankAccounts = TmcAccountHelper.getAccountBanksByOrg(org.getLong("id"));
                if (Arrays.stream(orgBankAccounts).noneMatch(a -> ((Long) a.getPkValue()).longValue() == bankAccountId)) {
                    errorMsgList.add(ResManager.loadKDString("银行账户不在交易主体有权限的银行账户中，请修改后重新上传。", "SettleConfigImportPlugin_7", "tmc-fbd-formplugin"));
                }
            }
            if (!"normal".equals(bankAccount.getString("acctstatus"))) {
                errorMsgList.add(ResManager.loadKDString("银行账户状态异常，请检查或修改后重新上传。", "SettleConfigImportPlugin_8", "tmc-fbd-formplugin"));
            }
            if ("1".equals(bankAccount.getString("finorgtype"))) {
                errorMsgList.add(ResManager.loadKDString("银行账户的金融机构类别不能是结算中心，请修改后重新上传。", "SettleConfigImportPlugin_9", "tmc-fbd-formplugin"));
            }
            if (EmptyUtil.isNoEmpty(settleType)) {
                DynamicObjectCollection settleTypeCollection = bankAccount.getDynamicObjectCollection("settlementtype");
                //银行账户如果不添加限定结算方式，则不做结算方式校验
                if (EmptyUtil.isNoEmpty(settleTypeCollection) && !isContain(settleTypeCollection, settleType)) {
                    errorMsgList.add(ResManager.loadKDString("银行账户的限定结算方式与配置的结算方式不一致，请修改后重新上传。", "SettleConfigImportPlugin_10", "tmc-fbd-formplugin"));
                }
            }
        }
        DynamicObjectCollection currencyCol = (DynamicObjectCollection) getModel().getValue("currencycol");
        if (EmptyUtil.isEmpty(currencyCol)) {
            errorMsgList.add(ResManager.loadKDString("币种【%s】未能匹配到记录。", "SettleConfigImportPlugin_11", "tmc-fbd-formplugin",getValue(e, "currencycol")));
        } else if (EmptyUtil.isNoEmpty(bankAccount)) {
            DynamicObjectCollection currencyCollection = bankAccount.getDynamicObjectCollection("currency");
            String diffCurrencyNumbers = getDiffCurrencyNumbers(currencyCollection, currencyCol);
            if (EmptyUtil.isNoEmpty(diffCurrencyNumbers)) {
                errorMsgList.add(ResManager.loadKDString("我方银行账号【%1$s】中无币种【%2$s】，请修改后重新上传。", "SettleConfigImportPlugin_12", "tmc-fbd-formplugin",
                        getValue(e, "bankaccount"), diffCurrencyNumbers));
            }
        }
        // Throws if any check failed; with an empty list the import continues normally.
        dealErrorMsgList(errorMsgList);
    }

    /**
     * 找出collection2中有而collection1中没有的币种编码
     *
     * @param collection1 币种集合
     * @param collection2 币种集合
     * @return 以逗号连接的缺少币种编码，没有缺少时返回null
     */
    private String getDiffCurrencyNumbers(DynamicObjectCollection collection1, DynamicObjectCollection collection2) {
        // Currencies are compared by number rather than id. Example: the account holds CNY and USD
        // and the import lists USD and EUR, so set2 minus set1 leaves EUR and "EUR" is returned.
        // When several numbers are missing, the HashSet decides their order.
        Set<String> set1 = collection1.stream().map(obj -> ((DynamicObject) obj.get("fbasedataid")).getString("number")).collect(Collectors.toSet());
        Set<String> set2 = collection2.stream().map(obj -> ((DynamicObject) obj.get("fbasedataid")).getString("number")).collect(Collectors.toSet());
        Set<String> diffNumbers = new HashSet();
        for (String number : set2) {
            if (!set1.contains(number)) {
                diffNumbers.add(number);
            }
        }
        if (EmptyUtil.isNoEmpty(diffNumbers)) {
            return String.join(",", diffNumbers);
        }
        return null;
    }

    /**
     * 判断集合中是否包含该结算方式
     *
     * @param collection 银行账户的限定结算方式集合
     * @param settleType 结算方式
     * @return true:包含;false:不包含
     */
    private boolean isContain(DynamicObjectCollection collection, DynamicObject settleType) {
        for (DynamicObject row : collection) {
            // Compares the id of each row's fbasedataid with the settle type's id and returns on
            // the first match; an empty collection gives false.
            if (((DynamicObject) row.get("fbasedataid")).getLong("id") == settleType.getLong("id")) {
                return true;
            }
        }
        return false;
    }

    private DynamicObject queryWholeDynamicObject(DynamicObject obj) {
        // Loads the record from cache by the reference's id and entity type name.
        return BusinessDataServiceHelper.loadSingleFromCache(obj.get("id"), obj.getDynamicObjectType().getName());
    }

    /**
     * 根据字段获取jsonobject的值
     */
    private Object getValue(ImportDataEventArgs e, String key){
        // Each source entry is a JSONObject whose importprop entry names the key that holds the
        // imported text. For example, if importprop is name, the value stored under name is
        // returned for use in error messages.
        return ((JSONObject) e.getSourceData().get(key)).get(((JSONObject) e.getSourceData().get(key)).get("importprop"));
    }

    /**
     * 处理错误日志信息集合
     *
     * @param errorMsgList 错误信息集合
     */
    protected void dealErrorMsgList(List<String> errorMsgList) {
        if (EmptyUtil.isNoEmpty(errorMsgList)) {
            // Each message is followed by a newline, so a row with two failures yields two lines
            // in one exception message.
            StringBuilder errorMsg = new StringBuilder(); //NOSONAR
            for (String msg : errorMsgList) {
                errorMsg.append(msg);
                errorMsg.append('\n');
            }
            throw new KDBizException(errorMsg.toString());
        }
    }
}
