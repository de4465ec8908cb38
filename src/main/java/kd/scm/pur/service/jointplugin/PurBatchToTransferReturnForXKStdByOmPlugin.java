/*
 * Sends confirmed receipts to a linked external system through an integration service call, asking
 * it to create transfer-return documents, and then writes the created documents back onto the
 * receipt entries. getDynamicObjects narrows the loaded receipts. assembleJointParam builds one
 * nested payload from every qualifying material entry, grouped by receipt id. callBack parses the
 * reply, which is keyed by receipt entry id. If any entry reports an error it throws a business
 * exception. Otherwise it stamps downstream bill type, number, id and entry id on the matching
 * pur_modulereceipt entries and saves them.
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

/**
 * 创建委外调拨退料单
 */
public final class PurBatchToTransferReturnForXKStdByOmPlugin extends AbstractCustomParamPlugin {
    /**
     * Remote action name placed at the outermost level of the payload under "actionName", beside
     * the nested "params" map.
     */
    private static String xkActionName = "Kingdee.K3.SCM.CQ.ServicesStub.DynamicScmService.ProcessRequest.common.kdsvc";
    /**
     * Single status code, sent both per organization under "billstatus1" and on its own under
     * "billstatus".
     */
    private static String stockStatus = "C";

    /**
     * Loads by primary key through the parent, then keeps only receipts with srctype "2",
     * receipttype "0" and cfmstatus "B" or "E"; for example cfmstatus "E" is kept, while "A" is
     * dropped.
     */
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        List<DynamicObject> loadDynamicObjects = super.loadDynamicObjects(pkIds);
        return loadDynamicObjects.stream().filter((dy) -> {
            return "2".equals(dy.getString("srctype")) && "0".equals(dy.getString("receipttype")) && ("B".equals(dy.getString("cfmstatus")) || "E".equals(dy.getString("cfmstatus")));
        }).collect(Collectors.toList());
    }

    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {

        // A null result tells the caller there is nothing to send.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        ScMultiCosmicIscParamArgs multiCosmicIscParamArgs = new ScMultiCosmicIscParamArgs();

        // Keyed by the receipt entry id as a string, so each entry contributes at most one detail
        // map.
        Map<String,Object> dataMap=new HashMap<>(8);
        Map<String,String> orgStatusMap = new HashMap<>(8);
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject orgDyn=dynamicObject.getDynamicObject("org");
            // Every organization maps to the same status, so repeated organizations collapse into
            // one key.
            orgStatusMap.put(orgDyn.getString("number"),stockStatus);
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("materialentry");
            for (DynamicObject dyentry : dynamicObjectCollection) {
                Map<String,Object> detailMap = new HashMap<>(8);
                // 根据物料单据字段【调拨出库单分录】获取委外生单的源单分录ID
                String srcEntryId = dyentry.getString("transdirbillentryid");
                // Entries not linked to a source transfer entry or bill cannot be returned against
                // and are skipped.
                if (StringUtils.isBlank(srcEntryId)) {
                    continue;
                }
                // 根据物料单据字段【调拨出库单】获取委外生单的源单ID
                String srcBillId = dyentry.getString("transdirbillid");
                if (StringUtils.isBlank(srcBillId)) {
                    continue;
                }
                // 物料单据字段【累计调拨差异数量】
                BigDecimal diffqty = CommonUtil.getBigDecimalPro(dyentry.get("diffqty"));
                // compareTo is used so that 0.00 also counts as zero; an entry with no difference
                // quantity has nothing to return.
                if (diffqty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                String entryIdStr = String.valueOf(dyentry.getLong("id"));
                String billIdStr = String.valueOf(dynamicObject.getLong("id"));
                String billNoStr = dynamicObject.getString("billno");

                // The source transfer ids go under entryId and billid; the receipt's own ids go
                // under the src* keys, and the reply is keyed by the receipt entry id.
                detailMap.put("entryId", srcEntryId);
                detailMap.put("billid",srcBillId);
                detailMap.put("qty",diffqty);
                detailMap.put("srcEntryId", entryIdStr);
                detailMap.put("srcBillId", billIdStr);
                detailMap.put("srcBillNo", billNoStr);

                dataMap.put(entryIdStr,detailMap);

            }
        }
        // If no entry qualified, nothing is sent and the method falls through to return null.
        if (!dataMap.isEmpty()) {

            Map<String,Object> groupedData=new HashMap<>();
            // Regroups details by receipt id; for example entries 11 and 12 of receipt 100 become
            // {"100": [detail11, detail12]}.
            dataMap.forEach((key, val) -> {
                Map<String,Object> data= (Map<String,Object>)val;
                String srcBillId = String.valueOf(data.get("srcBillId"));
                List<Map<String,Object>> list = (List<Map<String,Object>>)groupedData.get(srcBillId);
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(data);
                groupedData.put(srcBillId, list);
            });
            // The status keys share the map with the receipt-id keys.
            groupedData.put("billstatus1", orgStatusMap);
            groupedData.put("billstatus", stockStatus);
            Map<String, Object> param=new HashMap<>();
            param.put("data",groupedData);
            param.put("code","200");
            // Routes the call to the integration service's invokeScriptApi2, using the link number
            // from the current data channel.
            multiCosmicIscParamArgs.getStdDelegate().setCloudId("isc");
            multiCosmicIscParamArgs.getStdDelegate().setAppId("iscb");
            multiCosmicIscParamArgs.getStdDelegate().setServiceName("IscApicService");
            multiCosmicIscParamArgs.getStdDelegate().setMethodName("invokeScriptApi2");
            multiCosmicIscParamArgs.setIscExecuteServiceNumber(getScDataChannelInfo().getIscLinkNumber());
            multiCosmicIscParamArgs.setIscSourceType("isc_data_copy_trigger");
            multiCosmicIscParamArgs.setIscSourceNumber("KD_SRM_XKSDK_INVOKER_API");

            // Final shape: data → {params: {#data: [{actionName: doIerpTransferReturn}, {data:
            // {data: groupedData, code: "200"}}], #needCheckAuthInfo: 1}, actionName: remote
            // action}.
            List<Object> paramsXK = new ArrayList<>(1);
            Map<String,Object> actionParam = new HashMap<>(1);
            actionParam.put("actionName","doIerpTransferReturn");
            paramsXK.add(actionParam);
            Map<String,Object> dataParam = new HashMap<>(1);
            dataParam.put("data",param);
            paramsXK.add(dataParam);
            Map<String,Object> params = new HashMap<>(1);
            params.put("#data",paramsXK);
            params.put("#needCheckAuthInfo",1);
            Map<String,Object> paramsOut = new HashMap<>(1);
            paramsOut.put("params",params);
            paramsOut.put("actionName",xkActionName);
            multiCosmicIscParamArgs.putCustomMap("data", paramsOut);
            // Serializing the whole argument object is skipped unless info logging is on.
            if (logger.isInfoEnabled()) {
                logger.info("ScpOrderConfirmForEasPlugin#multiCosmicIscParamArgs:{}", SerializationUtils.toJsonString(multiCosmicIscParamArgs));
            }
            return multiCosmicIscParamArgs;

        }

        return  null;

    }

    @Override
    public void callBack(MultiDataHandleResult scDataHandleResult) {

        super.callBack(scDataHandleResult);
        String message = scDataHandleResult.getMessage();
        // Failed calls, blank messages and unparseable replies end here without writing anything
        // back.
        if (scDataHandleResult.isSuccess()) {
            if (StringUtils.isBlank(message)) {
                return;
            }
            Map<String, Object> resultMap = SerializationUtils.fromJsonString(message, Map.class);
            if (resultMap == null) {
                return;
            }
            // "result" maps each receipt entry id to a map that may hold error, billnumber,
            // XKBillId and XKBillEntryId.
            Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
            List<Long> entryidList = new ArrayList<>(8);
            if (result == null) {
                return;
            }
            StringBuilder sberror = new StringBuilder();
            // Collects the errors of all entries and their ids; a key that is not numeric makes
            // parseLong throw.
            for (Map.Entry<String, Object> entry : result.entrySet()) {
                String entryId = entry.getKey();
                Map<String, Object> billMap = (Map<String, Object>)entry.getValue();
                String error = billMap.get("error") == null ? "" : billMap.get("error").toString();
                sberror.append(error);
                entryidList.add(Long.parseLong(entryId));
            }
            // Any single error aborts the whole write-back, so no entry is updated.
            if (sberror != null && sberror.length() > 0) {
                String errorMessage = ResManager.loadKDString("用料收货单确认自动下推异常：", "PurBatchToInStockForXKStdByOmPlugin_1", "scm-pur-mservice", new Object[0]);
                StringBuilder sb = new StringBuilder();
                sb.append(errorMessage).append(sberror);
                throw new KDBizException(sb.toString());
            }
            // Loads every receipt that owns a returned entry. Entries of those receipts that are
            // absent from the result find no billMap and stay unchanged.
            QFilter qf = new QFilter("materialentry.id", "in", entryidList);
            DynamicObject[] dys = BusinessDataServiceHelper.load("pur_modulereceipt",
                    "id,materialentry.id,materialentry.saloutentryid,materialentry.downstreambilltype,materialentry.downstreambillno,materialentry.downstreambillentryid,materialentry.downstreambillid", new QFilter[] { qf });
            for (DynamicObject dy : dys) {
                DynamicObjectCollection dyentrys = dy.getDynamicObjectCollection("materialentry");
                for (DynamicObject dyentry : dyentrys) {
                    if (dyentry.get("id") != null) {
                        Long entryid = dyentry.getLong("id");
                        Map<String, Object> billMap = (Map<String, Object>)result.get(String.valueOf(entryid));
                        if (billMap != null) {
                            String billNumber = billMap.get("billnumber") == null ? "" : billMap.get("billnumber").toString();
                            String xkBillId = billMap.get("XKBillId") == null ? "" : billMap.get("XKBillId").toString();
                            String xkBillEntryId = billMap.get("XKBillEntryId") == null ? "" : billMap.get("XKBillEntryId").toString();
                            // Missing reply values are written as empty strings; the downstream
                            // type is always "ZJDB".
                            dyentry.set("downstreambilltype", "ZJDB");
                            dyentry.set("downstreambillno", billNumber);
                            dyentry.set("downstreambillentryid", xkBillEntryId);
                            dyentry.set("downstreambillid", xkBillId);
                        }
                    }
                }
            }
            // Saving happens only when at least one receipt was loaded.
            if (dys != null && dys.length > 0) {
                SRMStoreDataTraceHelper.saveStoreData(dys);
            }
        }


    }


}
