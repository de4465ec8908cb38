/*
 * Handles entity events for scp_invoice bills. It gathers, per invoice, the entrypaybillno values
 * found on its entryentity1 rows and hands them to ScmcUtil.copyAttrmentRefToTarget, with
 * ap_finapbill as target and attachmentpanel as the panel key on both sides. Nothing is handed
 * over when the bills' joint channel is not the default self channel.
 */
package kd.scm.pur.service.event;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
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
import kd.bos.util.CollectionUtils;
import kd.scm.common.util.ScmcUtil;
import kd.scm.pur.business.PurJointChannelHelper;

public class PurInvoiceAttrPushEventService implements IEventServicePlugin {
    private static Log log = LogFactory.getLog(PurInvoiceAttrPushEventService.class);
    //    中台应付单
    public static final String AP_FINAPBILL = "ap_finapbill";
    @Override
    public Object handleEvent(KDBizEvent evt) {
        // The event is cast unchecked, so the subscription must deliver an EntityEvent. An empty
        // key list returns at once, and every key must parse as a long.
        EntityEvent entityEvent = (EntityEvent) evt;
        List<String> businesskeys = entityEvent.getBusinesskeys();
        if (CollectionUtils.isEmpty(businesskeys)) {
            log.info("param error");
            return evt.getEventId();
        }
        List<Long> ids = businesskeys.stream().map(Long::valueOf).collect(Collectors.toList());

        // Selecting the entry field yields one row per entryentity1 row, so an invoice id repeats
        // once per entry and the loop below merges these rows.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                "scp_invoice",
                "id,billno,entryentity1.entrypaybillno entrypaybillno",
                new QFilter[]{ new QFilter("id", "in", ids)});

        //对接渠道逻辑
        DynamicObject billJointChannelCache = PurJointChannelHelper.getBillJointChannelCache("scp_invoice", ids.toArray());
        // The channel check runs after the query, so the query is made even when the handler then
        // returns without work.
        boolean hasDefaultJointChannel = PurJointChannelHelper.hasDefaultJointChannel(billJointChannelCache, "self");
        if (!hasDefaultJointChannel) {
            log.info("对接系统不是星瀚，不需要处理");
            return evt.getEventId();
        }

        Map<String,Map<Long,List<String>>> params = new HashMap<>(8);
        if(!CollectionUtils.isEmpty(dynamicObjects)){
            // All rows go under the single ap_finapbill key. An invoice whose entries carry X, an
            // empty value and Y ends as {id: [X, Y]}. Blank numbers are dropped, and a repeated
            // number is kept once per occurrence.
            for( DynamicObject bill : dynamicObjects){
                String targetEntity = AP_FINAPBILL;
                Map<Long, List<String>> attrUploadMap = params.get(targetEntity);
                if (attrUploadMap == null) {
                    attrUploadMap = new HashMap<>(8);
                }
                Long id = bill.getLong("id");
                List<String> autorecbillnos = attrUploadMap.get(id);
                if(autorecbillnos == null){
                    autorecbillnos = new ArrayList<>(8);
                }

                String autoBillNo = bill.getString("entrypaybillno");
                if (autoBillNo != null && !autoBillNo.isEmpty()){
                    autorecbillnos.add(autoBillNo);
                }
                if (CollectionUtils.isNotEmpty(autorecbillnos)) {
                    attrUploadMap.put(id,new ArrayList<>(autorecbillnos));
                }
                // An invoice is added only once it holds a number. When none has one, params stays
                // empty and no copy call is made.
                if (attrUploadMap != null && attrUploadMap.size() > 0)  {
                    params.put(targetEntity,attrUploadMap);
                }
            }

            log.info("上传附件参数：param = {}", JSONObject.toJSONString(params));
            for (Map.Entry<String, Map<Long, List<String>>> param:params.entrySet()){
                ScmcUtil.copyAttrmentRefToTarget("scp_invoice",param.getKey(), param.getValue(),
                        "attachmentpanel","attachmentpanel");
            }
        }
        return evt.getEventId();
    }
}
