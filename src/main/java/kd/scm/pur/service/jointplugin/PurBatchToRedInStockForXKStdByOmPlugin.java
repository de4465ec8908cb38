/*
 * Sends received-material return data from purchase receipt bills through the "isc" service and
 * then writes the returned downstream bill numbers and ids back onto the receipt entries.
 * getDynamicObjects keeps only bills whose srctype, receipttype and cfmstatus pass its filters.
 * assembleJointParam maps each entry through pur_modulereceipt to a downstream bill and entry, and
 * builds one detail per saloutentryid. It splits the details into numbered groups so that no group
 * repeats an entryId, then nests them in the request. callBack reads the JSON result keyed by
 * saloutentryid, throws if any entry reports an error, and otherwise stamps "CGRK" plus the
 * returned number and ids on the matching entries and saves them.
 */
package kd.scm.pur.service.jointplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CommonUtil;

public final class PurBatchToRedInStockForXKStdByOmPlugin extends AbstractCustomParamPlugin {
    /**
     * Sent as the outer actionName of the request, wrapping the inner action name
     * "doIerp2InStock".
     */
    private static String xkActionName = "Kingdee.K3.SCM.CQ.ServicesStub.DynamicScmService.ProcessRequest.common.kdsvc";
    /**
     * Sent as "billstatus" and as the value stored for every org number in "billstatus1".
     */
    private static String stockStatus = "C";

    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        // A bill is kept only if it passes all three filters in turn: srctype "1", receipttype "1"
        // or "3", and cfmstatus "B" or "E".
        List<DynamicObject> objList = super.loadDynamicObjects(pkIds);
        // 按单据来源过滤
        objList = objList.stream().filter(dy -> "1".equals(dy.getString("srctype"))).collect(Collectors.toList());
        // 按收货类型过滤
        objList = objList.stream().filter(dy -> "1".equals(dy.getString("receipttype")) || "3".equals(dy.getString("receipttype"))).collect(Collectors.toList());
        // 按单据状态过滤
        objList = objList.stream().filter(dy -> "B".equals(dy.getString("cfmstatus")) || "E".equals(dy.getString("cfmstatus"))).collect(Collectors.toList());
        return objList;
    }

    public ScMultiParamArgs assembleJointParam(List<DynamicObject> providerBillObjList) {
        // A null or empty list yields null, which means no request; null is also returned further
        // down when no entry survives.
        if(CollectionUtils.isEmpty(providerBillObjList)) return null;

        ScMultiCosmicIscParamArgs multiCosmicIscParamArgs = new ScMultiCosmicIscParamArgs();

        // 退货数据: key:销售出库单子表id，value: 数据map
        Map<String, Object> dataMap = new HashMap<>(8);
        Map<String, String> orgStatusMap = new HashMap<>(8);
        // Collects the source bill ids from all entries of all bills, skipping blank ones; a
        // non-numeric id makes Long.parseLong throw.
        List<Long> srcbillids = new ArrayList<>();
        for (DynamicObject dynamicObject : providerBillObjList) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("materialentry");
            for (DynamicObject dyentry : dynamicObjectCollection) {
                String srcbillid = dyentry.getString("srcbillid"); //源头单据id
                if (StringUtils.isNotBlank(srcbillid)) {
                    srcbillids.add(Long.parseLong(srcbillid));
                }
            }
        }
        QFilter qf = new QFilter("id", "in", srcbillids);
        DynamicObject[] dys = BusinessDataServiceHelper.load("pur_modulereceipt", "id,materialentry.id,materialentry.downstreambillno,materialentry.downstreambillentryid,materialentry.downstreambillid", new QFilter[]{qf});
        // Both maps are keyed by the pur_modulereceipt entry id as text and are later looked up
        // with a provider entry's srcbillentryid; if an id repeats, the last put wins.
        Map<String, String> srcbillIdMap = new HashMap<>(8); //源头单据分录和下游单据的映射关系
        Map<String, String> srcentryIdMap = new HashMap<>(8); //源头单据分录和下游单据分录的映射关系
        for (DynamicObject dy : dys) {
            DynamicObjectCollection dyentrys = dy.getDynamicObjectCollection("materialentry");
            for (DynamicObject dyentry : dyentrys) {
                Long pkId = dyentry.getLong("id");
                String downstreambillid = dyentry.getString("downstreambillid");
                srcbillIdMap.put(pkId.toString(), downstreambillid);
                String downstreambillentryid = dyentry.getString("downstreambillentryid");
                srcentryIdMap.put(pkId.toString(), downstreambillentryid);
            }
        }
        for (DynamicObject dynamicObject : providerBillObjList) {
            DynamicObject orgDyn = dynamicObject.getDynamicObject("org");
            // One org number maps to one status, so several bills of the same org collapse into
            // one key.
            orgStatusMap.put(orgDyn.getString("number"), stockStatus); //组织的编码和状态值的映射关系
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("materialentry");
            String replenishtype = dynamicObject.getString("receipttype"); //收货类型
            for (DynamicObject dyentry : dynamicObjectCollection) {
                Map<String, Object> detailMap = new HashMap<>(8); //明细层

                // 过滤掉无用的数据
                String srcbillentryid = dyentry.getString("srcbillentryid"); //源头单据分录id
                // Entries whose source entry has no recorded downstream entry or bill are dropped
                // from the request.
                String srcEntryId = srcentryIdMap.get(srcbillentryid); //下游单据分录id
                if(StringUtils.isBlank(srcEntryId))
                    continue;
                String srcBillId = srcbillIdMap.get(srcbillentryid); //下游单据id
                if(StringUtils.isBlank(srcBillId))
                    continue;
                BigDecimal recieveQty = CommonUtil.getBigDecimalPro(dyentry.get("receiptqty")); //本次收货数量

                // This id becomes the dataMap key, so two entries with the same saloutentryid
                // leave only the later one's detail.
                String entryIdStr = String.valueOf(dyentry.getLong("saloutentryid")); // 销售出库分录主键
                String billIdStr = String.valueOf(dyentry.getLong("saloutid")); // 销售出库单主键
                String billNoStr = dyentry.getString("saloutnum"); // 销售出库单号

                DynamicObject unit = dyentry.getDynamicObject("unit");
                if(unit!=null){
                    detailMap.put("unit", unit.getString("number"));
                }
                DynamicObject basicunit = dyentry.getDynamicObject("basicunit");
                if(basicunit!=null){
                    detailMap.put("basicunit", basicunit.getString("number"));
                }
                detailMap.put("entryId", srcEntryId); // 下游单据分录主键
                detailMap.put("billid", srcBillId); // 下游单据主键
                detailMap.put("qty", recieveQty); // 退货数量
                detailMap.put("srcEntryId", entryIdStr); // 销售出库分录主键
                detailMap.put("srcBillId", billIdStr); // 销售出库单主键
                detailMap.put("srcBillNo", billNoStr); // 销售出库单号
                // receipttype "1" sends mrMode "B"; any other value, such as "3", sends "A".
                if("1".equals(replenishtype)){
                	detailMap.put("mrMode", "B");
                }else {
                	detailMap.put("mrMode", "A");
                }
                // Each detail carries the downstream ids as entryId and billid, and the sales-out
                // ids as srcEntryId and srcBillId.
                dataMap.put(entryIdStr, detailMap);
            }
        }
        // 没有有效的数据，不再触发接口
        if(!dataMap.isEmpty()){
            // Holds the group lists under keys made of srcBillId plus a pass number, alongside the
            // scalar keys added after the loop.
            Map<String, Object> groupedData = new HashMap<>(); // 最终传递的数据
            // 以biillId分组的形式展示
            Collection<Object> values = dataMap.values();
            List<Object> valueList = new ArrayList<>(values);
            int num = 0;
            // Each pass places at least the first detail of every new group key, so the leftover
            // list shrinks and the loop ends. Example: three details with srcBillId 100 and
            // entryIds 7, 7, 8 give key "1001" holding 7 and 8 in pass 1, then key "1002" holding
            // the second 7 in pass 2.
            while(!valueList.isEmpty()){
                num++;
                valueList = setGroupedData(valueList, groupedData, num);
            }
            groupedData.put("source", "batchReturn");
            groupedData.put("billstatus1", orgStatusMap);
            groupedData.put("billstatus", stockStatus);

            // The inner payload names the target "inware", the source "pur_outstock" and the
            // action, with the grouped data under "data".
            Map<String, Object> param = new HashMap<>();
            param.put("tobilltype", "inware");
            param.put("billtype", "pur_outstock");
            param.put("data", groupedData);
            param.put("action", "doIerp2InStock");
            param.put("code", "200");

            // 使用ISC传递
            multiCosmicIscParamArgs.getStdDelegate().setCloudId("isc");
            multiCosmicIscParamArgs.getStdDelegate().setAppId("iscb");
            multiCosmicIscParamArgs.getStdDelegate().setServiceName("IscApicService");
            multiCosmicIscParamArgs.getStdDelegate().setMethodName("invokeScriptApi2");
            multiCosmicIscParamArgs.setIscExecuteServiceNumber(this.getScDataChannelInfo().getIscLinkNumber());
            multiCosmicIscParamArgs.setIscSourceType("isc_data_copy_trigger");
            multiCosmicIscParamArgs.setIscSourceNumber("KD_SRM_XKSDK_INVOKER_API");

            // The final shape is {params:{#data:[{actionName},{data:param}],
            // #needCheckAuthInfo:1}, actionName:xkActionName}; the two list elements stay in this
            // order.
            List<Object> paramsXK = new ArrayList<>(1);
            Map<String,Object> actionParam = new HashMap<>(1);
            actionParam.put("actionName", "doIerp2InStock");
            paramsXK.add(actionParam);
            Map<String,Object> dataParam = new HashMap<>(1);
            dataParam.put("data", param);
            paramsXK.add(dataParam);

            Map<String,Object> params = new HashMap<>(1);
            params.put("#data", paramsXK);
            params.put("#needCheckAuthInfo", 1);
            Map<String,Object> paramsOut = new HashMap<>(1);
            paramsOut.put("params", params);
            paramsOut.put("actionName", xkActionName);

            multiCosmicIscParamArgs.putCustomMap("data", paramsOut);
            // The args are serialized only when info logging is on, so the JSON is not built
            // otherwise.
            if(logger.isInfoEnabled()){
                logger.info("ScpOrderConfirmForEasPlugin#multiCosmicIscParamArgs:{}", SerializationUtils.toJsonString(multiCosmicIscParamArgs));
            }
            return multiCosmicIscParamArgs;
        }
        return null;
    }

    /**
     * Puts each detail into the list for its srcBillId and pass number unless that list already
     * holds its entryId. It returns the details that were not placed so the caller can run another
     * pass. It fills groupedData in place and assumes every value is a map and every group value
     * is a list.
     */
    private List<Object> setGroupedData(List<Object> values, Map<String, Object> groupedData, int num){
        List<Object> unDoData = new ArrayList<>();
        for(Object o : values){
            Map<String, Object> data = (Map<String, Object>)o;
            String srcBillId = String.valueOf(data.get("srcBillId"));
            String entryId = String.valueOf(data.get("entryId"));
            String groupKey = srcBillId + num;
            List<Map<String, Object>> list = (List<Map<String, Object>>)groupedData.get(groupKey);
            if(list == null){
                list = new ArrayList<>();
                list.add(data);
                groupedData.put(groupKey, list);
            }else{
                // 不存在才put
                boolean present = list.stream().filter(l -> l.get("entryId").equals(entryId)).findAny().isPresent();
                if(!present){
                    list.add(data);
                    groupedData.put(groupKey, list);
                }else{
                    unDoData.add(data);
                }
            }
        }
        return unDoData;
    }

    @Override
    public void callBack(MultiDataHandleResult scDataHandleResult) {
        // The base callback runs first; the write-back below happens only when the call succeeded.
        super.callBack(scDataHandleResult);
        String message = scDataHandleResult.getMessage(); //调用结果
        // 如果调用成功了，更新单据 --下游单据编号
        if (scDataHandleResult.isSuccess()) {
            if (StringUtils.isBlank(message)) return;
            // The result is expected as {"result": {saloutentryid: {error, billnumber, XKBillId,
            // XKBillEntryId}}}; a blank message, null map or missing "result" ends the method
            // quietly.
            Map<String, Object> resultMap = SerializationUtils.fromJsonString(message, Map.class); //调用结果
            if (resultMap == null) return;
            Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
            List<Long> saloutentryidList = new ArrayList<>(8);
            if (result == null) return;
            StringBuilder sberror = new StringBuilder();
            // 判断是否调用成功数据
            for (Map.Entry<String, Object> entry : result.entrySet()) {
                String saloutentryid = entry.getKey();
                Map<String, Object> billMap = (Map<String, Object>) entry.getValue();

                String error = billMap.get("error") == null ? "" : billMap.get("error").toString();
                sberror.append(error);
                saloutentryidList.add(Long.parseLong(saloutentryid));
            }
            // Any non-empty error aborts the whole write-back, including entries that reported no
            // error.
            if (sberror != null && sberror.length() > 0) {
                String errorMessage = ResManager.loadKDString("用料收货单审核自动下推采购入库单异常：", "PurBatchToInStockForXKStdByOmPlugin_0", "scm-pur-mservice", new Object[0]);
                StringBuilder sb = new StringBuilder();
                sb.append(errorMessage).append(sberror);
                throw new KDBizException(sb.toString());
            }
            // Loads receipts with entries linked to the returned sales-out entries; entries not in
            // the result are skipped by the map lookup below.
            QFilter qf = new QFilter("materialentry.saloutentryid", "in", saloutentryidList);
            DynamicObject[] dys = BusinessDataServiceHelper.load("pur_modulereceipt", "id,materialentry.id,materialentry.saloutentryid,materialentry.downstreambilltype,materialentry.downstreambillno,materialentry.downstreambillentryid,materialentry.downstreambillid", new QFilter[]{qf});
            for (DynamicObject dy : dys) {
                DynamicObjectCollection dyentrys = dy.getDynamicObjectCollection("materialentry");
                for (DynamicObject dyentry : dyentrys) {
                    if (dyentry.get("saloutentryid") == null) continue; //销售出库分录id

                    Long saloutentryid = dyentry.getLong("saloutentryid"); //销售出库分录id
                    Map<String, Object> billMap = (Map<String, Object>) result.get(String.valueOf(saloutentryid));
                    if (billMap == null) continue;
                    // A missing value becomes an empty string and still overwrites what the entry
                    // held before.
                    String billNumber = billMap.get("billnumber") == null ? "" : billMap.get("billnumber").toString();
                    String xkBillId = billMap.get("XKBillId") == null ? "" : billMap.get("XKBillId").toString();
                    String xkBillEntryId = billMap.get("XKBillEntryId") == null ? "" : billMap.get("XKBillEntryId").toString();
                    dyentry.set("downstreambilltype", "CGRK");
                    dyentry.set("downstreambillno", billNumber);
                    dyentry.set("downstreambillentryid", xkBillEntryId);
                    dyentry.set("downstreambillid", xkBillId);
                }
            }
            // Saving happens only when at least one receipt was loaded, even if none of its
            // entries matched the result.
            if (dys != null && dys.length > 0) {
                SRMStoreDataTraceHelper.saveStoreData(dys);
            }
        }
    }
}
