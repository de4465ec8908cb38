/*
 * Reacts to the event raised when purchase orders are activated or made valid. It waits for the
 * order-change bills pushed from those orders and confirms any that are still unconfirmed. It then
 * refreshes the collaborative purchase orders that match the orders' source bill numbers.
 * handleEvent drives this and passes the source numbers to updatePurOrderByCgChange, which
 * re-pushes mapped fields, recomputes totals and saves. updateOrderLogstatus then marks those
 * targets confirmed and sends their confirmation and logistics status back to their upstream
 * pm_purorderbill records. Every step runs synchronously inside the event call, including up to
 * three two-second waits.
 */
package kd.scm.pur.service.event;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.billfieldmapping.PbdBillColsMap;
import kd.scm.common.util.billfieldmapping.PbdBillfieldmappingUtils;

/**
 * 订单生效后，确认其下游的订单变更单并回写协同采购订单
 */
public class ActivePurOrderChangeEventService implements IEventServicePlugin {
    private static final Log log = LogFactory.getLog(ActivePurOrderChangeEventService.class);

    /**
     * Returns the event id in every case: after handling, after skipping for missing parameters,
     * or when the event is not an EntityEvent. Only the two entity/operation pairs checked below
     * lead to any work.
     */
    @Override
    public Object handleEvent(KDBizEvent e) {
        if (e instanceof EntityEvent) {
            EntityEvent event = (EntityEvent) e;
            String entityNumber = event.getEntityNumber();
            String operation = event.getOperation();
            List<String> businesskeys = event.getBusinesskeys();
            if (StringUtils.isBlank(entityNumber) || StringUtils.isBlank(operation) || businesskeys == null || businesskeys.size() == 0) {
                log.info("事件订阅的参数为空");
                return e.getEventId();
            }
            if ("pm_xpurorderbill".equals(entityNumber) && "active".equals(operation)
                    || "pm_xspurorderbill".equals(entityNumber) && "bizvalid".equals(operation)) {
                // Each business key must parse as a long, otherwise NumberFormatException leaves
                // the handler.
                List<Long> ids = businesskeys.stream().map(item -> Long.parseLong(item)).collect(Collectors.toList());
                if (ids == null) {
                    log.info("事件订阅的参数为空");
                    return e.getEventId();
                }
                HashSet<Long> purOrdChangesSet = null;
                AtomicInteger attempt = new AtomicInteger(1);
                final int maxRetry = 3;
                final long sleepMillis = 2000;
                StringBuilder exceptionMessage = new StringBuilder();
                // Polls the tracker because the change bills may not be linked yet when the event
                // fires. At most three lookups run, since only attempts 1, 2 and 3 pass the
                // getAndIncrement test. The loop stops early once the count of change bills equals
                // the count of orders: with 2 orders and 2 linked pur_ordchange ids it ends after
                // the first lookup. Each lookup is followed by a 2000 ms sleep, so a run that
                // never matches waits about 6 s. The source entity passed is pm_xpurorderbill for
                // both event types.
                while (attempt.getAndIncrement() <= maxRetry
                        && (purOrdChangesSet==null || purOrdChangesSet.size()!=ids.size())) {
                    //查找订单下推生成的订单变更单
                    Map<String, HashSet<Long>> findTargetPurOrdChanges = BFTrackerServiceHelper.findTargetBills("pm_xpurorderbill", ids.toArray(new Long[]{}));
                    // A null result map or a missing pur_ordchange key leaves the set null, which
                    // keeps the loop going.
                    purOrdChangesSet = findTargetPurOrdChanges==null?null:findTargetPurOrdChanges.get("pur_ordchange");
                    if (log.isDebugEnabled()){
                        log.debug("@@@ActivePurOrderChangeEventService，第几次重试："+attempt.get());
                    }
                    try {
                        Thread.sleep(sleepMillis);
                    } catch (InterruptedException ex) {
                        // An interrupt adds its message to the warning logged after the loop and
                        // is kept on the thread, so the remaining retries no longer sleep.
                        exceptionMessage.append(ex.getMessage());
                        Thread.currentThread().interrupt();
                    }
                }
                // Logged at warn level on every run, with an empty message when no interrupt
                // occurred.
                if (log.isWarnEnabled()){
                    log.warn("exceptionMessage:{}",exceptionMessage);
                }
                // With no change bill found on any lookup the filter matches nothing and no
                // confirmation is sent.
                QFilter qFilter = new QFilter("id", "in", purOrdChangesSet == null ? new HashSet<Long>() : purOrdChangesSet);
                qFilter.and("cfmstatus", "=", "A");
//                cfmstatus=A 未确认
                DynamicObjectCollection scpOrdChangeDynArray = QueryServiceHelper.query("pur_ordchange", "id", new QFilter[]{qFilter});
                // Only change bills still at status A are collected, so bills already confirmed
                // are not sent again.
                if (!CollectionUtils.isEmpty(scpOrdChangeDynArray)) {
                    // The operation runs with isStrict false and ishasright true. The ids come
                    // from pur_ordchange, but agreeorderchange is run on scp_ordchange with the
                    // same ids. A failed result is only logged, and the write-back below still
                    // runs.
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("isStrict", "false");
                    option.setVariableValue("ishasright", String.valueOf(true));
                    List<Long> idList = new ArrayList<>(8);
                    for (DynamicObject dynamicObject : scpOrdChangeDynArray) {
                        idList.add(dynamicObject.getLong("id"));
                    }
                    OperationResult confirmPurOrder = OperationServiceHelper.executeOperate("agreeorderchange", "scp_ordchange", idList.toArray(), option);
                    if (!confirmPurOrder.isSuccess()) {
                        String errorInfoDetails = ExceptionUtil.getErrorInfoDetails(confirmPurOrder.getAllErrorOrValidateInfo());
                        log.info("@@@ActivePurOrderChangeEventService:purOrdChange failed to confirm,reason:" + errorInfoDetails);
                    }
                }

                //获取订单的来源标识
                List<String> billnos = new ArrayList<>(8);
                // The orders are read again to collect their sourceno values, because
                // updatePurOrderByCgChange matches collaborative orders on these source bill
                // numbers.
                QFilter orderFilter = new QFilter("id", "in", ids.toArray());
                DynamicObjectCollection bills = QueryServiceHelper.query("pm_xpurorderbill",
                        "id,billno,sourceid,sourceno,confirmstatus", new QFilter[]{orderFilter});
                for (DynamicObject bill : bills) {
                    long sourceId = bill.getLong("sourceid");
                    //0为手工新增的，不需要更新
                    if (0L != sourceId) {
                        billnos.add(bill.getString("sourceno"));
                    }
                }
                // The billnos key is the one updatePurOrderByCgChange reads. When no order has a
                // source, nothing is pushed.
                if (CollectionUtils.isNotEmpty(billnos)){
                    Map<String, List<String>> orderBillnosMap = new HashMap<>(8);
                    orderBillnosMap.put("billnos", billnos);
                    updatePurOrderByCgChange(orderBillnosMap);
                }
            }
        } else {
            log.info("事件订阅绑定的事件定义不是操作事件");
        }
        return e.getEventId();
    }

