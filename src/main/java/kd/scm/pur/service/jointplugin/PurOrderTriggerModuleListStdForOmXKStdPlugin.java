/*
 * Builds an ISC data-copy trigger call that passes production-order numbers and entry ids read
 * from purchase-order material entries. getProperty adds the two fields to the base selection, and
 * getGroupKeys groups on the pair. assembleJointParam fills the standard delegate with the copy
 * service, takes the execute number from the data channel, and packs both fields into a data map.
 */
package kd.scm.pur.service.jointplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

/**
 * <p>
 * 通过集成服务触发生产订单号和生产订单分录数据的复制
 */
public final class PurOrderTriggerModuleListStdForOmXKStdPlugin extends AbstractCustomParamPlugin {

    @Override
    protected Collection<String> getProperty() {
        // Adds to the collection returned by super rather than a new one, so the base fields stay
        // selected.
        Collection<String> propertys = super.getProperty();
        propertys.add("materialentry.mftordernumber mftordernumber");
        propertys.add("materialentry.mftorderentryid mftorderentryid");
        return propertys;
    }

    /**
     * 获取去重的key
     *
     * @return java.util.Set<java.lang.String>
     */
    protected Set<String> getGroupKeys() {
        // Both fields together form the key, so one production order with several entries yields
        // one row per entry.
        Set<String> groupKey = new HashSet<>(1);
        groupKey.add("mftordernumber");
        groupKey.add("mftorderentryid");
        return groupKey;
    }

    /**
     * 组装联动参数
     *
     * @param dynamicObjects 参数
     * @return 联动参数
     */
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicIscParamArgs multiCosmicIscParamArgs = new ScMultiCosmicIscParamArgs();
        multiCosmicIscParamArgs.getStdDelegate().setCloudId("isc");
        multiCosmicIscParamArgs.getStdDelegate().setAppId("iscb");
        multiCosmicIscParamArgs.getStdDelegate().setServiceName("ISCDataCopyService");
        multiCosmicIscParamArgs.getStdDelegate().setMethodName("execute");
        // The execute service number is read from the data channel configuration rather than fixed
        // here.
        multiCosmicIscParamArgs.setIscExecuteServiceNumber(getScDataChannelInfo().getIscLinkNumber());
        multiCosmicIscParamArgs.setIscSourceType("isc_data_copy_trigger");
        multiCosmicIscParamArgs.setIscSourceNumber("KD_SRM_PurModulelist_Audit(XK-IERP)");

        List<String> mftordernumbers = new ArrayList<>(8);
        List<String> mftorderentryids = new ArrayList<>(8);
        // The two lists are filled in step, so index i of each belongs to the same row. Null
        // values are added as they are.
        for (DynamicObject bill : dynamicObjects) {
            String mftordernumber = bill.getString("mftordernumber");
            String mftorderentryid = bill.getString("mftorderentryid");
            mftordernumbers.add(mftordernumber);
            mftorderentryids.add(mftorderentryid);
        }
        // Both lists have the size of dynamicObjects, so this returns null only for an empty
        // input, and the arguments built above are discarded.
        if (CollectionUtils.isEmpty(mftordernumbers) || CollectionUtils.isEmpty(mftorderentryids)) {
            return null;
        }
        Map<String, Object> orderEntryIdsParamMap = new HashMap<>(16);
        orderEntryIdsParamMap.put("mftordernumber", mftordernumbers);
        orderEntryIdsParamMap.put("mftorderentryid", mftorderentryids);
        multiCosmicIscParamArgs.putCustomMap("data", orderEntryIdsParamMap);
        return multiCosmicIscParamArgs;
    }
}
