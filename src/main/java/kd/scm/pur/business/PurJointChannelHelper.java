/*
 * Resolves a bill entity to its enabled joint channel in two queries: pur_billjointchannel for the
 * binding, then scm_datachannel for the channel. Callers then test that channel's joint type.
 * hasDefaultJointChannel takes getBillJointChannelCache's result as it is, null included.
 */
package kd.scm.pur.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The joint channel a bill entity is bound to: pur_billjointchannel rows (billentity: the bill
 * entity number, channel: the id of a joint channel in scm_datachannel: id, number, jointtype,
 * enable).
 */
public class PurJointChannelHelper {

    /**
     * The enabled joint channel (scm_datachannel row: id, number, jointtype) bound to the bill
     * entity, or null when none is. The binding is per bill entity, so the ids of the bills do not change it.
     */
    public static DynamicObject getBillJointChannelCache(String entity, Object[] ids) {
        DynamicObject binding = QueryServiceHelper.queryOne("pur_billjointchannel", "channel",
                new QFilter[]{new QFilter("billentity", "=", entity)});
        // An entity with no binding row stops here, before the channel is queried.
        if (binding == null) {
            return null;
        }
        // The enable filter is part of the same query, so a binding to a disabled channel also
        // gives null.
        return QueryServiceHelper.queryOne("scm_datachannel", "id,number,jointtype",
                new QFilter("id", "=", binding.get("channel")).and("enable", "=", Boolean.TRUE).toArray());
    }

    /** Whether the channel's joint type is the one asked, e.g. "self" for the suite's own apps; false without a channel. */
    public static boolean hasDefaultJointChannel(DynamicObject channel, String jointType) {
        return channel != null && jointType.equals(channel.getString("jointtype"));
    }
}