    /**
     * Requires a map whose billnos entry lists pm_purorderbill bill numbers. A null or empty map,
     * or a missing or empty list, only logs and returns. It also returns early when there is no
     * enabled field mapping from pm_purorderbill to pur_order, or when no target bill carries one
     * of those numbers.
     */
    public static void updatePurOrderByCgChange(Map<String, List<String>> purOrderMap) {
        if (purOrderMap == null || purOrderMap.size() == 0) {
            log.info("PbdBillfieldmappingUtils updatePurOrderByOm请求参数错误");
            return;
        }
        List<String> orderNos = purOrderMap.get("billnos");
        log.info("PbdBillfieldmappingUtils updatePurOrderByOm请求参数" + SerializationUtils.toJsonString(purOrderMap));
        if (CollectionUtils.isEmpty(orderNos)) {
            log.info("PbdBillfieldmappingUtils updatePurOrderByOm请求参数错误");
            return;
        }
        String sourceKey = "pm_purorderbill";
        String tarentityentry = "materialentry";
        PbdBillColsMap pbdBillObjs = PbdBillfieldmappingUtils.getEnableBFMBillObjs(sourceKey, "pur_order");
        if (pbdBillObjs == null) {
            log.info("PbdBillfieldmappingUtils 未找到协同采购订单，不需要下推:" + sourceKey);
            return;
        }
        String targetBill = pbdBillObjs.getTargetBill();
        List<Long> purOrderListId = new ArrayList<>(8);
        // Target bills are matched by billno, so each collaborative order must share its source
        // order's bill number. The DataSet is closed by try-with-resources.
        try (DataSet dataset = QueryServiceHelper.queryDataSet("kd.scm.common.util.billfieldmapping.PbdBillfieldmappingUtils.updatePurOrderByCgChange",
                targetBill, "id,billno", new QFilter("billno", "in", orderNos).toArray(), null)) {
            for (Row row : dataset) {
                purOrderListId.add(row.getLong("id"));
            }
        }
        if (CollectionUtils.isEmpty(purOrderListId)) {
            log.info("PbdBillfieldmappingUtils pbdBillObjs 为空:" + sourceKey);
            return;
        }
        StringBuilder srcSelectField = pbdBillObjs.getSrcSelectField();
        log.info("PbdBillfieldmappingUtils updatePurOrderByOm srcSelectField,{}", srcSelectField.toString());
        // Source rows are read with the field list built from the mapping, so pushTargetBill can
        // copy the mapped columns into the materialentry entries of the matched target ids.
        DynamicObjectCollection sourceQuerys = QueryServiceHelper.query(sourceKey, srcSelectField.toString(),
                new QFilter("billno", "in", orderNos).toArray());
        List<DynamicObject> purBillList = PbdBillfieldmappingUtils.pushTargetBill(tarentityentry, pbdBillObjs,
                targetBill, sourceQuerys, purOrderListId, true);
        if (!CollectionUtils.isEmpty(purBillList)) {
            //重新汇总分录数量
            for (DynamicObject dy : purBillList) {
                // sumqty is rebuilt from the entries after the push: entry quantities 2 and 3.5
                // give 5.5, and a bill with no entries gets zero.
                BigDecimal sumQty = BigDecimal.ZERO;
                DynamicObjectCollection entrydys = dy.getDynamicObjectCollection(tarentityentry);
                for (DynamicObject entrydy : entrydys) {
                    BigDecimal qty = entrydy.getBigDecimal("qty");
                    sumQty = sumQty.add(qty);
                }
                dy.set("sumqty", sumQty);
            }
            // Saved here with the pushed values, then saved again inside updateOrderLogstatus
            // after the status change.
            SRMStoreDataTraceHelper.saveStoreData(purBillList.toArray(new DynamicObject[0]));
            updateOrderLogstatus(purBillList);
        }
    }

