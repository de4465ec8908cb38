package kd.scm.common.systemjoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the scm joint channel helper: whether a joint channel (scm_datachannel: id, number,
 * jointtype, enable) has a given joint type.
 */
public class SystemJointChannelHelper {

    public static boolean hasSpecJointType(Long channelId, String jointType) {
        if (channelId == null) {
            return false;
        }
        DynamicObject channel = QueryServiceHelper.queryOne("scm_datachannel", "id,jointtype",
                new QFilter[]{new QFilter("id", "=", channelId)});
        return channel != null && jointType.equals(channel.getString("jointtype"));
    }
}
