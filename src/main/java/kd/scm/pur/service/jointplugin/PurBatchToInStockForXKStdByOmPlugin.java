/*
 * Builds an inbound-stock push request from receipt bills and writes the returned bill references
 * back onto their entries. getDynamicObjects narrows the loaded bills. assembleJointParam turns
 * each entry into a detail map keyed by saloutentryid, splits the maps into numbered groups, and
 * wraps them in a nested payload for an ISC script API. callBack reads the reply, which is keyed
 * by the same saloutentryid strings, and stamps downstream bill fields on the matching
 * pur_modulereceipt entries. The saloutentryid value is the shared key that links request and
 * reply.
 */
package kd.scm.pur.service.jointplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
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
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.pur.business.PurBatchStockHelper;

public final class PurBatchToInStockForXKStdByOmPlugin extends AbstractCustomParamPlugin {
    
    /**
     * Sent as the outer actionName beside the params map. The inner actionName is doIerp2InStock.
     */
    private static String xkActionName = "Kingdee.K3.SCM.CQ.ServicesStub.DynamicScmService.ProcessRequest.common.kdsvc";
	/**
	 * Status sent both per org number in billstatus1 and as the single billstatus value.
	 */
	private static String stockStatus = "C";
    
	/**
	 * Keeps only bills whose srctype is "1" and receipttype is "0", and whose cfmstatus is "B" or
	 * "E". All other loaded bills are dropped before assembly.
	 */
	public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
		List<DynamicObject> loadDynamicObjects = super.loadDynamicObjects(pkIds);
		return loadDynamicObjects.stream().filter(dy-> "1".equals(dy.getString("srctype")) && "0".equals(dy.getString("receipttype")) && ("B".equals(dy.getString("cfmstatus")) || "E".equals(dy.getString("cfmstatus")))).collect(Collectors.toList());
	    
	}
	
    /**
     * Returns null when the list is empty. It also returns null when every entry lacks a
     * poentryid, because dataMap then stays empty.
     */
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> scDataList) {
        if (CollectionUtils.isEmpty(scDataList)) {
            return null;
        }
        ScMultiCosmicIscParamArgs multiParamArgs = new ScMultiCosmicIscParamArgs();

		Map<String, String> batchExtEntryPro = PurBatchStockHelper.assembleBatchExtEntryPro();
        Map<String, Object> dataMap = new HashMap<String, Object> (8);
        Map<String, String> orgStatusMap = new HashMap<String, String> (8);
        for (DynamicObject dynamicObject : scDataList) {
        	DynamicObject orgDyn = dynamicObject.getDynamicObject("org");
        	// Every org gets the same status, so repeated orgs just overwrite their entry with an
        	// equal value.
        	orgStatusMap.put(orgDyn.getString("number"), stockStatus);
        	
			DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("materialentry");
			for (DynamicObject dyentry : dynamicObjectCollection) {
				
				Map<String, Object> detailMap = new HashMap<>(8);
				Object srcEntryId = dyentry.get("poentryid");
				
				// Entries with no poentryid, or one that is blank after trimming, are skipped and
				// never sent.
				if(srcEntryId == null || srcEntryId.toString().trim().isEmpty() ) {
					continue;
				}
				BigDecimal recieveQty = CommonUtil.getBigDecimalPro(dyentry.get("receiptqty"));
				String entryIdStr = String.valueOf(dyentry.getLong("saloutentryid"));
				String billIdStr = String.valueOf(dyentry.getLong("saloutid"));
				String billNoStr = dyentry.getString("saloutnum");
				Date proddate = dyentry.getDate("proddate");
				Date duedate = dyentry.getDate("duedate");
				
				DynamicObject recwarehouse = dyentry.getDynamicObject("recwarehouse");
				if (recwarehouse != null) {
				    detailMap.put("warehouse", recwarehouse.getString("number"));
				}
				String recwarehouselocid = dyentry.getString("recwarehouselocid");
				// A blank locator id or the placeholder "0" is sent as an empty string rather than
				// omitted.
				if (StringUtils.isNotBlank(recwarehouselocid) && !"0".equals(recwarehouselocid)) {
				    detailMap.put("location", recwarehouselocid);
				}else {
					detailMap.put("location", "");
				}
				DynamicObject unit = dyentry.getDynamicObject("unit");
				if (unit != null) {
				    detailMap.put("unit", unit.getString("number"));
				}
				DynamicObject basicunit = dyentry.getDynamicObject("basicunit");
				if (basicunit != null) {
				    detailMap.put("basicunit", basicunit.getString("number"));
				}
				String suplot = dyentry.getString("suplot");
				detailMap.put("entryId", srcEntryId);
			    detailMap.put("billid", dyentry.get("pobillid"));
			    detailMap.put("qty", recieveQty);
			    detailMap.put("srcEntryId", entryIdStr);
			    detailMap.put("srcBillId", billIdStr);
			    detailMap.put("srcBillNo", billNoStr);
			    // The date fields go out twice: as yyyy-MM-dd strings under proddate/duedate and
			    // as raw Date values under mfg/exp. Each becomes an empty string when the date is
			    // null.
			    detailMap.put("proddate", proddate == null ? "" : DateUtil.date2str(proddate,"yyyy-MM-dd") );
			    detailMap.put("mfg", proddate == null ? "" :proddate );
			    detailMap.put("duedate", duedate == null ? "" : DateUtil.date2str(duedate,"yyyy-MM-dd"));
			    detailMap.put("exp", duedate == null ? "" : duedate );
			    // suplot is sent as both lot and suplot.
			    detailMap.put("lot", suplot);
			    detailMap.put("suplot", suplot);
			    //推送扩展属性			
			    if (SystemJointChannelHelper.hasSpecJointType(this.getScDataChannelInfo().getChannelId(),"xkcloud")) {
			    	// Only channels with the xkcloud joint type receive the list of extension
			    	// field names.
			    	detailMap.put("extFieldSet", batchExtEntryPro.values());
			    }
			    // Merged last, so any key returned by assembleExtStockData replaces the same key
			    // set above.
			    detailMap.putAll(PurBatchStockHelper.assembleExtStockData(dynamicObject, batchExtEntryPro));
			      
			    // Keyed by saloutentryid, so a later entry with the same saloutentryid replaces an
			    // earlier one.
			    dataMap.put(entryIdStr, detailMap);
			    
			}

        }
        
        if(!dataMap.isEmpty()) {
        	Map<String, Object> groupedData = new HashMap<>();
        	Collection<Object> values = dataMap.values();
			List<Object> valueList = new ArrayList<>(values);        	
            int num = 0;
            // Each round takes the maps deferred by the previous round under a new round number.
            // The loop runs until setGroupedData defers nothing.
            while (!valueList.isEmpty()) {
            	//分组提交
            	num ++;
            	valueList = setGroupedData(valueList, groupedData, num);
            }
            // Status keys share the map with the group lists, so a receiver must tell them apart
            // by key.
            groupedData.put("billstatus1", orgStatusMap);
            groupedData.put("billstatus", stockStatus);
            
            
            // The data map sits at the deepest level of the payload. It is wrapped as {data:
            // param} in the second element of #data, inside params, inside the custom map stored
            // under "data".
            Map<String, Object> param = new HashMap<>();
            param.put("tobilltype", "inware");
            param.put("billtype", "pur_outstock");
            param.put("data", groupedData);
            param.put("action", "toInware");
            param.put("code", "200");
        	
            multiParamArgs.getStdDelegate().setCloudId("isc");
            //通用中间平台请求通道
            multiParamArgs.getStdDelegate().setAppId("iscb");
            multiParamArgs.getStdDelegate().setServiceName("IscApicService");
            multiParamArgs.getStdDelegate().setMethodName("invokeScriptApi2");
            
            // The channel's ISC link number selects which dynamic service runs the script.
            multiParamArgs.setIscExecuteServiceNumber(getScDataChannelInfo().getIscLinkNumber());//为动态服务的服务标识（变量名称）
            multiParamArgs.setIscSourceType("isc_data_copy_trigger");
            multiParamArgs.setIscSourceNumber("KD_SRM_XKSDK_INVOKER_API");
            
            // 添加动态调用服务参数
            List<Object> paramsXK = new ArrayList<>(1);
            Map<String, Object> actionParam = new HashMap<>(1);
            actionParam.put("actionName", "doIerp2InStock");
            paramsXK.add(actionParam);
            Map<String, Object> dataParam= new HashMap<>(1);
            dataParam.put("data", param);
            paramsXK.add(dataParam);
            
            Map<String, Object> params = new HashMap<>(1);
            params.put("#data", paramsXK);
            params.put("#needCheckAuthInfo", 1);
            
            Map<String, Object> paramsOut = new HashMap<>(1);
            paramsOut.put("params", params);
            paramsOut.put("actionName", xkActionName);  
            
            multiParamArgs.putCustomMap("data",paramsOut);
            
            
            // The whole argument object is serialized only when info logging is on.
            if (logger.isInfoEnabled()) {
                logger.info("ScpOrderConfirmForEasPlugin#multiCosmicIscParamArgs:{}", SerializationUtils.toJsonString(multiParamArgs));
            }
            return multiParamArgs;
        }
        return null;
    }

    /**
     * Groups maps under the key saloutid plus the round number. For example, with saloutid 10 in
     * round 1, the key is "101". A map joins a group unless a map already in that group has an
     * entryId equal to this map's entryId in string form. In that case the map is returned for the
     * next round, so each group holds one map per entryId.
     */
    private List<Object> setGroupedData(List<Object> values, Map<String, Object> groupedData, int num) {
		List<Object> unDoData = new ArrayList<>();
		 
		for (Object o : values) {
       	 Map<String, Object> data = (Map<String, Object>) o;
       	 String srcBillId = String.valueOf(data.get("srcBillId"));
       	 String entryId = String.valueOf(data.get("entryId"));
       	 String groupKey = srcBillId +num;
       	
       	 List<Map<String, Object>> list = (List<Map<String, Object>>) groupedData.get(groupKey);
       	
       	 // The first map seen for a key always starts that key's list.
       	 if(list == null) {
       		 list = new ArrayList<>();
       		 list.add(data);
       		 groupedData.put(groupKey, list);
       	 }else {
       		 boolean present = list.stream().filter(l-> l.get("entryId").equals(entryId)).findAny().isPresent();
       		 if(!present) {
       			list.add(data);
         		groupedData.put(groupKey, list);
       		 }else {
       			unDoData.add(data);
       		 }
       	 }
       }
    	
		return unDoData;
	}
	
	@Override
    public void callBack(MultiDataHandleResult scDataHandleResult) {
    	super.callBack(scDataHandleResult);
    	// A failed result is handled only by the superclass. Only success replies are parsed here.
    	String message = scDataHandleResult.getMessage();
    	
    	if (scDataHandleResult.isSuccess()) {
    		// A blank message, or a reply without a result map, leaves the bills untouched.
    		if (StringUtils.isBlank(message)) {
    			return;
    		}
			Map<String, Object> resultMap = SerializationUtils.fromJsonString(message, Map.class);
			if (resultMap == null) {
				return;
			}
			Map<String, Object> result = (Map<String, Object>) resultMap.get("result");
			List<Long> saloutentryidList = new ArrayList<>(8);
			if (result == null) {
				return;
			}
			StringBuilder sberror = new StringBuilder();
			// Each result key must be a numeric saloutentryid, because Long.parseLong throws on
			// anything else. The errors of all entries are joined into one string.
			for(Map.Entry<String, Object> entry:result.entrySet()) {
				String saloutentryid = entry.getKey();
				Map<String, Object> billMap = (Map<String, Object>) entry.getValue();
				String error = billMap.get("error") == null ? "" : billMap.get("error").toString();
				sberror.append(error);
				saloutentryidList.add(Long.parseLong(saloutentryid));
			}
			
			// Any non-empty error rejects the whole batch with a localized prefix, before any bill
			// is written back.
			if(sberror != null && sberror.length() > 0 ) {
				String errorMessage = ResManager.loadKDString("用料收货单审核自动下推采购入库单异常：",
						"PurBatchToInStockForXKStdByOmPlugin_0", "scm-pur-mservice", new Object[0]);
				StringBuilder sb = new StringBuilder();
				sb.append(errorMessage).append(sberror);
				throw new KDBizException(sb.toString());
			}
			
			// Loads only the entry fields that are read or written below, selecting bills that
			// contain any returned saloutentryid.
			QFilter qf = new QFilter("materialentry.saloutentryid", "in", saloutentryidList);
			DynamicObject[] dys = BusinessDataServiceHelper.load("pur_modulereceipt", 
					"id,materialentry.id,materialentry.saloutentryid,"
							+ "materialentry.downstreambilltype,materialentry.downstreambillno,"
							+ "materialentry.downstreambillentryid,materialentry.downstreambillid", new QFilter[] {qf});
			for (DynamicObject dy:dys) {
				DynamicObjectCollection dyentrys = dy.getDynamicObjectCollection("materialentry");
				for(DynamicObject dyentry:dyentrys) {
					if(dyentry.get("saloutentryid") != null) {
						Long saloutentryid = dyentry.getLong("saloutentryid");
						// Entries with no matching result key keep their current downstream
						// fields.
						Map<String, Object> billMap = (Map<String, Object>) result.get(String.valueOf(saloutentryid));
						if(billMap != null) {
							// Missing values in the reply are stored as empty strings. The bill
							// type is always set to CGRK.
							String billNumber = billMap.get("billnumber")==null?"":billMap.get("billnumber").toString();
							String xkBillId = billMap.get("XKBillId")==null?"":billMap.get("XKBillId").toString();
							String xkBillEntryId = billMap.get("XKBillEntryId")==null?"":billMap.get("XKBillEntryId").toString();
							dyentry.set("downstreambilltype", "CGRK");
							dyentry.set("downstreambillno", billNumber);
							dyentry.set("downstreambillentryid", xkBillEntryId);
							dyentry.set("downstreambillid", xkBillId);
						}
					}
				}
			}
			// Saves the updated bills through the store trace helper, and only when at least one
			// bill was loaded.
			if (dys != null && dys.length > 0) {
				SRMStoreDataTraceHelper.saveStoreData(dys);
			}
		}
    }

}