    /**
     * Sets every given bill to cfmstatus B, lets OrderUtil.updateOrderCfmStatus act on them, and
     * saves. For each bill it then looks up its pm_purorderbill sources and makes two service
     * calls. The status values are read after updateOrderCfmStatus, so whatever that call leaves
     * on the bill is what goes upstream.
     */
    public static void updateOrderLogstatus(List<DynamicObject> dynamicObjects) {
        // Both parameter maps are reused across bills. ids and status are overwritten on each
        // iteration before the calls, so each pair of calls carries only the current bill's
        // values.
        Map<Object, Object> logStatusParams = new HashMap<>();
        Map<Object, Object> cfmStatusParams = new HashMap<>();
        for (DynamicObject srcBill : dynamicObjects) {
            srcBill.set("cfmstatus", "B");
        }
        OrderUtil.updateOrderCfmStatus(dynamicObjects.toArray(new DynamicObject[0]), false);
        SRMStoreDataTraceHelper.saveStoreData(dynamicObjects.toArray(new DynamicObject[0]));
        //将确认状态和物流状态回写到来源订单
        for (DynamicObject srcBill : dynamicObjects) {
            Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("pur_order",
                    new Long[]{(Long) srcBill.getPkValue()});
            Set<Long> setId = sourceBills.get("pm_purorderbill");
            // A bill with no tracked pm_purorderbill source is skipped without any service call.
            if (null != setId) {
                List<Long> poBillPks = new ArrayList<>(setId);
                logStatusParams.put("ids", poBillPks);
                cfmStatusParams.put("ids", poBillPks);
                logStatusParams.put("status", srcBill.get("logstatus"));
                cfmStatusParams.put("status", srcBill.get("cfmstatus"));
                DispatchServiceHelper.invokeBizService("scmc", "pm", "PmSupColService", "upOrderConfirmStatus",
                        new Object[]{cfmStatusParams});
                DispatchServiceHelper.invokeBizService("scmc", "pm", "PmSupColService", "upLogisticsStatus",
                        new Object[]{logStatusParams});
            }
        }
    }
}
