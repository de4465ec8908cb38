package kd.bos.servicehelper.license;

import kd.bos.host.Store;

/**
 * Stand-in for the platform's deployment-mode query: the data file's @settings modeType, 0 when not
 * set.
 */
public class LicenseServiceHelper {

    public static int getModeType() {
        Integer mode = Store.get().settings().getInteger("modeType");
        return mode == null ? 0 : mode;
    }
}
