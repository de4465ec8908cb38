/*
 * Prepares an integration-service request that runs the KD_SRM_SupWipStk_Get(XK-IERP) service flow
 * to fetch supplier warehouse data. The bills' supplier and organisation numbers are gathered into
 * two quoted, comma-separated strings and placed under the custom key data. The flow is executed
 * through the channel's ISC link number.
 */
package kd.scm.pur.service.jointplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.PurModuleReceiptHelper;

/**
 *  通过集成服务流，按供应商编码和组织编码获取供应商仓库数据
 */
public final class PurSaloutstockGetWarehouseBySupplierIdForOmXkPlugin extends AbstractCustomParamPlugin{
    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {

        ScMultiCosmicIscParamArgs multiCosmicIscParamArgs = new ScMultiCosmicIscParamArgs();
        multiCosmicIscParamArgs.getStdDelegate().setCloudId("isc");
        multiCosmicIscParamArgs.getStdDelegate().setAppId("iscb");
        multiCosmicIscParamArgs.getStdDelegate().setServiceName("IscFlowService");
        multiCosmicIscParamArgs.getStdDelegate().setMethodName("execute");
        multiCosmicIscParamArgs.setIscExecuteServiceNumber(getScDataChannelInfo().getIscLinkNumber());
        multiCosmicIscParamArgs.setIscSourceType("isc_service_flow");
        multiCosmicIscParamArgs.setIscSourceNumber("KD_SRM_SupWipStk_Get(XK-IERP)");

        // Both builders get one entry per bill in the same order, so the i-th supplier pairs with
        // the i-th organisation; duplicates are kept. Two bills with suppliers S1 and S2 build
        // 'S1','S2', before trimming.
        StringBuilder supplierNumbers = new StringBuilder();
        StringBuilder orgNumbers = new StringBuilder();
        for (DynamicObject bill : dynamicObjects) {
            String supplierNumber = PurModuleReceiptHelper.getSupplierNumber(bill);
            String orgNumber = PurModuleReceiptHelper.getOrgNumber(bill);
            supplierNumbers.append("'").append(supplierNumber).append("'");
            supplierNumbers.append(",");
            orgNumbers.append("'").append(orgNumber).append("'");
            orgNumbers.append(",");
        }
        // Only an empty bill list reaches this branch, since each bill appends at least its quotes
        // and a comma; null is then returned instead of a request.
        if (supplierNumbers.length() == 0){
            return null;
        }
        // Drops the trailing comma left by the loop, turning 'S1','S2', into 'S1','S2'.
        supplierNumbers.deleteCharAt(supplierNumbers.length() -1);
        orgNumbers.deleteCharAt(orgNumbers.length() -1);
        Map<String, Object> warehouseParamMap = new HashMap<>(16);
        warehouseParamMap.put("suppliernumber", supplierNumbers.toString());
        warehouseParamMap.put("orgnumber", orgNumbers.toString());
        multiCosmicIscParamArgs.putCustomMap("data",warehouseParamMap);
        return multiCosmicIscParamArgs;
    }
}
