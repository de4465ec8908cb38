/*
 * Turns rows of joined sales outbound data, whose fields carry a "1" suffix, into the parameter
 * map for a push from purchase orders to stock bills. For each row with purchase order ids it
 * records the order's entry ids and builds one info map whose keys end in "_" plus the order entry
 * id. It also collects the outbound entry ids. After the loop it reads the generated bill status
 * from an org-level parameter and adds the fixed entries.
 */
package kd.scm.pur.service.jointplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.helper.multisystemjoint.param.MultiCustomParam;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pur.business.PurBatchStockHelper;

public class PurBatchStockPushParamAssmbleUtil {

    /**
     * A null custom parameter leaves the transfer map null and botpNumber as an empty string; an
     * absent botpNumber key yields null.
     */
    public static Map<String, Object> buildPushParam(MultiCustomParam multiCustomParam, List<DynamicObject> dynamicObjects,String sourceEntity,String targetEntity) {
        Map<String, String> transferPropertyMap = null;
        String botpNumber = "";
        if (multiCustomParam != null) {
            String transferPropertyMapStr = (String) multiCustomParam.get("transferPropertyMap");
            if (StringUtils.isNotBlank(transferPropertyMapStr)) {
                transferPropertyMap = (Map<String, String>) JSON.parseObject(transferPropertyMapStr, Map.class);
            }
            botpNumber = (String) multiCustomParam.get("botpNumber");
        }
        Map<String, String> batchExtEntryPro = PurBatchStockHelper.assembleBatchExtEntryPro();

        LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap = new LinkedHashMap<>(1024);
        Map<Long, Collection<Long>> pushOrderData = new LinkedHashMap<>(1024);
        Set<String> salOutEntryIds = new HashSet<>(1024);
        for (DynamicObject bill : dynamicObjects) {
            String poEntryId = bill.getString("poentryid1");
            String poBillId = bill.getString("pobillid1");
            // Rows without an order id or order entry id contribute nothing at all, not even their
            // outbound entry id.
            if (poEntryId.isEmpty() || poBillId.isEmpty()) {
                continue;
            }

            // 采购单和采购单分录映射
            // Maps order id to its entry ids. The LinkedHashMap keeps first-seen order, and the
            // set drops repeated entries.
            Collection<Long> poEntryIdSet = pushOrderData.get(Long.parseLong(poBillId));
            if (poEntryIdSet == null) {
                poEntryIdSet = new HashSet<Long>(1024);
                poEntryIdSet.add(Long.parseLong(poEntryId));
                pushOrderData.put(Long.parseLong(poBillId), poEntryIdSet);
            } else {
                poEntryIdSet.add(Long.parseLong(poEntryId));
                pushOrderData.put(Long.parseLong(poBillId), poEntryIdSet);
            }

            // 采购单分录和出库单信息映射
            List<Map<String, String>> salOutInfos = rowSalOutInfoMap.get(poEntryId);
            // Example: order entry "55" with quantity 3.5 and lot "L1" gives {"qty_55": "3.5",
            // "lot_55": "L1", ...}.
            Map<String, String> salOutInfoMap = new LinkedHashMap<>(1024);

            // 添加出库数量
            BigDecimal receiveqty = bill.getBigDecimal("receiveqty1");
            // A zero or negative quantity leaves out the qty key entirely.
            if (receiveqty.compareTo(BigDecimal.ZERO) > 0) {
                salOutInfoMap.put("qty_" + poEntryId, receiveqty.toPlainString());
            }

            // 添加出库单信息、批次号及日期
            String saloutNo = bill.getString("billno1");
            String saloutId = bill.getString("billid1");
            String saloutEntryId = bill.getString("entryid1");
            // The outbound entry id is added to the set before any emptiness check, unlike the
            // info map below.
            salOutEntryIds.add(saloutEntryId);
            String suplot1 = bill.getString("suplot1");
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date proddate1 = bill.getDate("proddate1");
            Date duedate1 = bill.getDate("duedate1");
            String lot = bill.getString("lot1");
             if(StringUtils.isNotEmpty(lot)){
                 salOutInfoMap.put("lot_" + poEntryId, lot);
             }
            if(StringUtils.isNotEmpty(saloutNo)){
                salOutInfoMap.put("saloutNo_" +poEntryId,saloutNo);
            }
            if(StringUtils.isNotEmpty(saloutId)){
                salOutInfoMap.put("saloutId_" +poEntryId,saloutId);
            }
            if(StringUtils.isNotEmpty(saloutEntryId)){
                salOutInfoMap.put("saloutEntryId_" +poEntryId,saloutEntryId);
            }
            if(StringUtils.isNotEmpty(suplot1)){
                salOutInfoMap.put("suplot_" +poEntryId,suplot1);
            }
            if(null != proddate1 && StringUtils.isNotEmpty(sf.format(proddate1))){
                salOutInfoMap.put("proddate_" +poEntryId,sf.format(proddate1));
            }
            if(null != duedate1 && StringUtils.isNotEmpty(sf.format(duedate1))){
                salOutInfoMap.put("duedate_" +poEntryId,sf.format(duedate1));
            }
            // Later puts overwrite earlier ones, so a transfer-property key that matches a batch
            // extension key or a fixed key replaces that value.
            Map<String, String> autoExtStockBill = SDKTransferHelper.executeTransfer(bill, batchExtEntryPro);
            for (Map.Entry<String, String> entry : autoExtStockBill.entrySet()) {
                salOutInfoMap.put(entry.getKey() + "_" + poEntryId, entry.getValue());
            }
            // 处理框架的自定义属性
            if (transferPropertyMap != null) {
                Map<String, String> transferPropertyBill = SDKTransferHelper.executeTransfer(bill, transferPropertyMap, false);
                if (!transferPropertyBill.isEmpty()) {
                    for (Map.Entry<String, String> proDataEntry : transferPropertyBill.entrySet()) {
                        salOutInfoMap.put(proDataEntry.getKey() + "_" + poEntryId, proDataEntry.getValue());
                    }
                }
            }
            // Two rows for the same order entry append two maps to one list, and the LinkedHashMap
            // keeps order entries in the order they were first seen.
            if (salOutInfos == null) {
                salOutInfos = new ArrayList<>(64);
            }
            salOutInfos.add(salOutInfoMap);
            rowSalOutInfoMap.put(poEntryId, salOutInfos);
        }

        //取单据中的组织id，按组织读取生成单据状态参数
        Set<String> recOrgIdSet = new HashSet<>(8);
        String orgId="";
        for (DynamicObject bill : dynamicObjects) {
            Object org = bill.get("org1");
            if (org instanceof DynamicObject){
                orgId = ((DynamicObject) org).getString("id");
                recOrgIdSet.add(orgId);
            }else{
                // For a non-object org, String.valueOf is used, so a null org becomes the string
                // "null".
                orgId = String.valueOf(org);
                recOrgIdSet.add(orgId);
            }
        }
        Map<String, Object> toStockParamMap = new HashMap<>(8);
        Map<String, String> billstatusMap = ParamUtil.getParam("eae607fb000143ac", "recbillstatus", recOrgIdSet);
        // billstatus is added only when the parameter returned a value for that org.
        if(billstatusMap.containsKey(orgId)){
            toStockParamMap.put("billstatus", billstatusMap.get(orgId));
        }
        toStockParamMap.put("sourceEntity", sourceEntity);
        toStockParamMap.put("targetEntity", targetEntity);
        toStockParamMap.put("pushOrderData", pushOrderData);
        toStockParamMap.put("rowSalOutInfoMap", rowSalOutInfoMap);
        toStockParamMap.put("salOutEntryIds", salOutEntryIds);
        // needWriteBillNo is always false.
        toStockParamMap.put("needWriteBillNo", Boolean.FALSE);
        toStockParamMap.put("botpNumber", botpNumber);
        return toStockParamMap;
    }
}
