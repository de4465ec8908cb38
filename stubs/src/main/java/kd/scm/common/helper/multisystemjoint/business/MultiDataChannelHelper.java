package kd.scm.common.helper.multisystemjoint.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the joint framework's data channel helper: the collaborative data channel to the
 * suite's own apps, read from the joint channels scm_datachannel (id, number, jointtype, enable); it
 * is the enabled channel of joint type "self".
 */
public class MultiDataChannelHelper {

    /** The id (as text) of that channel, or null when none is configured. */
    public static String getCosmicJointDataChannelId() {
        DynamicObject channel = QueryServiceHelper.queryOne("scm_datachannel", "id",
                new QFilter("jointtype", "=", "self").and("enable", "=", Boolean.TRUE).toArray());
        return channel == null ? null : channel.getString("id");
    }
}
