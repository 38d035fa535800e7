/*
 * Consumes bill-pool records against subscription schemes. It queries enabled schemes whose
 * datasource matches the incoming records and whose date window covers today, then drops stale
 * failed entries from the records. It takes one batch mutex per scheme. Locked schemes run
 * validity, quota and filter checks, send a message-center notice and mark each record's entry;
 * unlocked schemes mark a lock failure. Changed schemes are saved and locks released in finally,
 * then record status and retry counts are saved and logs written asynchronously, while
 * afterProcess purges old subscribed records unless a cache marker shows a recent purge.
 */
package kd.tmc.fbd.business.oppservice.subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tmc.fbd.common.enums.SubscribeStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcCacheHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 资金订阅-实际消费服务
 */
public class SubscribeConsumeOppService extends AbstractTmcBizOppService {

    /**
     * Shared distributed cache, used here only to hold the marker key "consume" that suppresses
     * repeated history purges.
     */
    private static final DistributeSessionlessCache cache = TmcCacheHelper.getSessionlessCacheInstance();
    private static final Log logger = LogFactory.getLog(SubscribeConsumeOppService.class);

    /**
     * Selector for the full reload in poolConsumeBySubscribe; it carries the counters, dates,
     * filter tags, org entries and receivers that the checks, sendMessage and addSubscribeLog
     * read.
     */
    private static final String FIELDS = "id,number,enable,filter,org,tplscen,recuser,datasource,subscribenum,maxsubscribe,subscribedate,validdate,filter_tag,fixfilter_tag,subfilter_tag,dataorgentry.dorg_number";

    @Override
    public void process(DynamicObject[] dataEntities) {

        // Collects one (pool record, scheme) pair per successful consumption; it is consumed by
        // addSubscribeLog after the pool status is saved.
        List<Pair<DynamicObject, DynamicObject>> logs = new ArrayList<>();
        // Datasource ids of the incoming pool records, used to narrow the scheme query to relevant
        // entities.
        Set<String> entityNames = Arrays.stream(dataEntities).map(o -> o.getDynamicObject("datasource").getString("id"))
            .collect(Collectors.toSet());

        // The query returns only id, number, subscribeop and datasource, which is why each locked
        // scheme is reloaded with FIELDS before use.
        DynamicObjectCollection subscribeBills = queryUserSubscribes(entityNames);

        // 排除掉长时间单据池业务域不存在的订阅方案
        initPool(dataEntities, subscribeBills);

        // 以互斥锁的形式锁定订阅方案余量
        List<String> ids = subscribeBills.stream().map(o -> String.valueOf(o.getLong("id")))
            .collect(Collectors.toList());

        // Maps each scheme id to whether its lock was obtained; the same id list, entity name and
        // key are used for the release in finally.
        Map<String, Boolean> mutexLockMap = MutexServiceHelper.batchRequest(ids, "fbd_subscribe", "consume");

        try {
            List<DynamicObject> subResults = new ArrayList<>();
            // Only schemes whose lock succeeded may change their consumed count; the rest take the
            // failure path.
            Set<String> lockSuccessIds =
                mutexLockMap.entrySet().stream().filter(o -> o.getValue()).map(o -> o.getKey()).collect(Collectors.toSet());

            for (DynamicObject subscribeBill : subscribeBills) {

                // Compared below with each pool record's datasource id to pair records with this
                // scheme.
                String subDataSource = subscribeBill.getString("datasource");
                Set<String> subScribeOps = new HashSet<>();
                String subscribeOps = subscribeBill.getString("subscribeop");
                if (EmptyUtil.isNoEmpty(subscribeOps)) {
                    // subscribeop is a comma-separated list of operation keys; an empty value
                    // leaves the set empty, which the filter below treats as matching any
                    // operation.
                    subScribeOps.addAll(Arrays.stream(subscribeOps.split(",")).collect(Collectors.toSet()));
                }

                // A record qualifies when its datasource matches, its operatekey is allowed and
                // operatenum is below 5; records that have used five attempts are never
                // reconsumed.
                List<DynamicObject> bizBills = Arrays.stream(dataEntities).filter(
                    o -> o.getDynamicObject("datasource").getString("id").equals(subDataSource)
                        && (EmptyUtil.isEmpty(subScribeOps) || subScribeOps.contains(o.getString("operatekey")))
                        && o.getInt("operatenum") < 5)
                    .collect(Collectors.toList());
                if (bizBills.size() == 0) {
                    continue;
                }
                // A scheme with no qualifying records is skipped above, so a lock result only
                // matters when there is work for it.
                if (lockSuccessIds.contains(subscribeBill.getString("id"))) {

                    DynamicObject subResult = poolConsumeBySubscribe(subscribeBill, bizBills, logs);
                    if (subResult != null) {
                        subResults.add(subResult);
                    }
                } else {
                    poolConsumeBySubscribefail(subscribeBill, bizBills);
                }
            }
            // Saves only schemes returned as changed, persisting the new subscribenum and any
            // enable flag switched off.
            SaveServiceHelper.save(subResults.toArray(new DynamicObject[] {}));
        } catch (Exception e) {
            // On any exception every pool record gets the full stack trace in msg_tag and its
            // first 255 characters in msg; a non-empty msg later stops dealPoolStatus from
            // auditing the record.
            for (DynamicObject dataEntity : dataEntities) {
                String errorMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                dataEntity.set("msg_tag", errorMsg);
                // 存储数据库的字符串长度仅支持255
                dataEntity.set("msg", ExceptionUtils.getExceptionStackTraceMessage(e).substring(0, 255));
            }
            logger.error(e);
        } finally {
            // Releases only the locks that were obtained, whether or not the loop failed.
            List<String> subScribeIds = mutexLockMap.entrySet().stream().filter(o -> o.getValue()).map(o -> o.getKey())
                .collect(Collectors.toList());
            MutexServiceHelper.batchRelease(subScribeIds, "fbd_subscribe", "consume");
        }

        // Runs after a failure as well, so operatenum still grows and a record cannot be retried
        // forever.
        dealPoolStatus(dataEntities);
        addSubscribeLog(logs);

    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);

