/*
 * Sends transfer-return data from purchase receipt bills with srctype "2" through the "isc"
 * service and writes the returned downstream bill number and ids back onto the entries.
 * getDynamicObjects narrows the loaded bills. assembleJointParam reads each entry's transfer bill
 * and entry ids directly from its own fields, skips zero quantities, and keys each detail by the
 * entry's own id. It groups the details by their own bill id in a single pass and nests them in
 * the request under action "doIerpTransferReturn". callBack reads the result keyed by entry id,
 * throws on any reported error, and otherwise stamps "ZJDB" and the returned values on those
 * entries before saving.
 */
package kd.scm.pur.service.jointplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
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

public final class PurBatchToRedTransferReturnForXKStdByOmPlugin extends AbstractCustomParamPlugin {
    /**
     * Sent as the outer actionName that wraps the inner action name.
     */
    private static String xkActionName = "Kingdee.K3.SCM.CQ.ServicesStub.DynamicScmService.ProcessRequest.common.kdsvc";
    /**
     * Sent as "billstatus" and as the value for every org number in "billstatus1".
     */
    private static String stockStatus = "C";

    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        // A bill survives only if srctype is "2", receipttype is "1" or "3", and cfmstatus is "B"
        // or "E".
        List<DynamicObject> objList = super.loadDynamicObjects(pkIds);
        // 按单据来源过滤
        objList = objList.stream().filter(dy -> "2".equals(dy.getString("srctype"))).collect(Collectors.toList());
        // 按收货类型过滤
        objList = objList.stream().filter(dy -> "1".equals(dy.getString("receipttype")) || "3".equals(dy.getString("receipttype"))).collect(Collectors.toList());
        // 按单据状态过滤
        objList = objList.stream().filter(dy -> "B".equals(dy.getString("cfmstatus")) || "E".equals(dy.getString("cfmstatus"))).collect(Collectors.toList());
        return objList;
    }

    public ScMultiParamArgs assembleJointParam(List<DynamicObject> providerBillObjList) {
        // A null or empty list means no request; null is also returned when every entry is
        // filtered out.
        if(CollectionUtils.isEmpty(providerBillObjList)) return null;

        ScMultiCosmicIscParamArgs multiCosmicIscParamArgs = new ScMultiCosmicIscParamArgs();

        // 退货数据: key:当前分录id，value: 数据map
        Map<String, Object> dataMap = new HashMap<>(8);
        Map<String, String> orgStatusMap = new HashMap<>(8);

        for (DynamicObject dynamicObject : providerBillObjList) {
            DynamicObject orgDyn = dynamicObject.getDynamicObject("org");
            // Bills of the same org share one key, so the map holds one status per org number.
            orgStatusMap.put(orgDyn.getString("number"), stockStatus); //组织的编码和状态值的映射关系

            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("materialentry");
            for (DynamicObject dyentry : dynamicObjectCollection) {
                Map<String, Object> detailMap = new HashMap<>(8); //明细层

                // 过滤掉无用的数据
                String srcEntryId = dyentry.getString("transdirbillentryid"); //"调拨单分录id"
                // Entries with no transfer bill entry or bill id are left out of the request.
                if(StringUtils.isBlank(srcEntryId))
                    continue;
                String srcBillId = dyentry.getString("transdirbillid"); //"调拨单pkId"
                if(StringUtils.isBlank(srcBillId))
                    continue;
                // 收货数量为0的不处理
                BigDecimal receiptqty = CommonUtil.getBigDecimalPro(dyentry.get("receiptqty"));
                // compareTo treats 0 and 0.00 alike, so any zero quantity is skipped.
                if(receiptqty.compareTo(BigDecimal.ZERO) == 0)
                    continue;

                // The entry's own id keys dataMap and is sent as srcEntryId, which is also the key
                // callBack expects back in the result.
                String entryIdStr = String.valueOf(dyentry.getLong("id")); // 当前退货数据分录主键
                String billIdStr = String.valueOf(dynamicObject.getLong("id")); // 当前单据主键
                String billNoStr = dynamicObject.getString("billno"); // 当前单据单号

                detailMap.put("entryId", srcEntryId); // 调拨单分录主键
                detailMap.put("billid", srcBillId); // 调拨单主键
                detailMap.put("qty", receiptqty); // 退货数量
                detailMap.put("srcEntryId", entryIdStr); // 当前退货数据分录主键
                detailMap.put("srcBillId", billIdStr); // 当前单据主键
                detailMap.put("srcBillNo", billNoStr); // 当前单据单号

                dataMap.put(entryIdStr, detailMap);
            }
        }
        // 没有有效的数据，不再触发接口
        if(!dataMap.isEmpty()){
            Map<String, Object> groupedData = new HashMap<>(); // 最终传递的数据
            // 以biillId分组的形式展示
            dataMap.forEach((key,val) -> {
                Map<String, Object> data = (Map<String, Object>)val;
                String srcBillId = String.valueOf(data.get("srcBillId"));
                List<Map<String, Object>> list = (List<Map<String, Object>>)groupedData.get(srcBillId);
                if(list == null){
                    list = new ArrayList<>();
                }
                list.add(data);
                groupedData.put(srcBillId, list);
            });
            // These scalar keys sit beside the per-bill lists in the same map.
            groupedData.put("billstatus1", orgStatusMap);
            groupedData.put("billstatus", stockStatus);

            // The inner payload carries only the grouped data and the code "200".
            Map<String, Object> param = new HashMap<>();
            param.put("data", groupedData);
            param.put("code", "200");

            // 使用ISC传递
            multiCosmicIscParamArgs.getStdDelegate().setCloudId("isc");
            multiCosmicIscParamArgs.getStdDelegate().setAppId("iscb");
            multiCosmicIscParamArgs.getStdDelegate().setServiceName("IscApicService");
            multiCosmicIscParamArgs.getStdDelegate().setMethodName("invokeScriptApi2");
            multiCosmicIscParamArgs.setIscExecuteServiceNumber(this.getScDataChannelInfo().getIscLinkNumber());
            multiCosmicIscParamArgs.setIscSourceType("isc_data_copy_trigger");
            multiCosmicIscParamArgs.setIscSourceNumber("KD_SRM_XKSDK_INVOKER_API");

            // The list must keep the action map first and the data map second inside params.#data.
            List<Object> paramsXK = new ArrayList<>(1);
            Map<String,Object> actionParam = new HashMap<>(1);
            actionParam.put("actionName", "doIerpTransferReturn");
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

            // The args are serialized only when info logging is on.
            if(logger.isInfoEnabled()){
                logger.info("ScpOrderConfirmForEasPlugin#multiCosmicIscParamArgs:{}", SerializationUtils.toJsonString(multiCosmicIscParamArgs));
            }
            return multiCosmicIscParamArgs;
        }
        return null;
    }

    @Override
    public void callBack(MultiDataHandleResult scDataHandleResult) {
        // The base callback runs first; nothing is written back unless the call succeeded.
        super.callBack(scDataHandleResult);
        String message = scDataHandleResult.getMessage(); //调用结果
        // 如果调用成功了，更新单据 --下游单据编号
        if (scDataHandleResult.isSuccess()) {
            if (StringUtils.isBlank(message)) return;
            // The result is expected as {"result": {entryId: {error, billnumber, XKBillId,
            // XKBillEntryId}}}; a blank message, null map or missing "result" returns quietly.
            Map<String, Object> resultMap = SerializationUtils.fromJsonString(message, Map.class); //调用结果
            if (resultMap == null) return;
            Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
            List<Long> entryidList = new ArrayList<>(8);
            if (result == null) return;
            StringBuilder sberror = new StringBuilder();
            // 判断是否调用成功数据
            for (Map.Entry<String, Object> entry : result.entrySet()) {
                String entryId = entry.getKey();
                Map<String, Object> billMap = (Map<String, Object>) entry.getValue();

                String error = billMap.get("error") == null ? "" : billMap.get("error").toString();
                sberror.append(error);
                entryidList.add(Long.parseLong(entryId));
            }
            // One reported error stops the write-back for every entry.
            if (sberror != null && sberror.length() > 0) {
                String errorMessage = ResManager.loadKDString("用料收货单确认自动下推异常：", "PurBatchToInStockForXKStdByOmPlugin_1", "scm-pur-mservice", new Object[0]);
                StringBuilder sb = new StringBuilder();
                sb.append(errorMessage).append(sberror);
                throw new KDBizException(sb.toString());
            }
            // Loads the receipts that own the returned entry ids; entries with no result are
            // skipped by the lookup below.
            QFilter qf = new QFilter("materialentry.id", "in", entryidList);
            DynamicObject[] dys = BusinessDataServiceHelper.load("pur_modulereceipt", "id,materialentry.id,materialentry.saloutentryid,materialentry.downstreambilltype,materialentry.downstreambillno,materialentry.downstreambillentryid,materialentry.downstreambillid", new QFilter[]{qf});
            for (DynamicObject dy : dys) {
                DynamicObjectCollection dyentrys = dy.getDynamicObjectCollection("materialentry");
                for (DynamicObject dyentry : dyentrys) {
                    if (dyentry.get("id") == null) continue; //当前分录的id

                    Long entryid = dyentry.getLong("id"); //当前分录的id
                    Map<String, Object> billMap = (Map<String, Object>) result.get(String.valueOf(entryid));
                    if (billMap == null) continue;
                    // Missing values become empty strings and overwrite the entry's earlier
                    // downstream fields.
                    String billNumber = billMap.get("billnumber") == null ? "" : billMap.get("billnumber").toString();
                    String xkBillId = billMap.get("XKBillId") == null ? "" : billMap.get("XKBillId").toString();
                    String xkBillEntryId = billMap.get("XKBillEntryId") == null ? "" : billMap.get("XKBillEntryId").toString();
                    dyentry.set("downstreambilltype", "ZJDB");
                    dyentry.set("downstreambillno", billNumber);
                    dyentry.set("downstreambillentryid", xkBillEntryId);
                    dyentry.set("downstreambillid", xkBillId);
                }
            }
            // Saves every loaded receipt, including ones where no entry matched the result.
            if (dys != null && dys.length > 0) {
                SRMStoreDataTraceHelper.saveStoreData(dys);
            }
        }
    }
}
