/*
 * Builds and handles the downstream call made when a purchase module receipt is unconfirmed. It
 * selects each receipt's id, confirm status and entry downstream bill type and id, and passes them
 * to PurModuleReceiptHelper, which builds the request and processes the reply.
 */
package kd.scm.pur.service.jointplugin;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.PurModuleReceiptHelper;

public final class PurModuleReceiptUnConfirmStdForOmSelfPlugin extends AbstractCustomParamPlugin {

    /**
     * Loads the receipts for the given primary keys through the base queryDynamicObjects.
     */
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {

        return queryDynamicObjects(pkIds);
    }

    @Override
    protected Collection<String> getProperty() {

        // Starts a new set instead of extending the base selection, so only these four fields are
        // loaded, two of them under entry aliases.
        Set<String> propertys = new HashSet<>(1);
        propertys.add("id");
        propertys.add("cfmstatus");
        propertys.add("materialentry.downstreambilltype downstreambilltype");
        propertys.add("materialentry.downstreambillid downstreambillid");
        return propertys;
    }

    protected Set<String> getGroupKeys() {

        Set<String> groupKey = new HashSet<>(1);
        groupKey.add("id");
        groupKey.add("cfmstatus");
        groupKey.add("downstreambilltype");
        groupKey.add("downstreambillid");
        return groupKey;
    }

    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {

        // An empty list returns null, so no downstream request is built.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        return PurModuleReceiptHelper.assembleUnConfirmDeleteDownStreamParam(dynamicObjects);
    }

    @Override
    public void callBack(MultiDataHandleResult scDataHandleResult) {

        // The base callback runs before the helper's unconfirm handling.
        super.callBack(scDataHandleResult);
        PurModuleReceiptHelper.moduleReceiptUnConfirmCallback(scDataHandleResult);
    }

}
