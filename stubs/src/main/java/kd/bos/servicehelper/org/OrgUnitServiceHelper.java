package kd.bos.servicehelper.org;

import kd.bos.host.Store;

/**
 * Stand-in for the platform's org service: the root org id is the data file's @settings rootOrgId
 * (0 when not set).
 */
public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        Long id = Store.get().settings().getLong("rootOrgId");
        return id == null ? 0L : id;
    }
}
