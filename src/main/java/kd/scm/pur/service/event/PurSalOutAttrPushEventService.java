package kd.scm.pur.service.event;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.LineTypeUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.business.PurSalOutStockHelper;

/**
 * @Description 将发货单附件面板中的附件复制到自动生成的下游单据中
 */
public class PurSalOutAttrPushEventService implements IEventServicePlugin {
    private static Log log = LogFactory.getLog(PurSalOutAttrPushEventService.class);

    /**
     * Target entity keys that getTargetKey returns and that are passed to the attachment copy as
     * the destination.
     */
    public static final String IM_PURRECEIVEBILL = "im_purreceivebill";
    public static final String PM_PURACCEPTBILL = "pm_puracceptbill";
    public static final String PM_RECEIPTNOTICE = "pm_receiptnotice";

    @Override
    public Object handleEvent(KDBizEvent evt) {
        // The cast assumes the event is an EntityEvent; any other event type throws
        // ClassCastException here.
        EntityEvent entityEvent = (EntityEvent) evt;
        List<String> businesskeys = entityEvent.getBusinesskeys();
        // Null or empty keys are logged and the event is returned before any query runs.
        if (CollectionUtils.isEmpty(businesskeys)) {
            log.info("param error");
            return evt.getEventId();
        }
        // 出库单中的附件
        List<Long> ids = businesskeys.stream().map(Long::valueOf).collect(Collectors.toList());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("pur_saloutstock"
                , "id,org,billno,businesstype.number businesstypenumber,materialentry.linetype linetype,materialentry.autorecbillno autorecbillno"
                , new QFilter[]{new QFilter("id", "in", ids)});

        // 查询缓存中是否存在默认的对内系统，若不存在则不处理
        DynamicObject billJointChannelCache = PurJointChannelHelper.getBillJointChannelCache("pur_saloutstock", ids.toArray());
        boolean hasDefaultJointChannel = PurJointChannelHelper.hasDefaultJointChannel(billJointChannelCache, "self");
        if (!hasDefaultJointChannel) {
            log.info("对接系统不是星瀚，不需要处理");
            return evt.getEventId();
        }
        Map<String, Map<Long, List<String>>> params = new HashMap<>(8);
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            // Example: rows (id 1, "A") and (id 1, "B") that both resolve to im_purreceivebill end
            // up as {"im_purreceivebill": {1: ["A", "B"]}}, because each row reads back the list
            // already stored for its id. A row with a null or empty number adds nothing, and an id
            // that never gets a number is left out.
            for (DynamicObject bill : dynamicObjects) {
                String targetEntity = getTargetKey(bill);
                Map<Long, List<String>> attrUploadMap = params.get(targetEntity);
                if (attrUploadMap == null) {
                    attrUploadMap = new HashMap<>(8);
                }
                Long id = bill.getLong("id");
                List<String> autorecbillnos = attrUploadMap.get(id);
                if (autorecbillnos == null) {
                    autorecbillnos = new ArrayList<>(8);
                }
                String autoBillNo = bill.getString("autorecbillno");
                if (autoBillNo != null && !autoBillNo.isEmpty()) {
                    autorecbillnos.add(autoBillNo);
                }

                if (CollectionUtils.isNotEmpty(autorecbillnos)) {
                    attrUploadMap.put(id, new ArrayList<>(autorecbillnos));
                }

                if (attrUploadMap != null && attrUploadMap.size() > 0) {
                    params.put(targetEntity, attrUploadMap);
                }
            }
            log.info("上传附件参数：param = {}", JSONObject.toJSONString(params));
            for (Map.Entry<String, Map<Long, List<String>>> param : params.entrySet()) {
                // The source and target attachment fields are both attachmentpanel, and each call
                // receives the bill-id-to-numbers map for one target entity.
                ScmcUtil.copyAttrmentRefToTarget("pur_saloutstock", param.getKey(), param.getValue(), "attachmentpanel", "attachmentpanel");
            }
        }
        return evt.getEventId();
    }

    /**
     * Checks run in a fixed order: acceptance line type first, then the PM/OM business type, then
     * the org's auto-generation parameters.
     */
    private String getTargetKey(DynamicObject dynamicObject) {
        boolean lineTypeacceptance = LineTypeUtil.isLineTypeacceptance(dynamicObject);
        if (lineTypeacceptance) {
            return PM_PURACCEPTBILL;
        }
        String businesstypeNumber = dynamicObject.getString("businesstypenumber");
        if (BussinessTypeUtils.isPmOmBussinessType(businesstypeNumber)) {
            // Only license mode types 2 and 4 route PM/OM business types to sfc_outreceive; all
            // other values give im_purreceivebill.
            int modeType = LicenseServiceHelper.getModeType();
            boolean isxk = modeType == 2 || modeType == 4;
            if (!isxk) {
                return IM_PURRECEIVEBILL;
            }
            return "sfc_outreceive";
        }
        Long orgId = dynamicObject.getLong("org");
        Collection<Long> unitOrgIds = new HashSet<>(16);
        unitOrgIds.add(orgId);
        Map<Long,Boolean> autoReceiptBill = PurSalOutStockHelper.verifyAutoReceiptBill(unitOrgIds);
        // Only this row's org is checked. allMatch on an empty stream is true, so if the helper
        // returns an empty map, the result counts as auto-receive.
        Boolean isAutoReceive=autoReceiptBill.values().stream().allMatch(row->row.booleanValue());

        Map<Long,Boolean> autoReceiptNoticeBill = PurSalOutStockHelper.verifyAutoReceiptNoticeBill(unitOrgIds);
        Boolean isAutoReceiptNoticeBill=autoReceiptNoticeBill.values().stream().allMatch(row->row.booleanValue());
        // Auto-receive takes priority over receipt notice, and the fallback is also
        // im_purreceivebill, so pm_receiptnotice is returned only when auto-receive is false and
        // receipt notice is true.
        if (isAutoReceive) {
            return IM_PURRECEIVEBILL;
        }
        if (isAutoReceiptNoticeBill) {
            return PM_RECEIPTNOTICE;
        }
        return IM_PURRECEIVEBILL;
    }
}