        deleteHistoryDatas();
    }

    // 单据池消费状态处理
    private void dealPoolStatus(DynamicObject[] dataEntities) {
        // A record is audited when none of its entries is in failed state and msg is empty;
        // issubscribe is set only if it has at least one entry.
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
            // Counts entries whose status SubscribeStatusEnum treats as a failure.
            long failSum =
                entrys.stream().filter(o -> SubscribeStatusEnum.isSubFail(o.getString("e_subscribestatus"))).count();
            if (failSum == 0 && EmptyUtil.isEmpty(dataEntity.getString("msg"))) {
                if (EmptyUtil.isNoEmpty(entrys)) {
                    dataEntity.set("issubscribe", true);
                }
                dataEntity.set("billstatus", BillStatusEnum.AUDIT.getValue());
            }
            // 操作次数达到5 也置为已审核
            dataEntity.set("operatenum", dataEntity.getInt("operatenum") + 1);
            // Example: a record at operatenum 4 with a failed entry becomes 5 and is audited
            // anyway, which also matches the operatenum < 5 filter in process.
            if (dataEntity.getInt("operatenum") >= 5) {
                dataEntity.set("billstatus", BillStatusEnum.AUDIT.getValue());
            }
        }
        // Saves every record, so the cleared messages from initPool are persisted even when
        // nothing else changed.
        SaveServiceHelper.save(dataEntities);
    }

    // 初始化单据池消息
    private void initPool(DynamicObject[] pools, DynamicObjectCollection subscribeBills) {
        // Ids of the schemes that are currently enabled and in their date window.
        Set<Long> subScribeIds = subscribeBills.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        for (DynamicObject pool : pools) {
            // Messages are reset so msg reflects only this run; dealPoolStatus relies on an empty
            // msg.
            pool.set("msg_tag", "");
            pool.set("msg", "");
            DynamicObjectCollection entrys = pool.getDynamicObjectCollection("entryentity");
            Iterator<DynamicObject> ites = entrys.iterator();
            while (ites.hasNext()) {
                DynamicObject entry = ites.next();
                DynamicObject subScribe = entry.getDynamicObject("e_subscribe");
                // Entries with no scheme are kept untouched.
                if (EmptyUtil.isEmpty(subScribe)) {
                    continue;
                }
                // 判断订阅方案存在否
                if (subScribeIds.contains(subScribe.getLong("id"))) {
                    continue;
                }
                // 判断订阅失败并且订阅方案不存在
                if (!SubscribeStatusEnum.SUBFAIL.getValue().equals(entry.getString("e_subscribestatus"))) {
                    continue;
                }
                // Removal goes through the iterator so the collection can shrink while being
                // walked.
                ites.remove();
            }
        }
    }

    /**
     * 计算出订阅方案能够跟单据池匹配的数据
     */
    private DynamicObject poolConsumeBySubscribe(DynamicObject subscribeBill, List<DynamicObject> bizBills,
        List<Pair<DynamicObject, DynamicObject>> logs) {
        // 重新加载订阅方案的完整数据
        DynamicObject subScribe = TmcDataServiceHelper.loadSingle(subscribeBill.getLong("id"), "fbd_subscribe",
            FIELDS);
        // The consumed count is read once and tracked locally, so several records in this batch
        // each advance it before it is written back.
        int subscribeNum = subScribe.getInt("subscribenum");
        int maxSubscribeNum = subScribe.getInt("maxsubscribe");
        Date subScribeDate = subScribe.getDate("subscribedate");
        Date validdate = subScribe.getDate("validdate");

        // 是否需要更新订阅方案
        boolean isUpdateSubScribe = false;
        for (DynamicObject bizBill : bizBills) {
            DynamicObjectCollection entrys = bizBill.getDynamicObjectCollection("entryentity");
            // Finds this scheme's existing entry on the record, if any, to decide whether it was
            // already consumed.
            DynamicObject entry = entrys.stream()
                .filter(o -> o.getDynamicObject("e_subscribe") != null
                    && o.getDynamicObject("e_subscribe").getLong("id") == subscribeBill.getLong("id"))
                .findFirst().orElse(null);
            // 跳过订阅成功的
            if (entry != null && SubscribeStatusEnum.isSubSuccess(entry.getString("e_subscribestatus"))) {
                continue;
            }

            // 第一步： 先确定方案还是有效的
            if (!subScribe.getBoolean("enable") || (validdate != null
                && validdate.compareTo(DateUtils.getDataFormat(new Date(), true)) < 0)
                || (subScribeDate != null
                    && subScribeDate.compareTo(DateUtils.getDataFormat(new Date(), false)) > 0)) {
                // Reached when the scheme is disabled, validdate is earlier than the formatted
                // current date, or subscribedate is later; the record is marked not subscribed and
                // both dates go into the message.
                setPoolSubEntry(entrys, subscribeBill, SubscribeStatusEnum.NOTSUB.getValue(),
                    String.format("enable is false or date fail,%s-%s",
                        DateUtils.formatString(subScribeDate, "yyyy-MM-dd HH:mm:ss"),
                        DateUtils.formatString(validdate, "yyyy-MM-dd HH:mm:ss")));
                continue;
            }

            // 第二步： 已消费数量达到订阅上限，就设置为不可用
            if (subscribeNum >= maxSubscribeNum) {
                // Example: maxsubscribe 10 and subscribenum 10 disables the scheme; the update
                // flag makes the caller save that change.
                subScribe.set("enable", BaseEnableEnum.DISABLE.getValue());
                setPoolSubEntry(entrys, subscribeBill, SubscribeStatusEnum.NOTSUB.getValue(),
                    "subscribeNum is over :" + subscribeNum);
                isUpdateSubScribe = true;
                continue;
            }

            // 第三步：检查当前单据池跟订阅方案的权限、基础、高级条件是否匹配，不成功就不继续执行
            boolean checkRes = this.consumeCheck(bizBill, subScribe);
            // consumeCheck also disables the scheme when the stored count equals the maximum, but
            // that change is saved only if another record sets the update flag.
            if (!checkRes) {
                setPoolSubEntry(entrys, subScribe, SubscribeStatusEnum.NOTSUB.getValue(), "not mate condition");
                continue;
            }

            // 第四步： 发送消息 和 增加日志

            // 增加消息
            logger.info("sendmsg start");
            // Returns null when sending fails and an empty list when every receiver was already
            // notified through another scheme; only null counts as a failure here.
            List<Long> messageUserIds = sendMessage(subScribe, bizBill);

            if (messageUserIds == null) {
                setPoolSubEntry(entrys, subScribe, SubscribeStatusEnum.SUBFAIL.getValue(), "sendmsg fail");
                continue;
            }

            // 第五步： 更新单据池阅读方案记录
            setPoolSubEntry(entrys, subScribe, SubscribeStatusEnum.SUBSUCCESS.getValue(), "");

            // Logged only after a successful send, one pair per record and scheme.
            logs.add(Pair.of(bizBill, subScribe));

            // 第六步： 已经消费，增加订阅方案的消费数量
            subscribeNum++;
            // 修改数据
            isUpdateSubScribe = true;
        }

        // The local count is written back; null is returned when no record changed the scheme, so
        // the caller skips saving it.
        subScribe.set("subscribenum", subscribeNum);
        return isUpdateSubScribe ? subScribe : null;
    }

    // 设置消费前面更新单据池字段信息
    private void setPoolSubEntry(DynamicObjectCollection entrys, DynamicObject subscribeBill, String status,
        String msg) {

        // Updates the scheme's existing entry on the record or appends a new one, so each scheme
        // has at most one entry per record through this method.
        DynamicObject entry = entrys.stream()
            .filter(o -> o.getDynamicObject("e_subscribe") != null
                && o.getDynamicObject("e_subscribe").getLong("id") == subscribeBill.getLong("id")).findFirst()
            .orElse(null);
        if (entry == null) {
            DynamicObject newEntry = entrys.addNew();
            // The new entry references the scheme loaded from cache by id, not the object passed
            // in.
            DynamicObject subScribe =
                TmcDataServiceHelper.loadSingleFromCache(subscribeBill.getLong("id"), "fbd_subscribe");
            newEntry.set("e_subscribe", subScribe);
            newEntry.set("e_subscribestatus", status);
            newEntry.set("e_msg", msg);
        } else {
            entry.set("e_msg", msg);
            entry.set("e_subscribestatus", status);
        }
    }

    /**
     * 订阅方案余量锁获取失败，导致消费不成功
     */
    private void poolConsumeBySubscribefail(DynamicObject subscribeBill, List<DynamicObject> bizBills) {

        // Records lacking an entry for this scheme get SUBFAIL with a lock-failure message;
        // records that already have an entry, of any status, are left unchanged.
        for (DynamicObject bizBill : bizBills) {
            DynamicObjectCollection entrys = bizBill.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entrys.stream()
                .filter(o -> o.getDynamicObject("e_subscribe") != null
                    && o.getDynamicObject("e_subscribe").getLong("id") == subscribeBill.getLong("id"))
                .findFirst().orElse(null);
            // 跳过订阅成功的
            if (entry != null && SubscribeStatusEnum.isSubSuccess(entry.getString("e_subscribestatus"))) {
                continue;
            }
            if (entry != null) {
                continue;
            }

            setPoolSubEntry(entrys, subscribeBill, SubscribeStatusEnum.SUBFAIL.getValue(), "mutexlock fail");
        }

    }

    // 查询有效的订阅管理记录
    private DynamicObjectCollection queryUserSubscribes(Set<String> entityNames) {
        // Keeps only schemes with enable = 1, validdate at or after and subscribedate at or before
        // the formatted current date.
        Date date = DateUtils.getCurrentDate();
        QFilter filter = new QFilter("datasource", "in", entityNames).and("enable", "=", "1")
            .and("validdate", ">=", DateUtils.getDataFormat(date, true))
            .and("subscribedate", "<=", DateUtils.getDataFormat(date, false));
        return QueryServiceHelper.query("fbd_subscribe", "id,number,subscribeop,datasource", filter.toArray());
    }

    // 判断是否符合消费逻辑
    private boolean consumeCheck(DynamicObject bizBill, DynamicObject subscriber) {

        // When the stored count equals the maximum the scheme is flagged disabled and the record
        // does not match.
        if (subscriber.getInt("maxsubscribe") == subscriber.getInt("subscribenum")) {
            subscriber.set("enable", "0");
            return false;
        }

        // 查询订阅者的权限条件是否满足
        String entityName = subscriber.getDynamicObject("datasource").getString("number");
        // The filter starts from the source bill's id, so the check below asks whether that one
        // bill satisfies every scheme condition.
        Object billId = bizBill.get("billid");
        QFilter filter = new QFilter("id", "=", billId);
        getFilterFromSub(filter, subscriber, entityName);

        // True only when the source entity holds a row with that id passing all conditions added
        // by getFilterFromSub.
        return TmcDataServiceHelper.exists(entityName, new QFilter[] {filter});
    }

    private void getFilterFromSub(QFilter filter, DynamicObject subscriber, String entityName) {

        // 添加基础过滤器
        String filterTag = subscriber.getString("filter_tag");
        // The basic, fixed and advanced tags are each optional and are and-ed onto the given
        // filter in place.
        if (EmptyUtil.isNoEmpty(filterTag)) {
            filter.and(getFilterFromTag(entityName, filterTag));
        }
        // 添加锁定过滤器
        String filterFixTag = subscriber.getString("fixfilter_tag");
        if (EmptyUtil.isNoEmpty(filterFixTag)) {
            filter.and(getFilterFromTag(entityName, filterFixTag));
        }
        // 添加高级过滤器
        String filterSubTag = subscriber.getString("subfilter_tag");
        if (EmptyUtil.isNoEmpty(filterSubTag)) {
            filter.and(getFilterFromTag(entityName, filterSubTag));
        }
        // 数据权限设置
        DynamicObjectCollection orgEntrys = subscriber.getDynamicObjectCollection("dataorgentry");
        if (EmptyUtil.isNoEmpty(orgEntrys)) {
            // Org restriction uses the primary keys of the scheme's dorg_number entries.
            Set<Object> orgIds = new HashSet<>(orgEntrys.size());
            orgEntrys.forEach(o -> {
                orgIds.add((o.getDynamicObject("dorg_number").getPkValue()));
            });
            String mainOrg = EntityMetadataCache.getDataEntityType(entityName).getMainOrg();
            // Entities without a main-org field get no org restriction, even when the scheme lists
            // orgs.
            if (EmptyUtil.isNoEmpty(mainOrg)) {
                filter.and(new QFilter(mainOrg, "in", orgIds));
            }
        }
    }

    // 解析过滤tag
    private QFilter getFilterFromTag(String entityName, String filterTag) {

        // 将tag转化为过滤条件
        FilterCondition condition = SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
        // The JSON tag is deserialized into a FilterCondition and compiled against the entity's
        // metadata into a QFilter.
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(entityName);
        FilterBuilder fb = new FilterBuilder(dataType, condition, true);
        fb.buildFilter(true);
        return fb.getQFilter();
    }

    // 增加日志信息
    private void addSubscribeLog(List<Pair<DynamicObject, DynamicObject>> logs) {

        // Runs on a background thread with the current request context, so log saving does not
        // delay the operation.
        ThreadService.execute(() -> {
            // 为每个接收人生成订阅日志
            List<DynamicObject> subLogs = new ArrayList<>(logs.size());
            logs.forEach(log -> {
                DynamicObject subscriber = log.getRight();
                DynamicObject bizBill = log.getLeft();
                DynamicObjectCollection recUsers = log.getRight().getDynamicObjectCollection("recuser");
                DynamicObject subscribeLog = null;
                // One log per receiver per pair; for example 2 pairs whose schemes have 3
                // receivers each yield 6 logs.
                for (DynamicObject recUser : recUsers) {
                    subscribeLog = TmcDataServiceHelper.newDynamicObject("fbd_subscribe_log");
                    subscribeLog.set("subscriber", subscriber);
                    subscribeLog.set("recuser", recUser.getDynamicObject("fbasedataid"));
                    subscribeLog.set("org", subscriber.getDynamicObject("org"));
                    subscribeLog.set("datasource", bizBill.getDynamicObject("datasource"));
                    subscribeLog.set("billno", bizBill.getString("billno"));
                    subscribeLog.set("billid", bizBill.getLong("billid"));
                    subscribeLog.set("biztime", DateUtils.getCurrentTime());
                    subLogs.add(subscribeLog);
                }
            });
            SaveServiceHelper.save(subLogs.toArray(new DynamicObject[] {}));
        }, TaskType.FBD_ADD_SUBSCRIBE_LOG, RequestContext.get());

    }

    /**
     * 获取单据池中已经订阅成功的接收人消息
     */
    private Set<Long> getSubscribeRecUsers(DynamicObject bill) {

        // Builds the union of receiver ids across entries already marked successful that have a
        // scheme set.
        Set<Long> recUserSet = new HashSet<>();
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
            if (!SubscribeStatusEnum.isSubSuccess(entry.getString("e_subscribestatus"))
                || EmptyUtil.isEmpty(entry.getDynamicObject("e_subscribe"))) {
                continue;
            }
            DynamicObject subScribe = entry.getDynamicObject("e_subscribe");
            DynamicObjectCollection recUsers = subScribe.getDynamicObjectCollection("recuser");
            recUserSet.addAll(recUsers.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toSet()));
        }
        return recUserSet;
    }

    // 发出消息
    private List<Long> sendMessage(DynamicObject subscriber, DynamicObject bill) {

        MessageInfo message = new MessageInfo();
        String msg = ResManager.loadKDString("资金订阅", "SubscribeConsumeOppService_0", "tmc-fbd-business");
        message.setTag(msg);
        message.setTplScene(subscriber.getDynamicObject("tplscen").getString("number"));
        DynamicObjectCollection recUsers = subscriber.getDynamicObjectCollection("recuser");

        // Receivers already notified via another successful scheme on this record are removed; for
        // example receivers 1, 2, 3 with 2 already notified leave 1 and 3.
        List<Long> userIds = recUsers.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id"))
            .collect(Collectors.toList());
        Set<Long> subscribeRecUsers = getSubscribeRecUsers(bill);
        userIds.removeAll(subscribeRecUsers);
        // Returning the empty list without sending makes the caller record success with no
        // duplicate message.
        if (EmptyUtil.isEmpty(userIds)) {
            return userIds;
        }

        message.setUserIds(userIds);
        message.setType("message");
        // 查询单据
        String dataSource = bill.getDynamicObject("datasource").getString("number");
        message.setEntityNumber(dataSource);
        long billId = bill.getLong("billid");
        // When billid is empty the bill id is looked up by bill number through the entity's
        // configured bill-number field.
        if (EmptyUtil.isEmpty(billId)) {
            DynamicObject newBill = TmcDataServiceHelper.newDynamicObject(dataSource);
            String prop = ((BillEntityType) newBill.getDynamicObjectType()).getBillNo();
            bill =
                TmcDataServiceHelper.loadSingle(dataSource, "id", new QFilter[] {new QFilter(prop, "=", bill.getString("billno"))});
            billId = bill.getLong("id");
        }
        // The content URL opens the source bill form by entity number and primary key.
        message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=" + dataSource + "&pkId=" + billId);
        message.setBizDataId(billId);

        message.setTitle(msg);
        message.setContent(ResManager.loadKDString("资金订阅方案【%s】订阅成功，请及时查看。", "SubscribeConsumeOppService_1", "tmc-fbd-business",
            subscriber.getString("number")));

        // 发送消息
        long messageId = MessageCenterServiceHelper.sendMessage(message);
        // A non-empty message id means the send succeeded; otherwise null signals failure to the
        // caller.
        if (EmptyUtil.isNoEmpty(messageId)) {
            return userIds;
        }
        return null;
    }

    private static void deleteHistoryDatas() {
        // While the marker key exists the purge is skipped; the key is stored with a 60*60*24
        // timeout after each purge.
        boolean isConsume = cache.contains("consume");
        if (isConsume) {
            return;
        }
        // 删除历史已订阅的单据池数据
        QFilter filter = new QFilter("createtime", "<=", DateUtils.getLastMonth(new Date(), 2)).and(
            new QFilter("issubscribe", "=", true));
        DeleteServiceHelper.delete("fbd_billpool", new QFilter[] {filter});
        cache.put("consume", "consume", 60 * 60 * 24);
    }

}
