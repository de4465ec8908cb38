package kd.scm.sccore.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * Stand-in for the supply-chain core's joint result analysis: what a reply means for the bills of
 * the request.
 */
public class MultiDataHandleResultAnalysisUtils {

    /**
     * After a delete request that went through and whose reply holds true under successKey, clears
     * autorecbillno on the sale-out entries (pur_saloutstock) the request named: the entry ids in
     * the values of its param map.
     */
    public static void cleanAutoRecBillno(MultiDataHandleResult result, String successKey) {
        if (!result.isSuccess() || result.getMessage() == null || !(result.getReqParams() instanceof ScMultiCosmicStdParamArgs)) {
            return;
        }
        Object reply = JSON.parse(result.getMessage());
        if (!(reply instanceof JSONObject) || !Boolean.TRUE.equals(((JSONObject) reply).getBoolean(successKey))) {
            return;
        }
        List<String> entryIds = new ArrayList<>();
        Map<String, ?> paramMap = ((ScMultiCosmicStdParamArgs) result.getReqParams()).getParamMap();
        if (paramMap != null) {
            for (Object ids : paramMap.values()) {
                if (ids instanceof Collection) {
                    for (Object id : (Collection<?>) ids) {
                        entryIds.add(String.valueOf(id));
                    }
                }
            }
        }
        if (entryIds.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("pur_saloutstock", "id,materialentry.autorecbillno",
                new QFilter[]{new QFilter("materialentry.id", "in", entryIds)});
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                if (entryIds.contains(entry.getString("id"))) {
                    entry.set("autorecbillno", "");
                }
            }
        }
        SRMStoreDataTraceHelper.saveStoreData(bills);
    }
}
