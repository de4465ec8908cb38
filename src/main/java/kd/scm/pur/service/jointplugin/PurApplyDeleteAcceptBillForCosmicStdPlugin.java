package kd.scm.pur.service.jointplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.sccore.business.MultiDataHandleResultAnalysisUtils;

/**
 * @Description 采购出库单验收类分录请求删除下游物料验收单，成功后清空自动生成单号
 */
public final class PurApplyDeleteAcceptBillForCosmicStdPlugin extends AbstractCustomParamPlugin {
    @Override
    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet<>(16);
        propertys.add("materialentry.linetype.acceptance linetypeacceptance");
        propertys.add("materialentry.autorecbillno autorecbillno");
        propertys.add("materialentry.pobillno pobillno");
        propertys.add("materialentry.pobillid pobillid");
        propertys.add("materialentry.id entryid");
        propertys.add("org");
        return propertys;
    }

    /**
     * Lists the same six aliases that getProperty declares.
     */
    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<>(16);
        groupKey.add("linetypeacceptance");
        groupKey.add("autorecbillno");
        groupKey.add("org");
        groupKey.add("pobillno");
        groupKey.add("pobillid");
        groupKey.add("entryid");

        return groupKey;
    }

    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        // Stays null and is returned as null when no row has the acceptance line type.
        ScMultiCosmicStdParamArgs scMultiParamArgs = null;
        // One acceptance row is enough to build the call, and after that every row with a
        // non-blank pobillid is included, whatever its line type.
        boolean linetypeacceptance = dynamicObjects.stream().anyMatch(row -> row.getBoolean("linetypeacceptance"));
        if (linetypeacceptance) {
            scMultiParamArgs = new ScMultiCosmicStdParamArgs();
            //按采购订单id归集出库单分录id
            Map<String, List<Long>> toAcceptParamMap = new HashMap<>(8);
            // Example: rows (po "10", entry 1), (po "10", entry 2) and (po "11", entry 3) give
            // {"10": [1, 2], "11": [3]}; rows with a blank pobillid are skipped.
            for (DynamicObject bill : dynamicObjects) {
                String pobillid = bill.getString("pobillid");
                if (StringUtils.isNotBlank(pobillid)) {
                    List<Long> saloutEntryIds = toAcceptParamMap.get(pobillid);
                    if (saloutEntryIds == null) {
                        saloutEntryIds = new ArrayList<>(8);
                    }
                    saloutEntryIds.add(bill.getLong("entryid"));
                    toAcceptParamMap.put(pobillid, saloutEntryIds);
                }
            }
            scMultiParamArgs.setCloudId("scmc");
            scMultiParamArgs.setAppId("pm");
            scMultiParamArgs.setServiceName("PmSupColService");
            scMultiParamArgs.setMethodName("deletePurAcceptBill");
            scMultiParamArgs.setParamMap(toAcceptParamMap);
            if (logger.isInfoEnabled()) {
                logger.info("PurApplyDeleteAcceptBillForCosmicStdPlugin#scMultiParamArgs:{}",JSONObject.toJSONString(scMultiParamArgs));
            }
        }
        return scMultiParamArgs;
    }

    @Override
    public void callBack(MultiDataHandleResult scDataHandleResult) {
        super.callBack(scDataHandleResult);
        if (scDataHandleResult.isSuccess()) {
            MultiDataHandleResultAnalysisUtils.cleanAutoRecBillno(scDataHandleResult, "success");
        }
    }
}
