package kd.scm.common.helper.multisystemjoint.param;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the joint framework's integration-service request: the integration service is
 * called through its std delegate (cloud, app, service, method) with the ISC service number, the
 * source type, the source number and the custom map. It is logged as JSON through its getters.
 */
public class ScMultiCosmicIscParamArgs extends ScMultiParamArgs {
    private final ScMultiCosmicStdParamArgs stdDelegate = new ScMultiCosmicStdParamArgs();
    private String iscExecuteServiceNumber;
    private String iscSourceType;
    private String iscSourceNumber;
    private final Map<String, Object> customMap = new LinkedHashMap<>();

    public ScMultiCosmicStdParamArgs getStdDelegate() {
        return stdDelegate;
    }

    public String getIscExecuteServiceNumber() {
        return iscExecuteServiceNumber;
    }

    public void setIscExecuteServiceNumber(String iscExecuteServiceNumber) {
        this.iscExecuteServiceNumber = iscExecuteServiceNumber;
    }

    public String getIscSourceType() {
        return iscSourceType;
    }

    public void setIscSourceType(String iscSourceType) {
        this.iscSourceType = iscSourceType;
    }

    public String getIscSourceNumber() {
        return iscSourceNumber;
    }

    public void setIscSourceNumber(String iscSourceNumber) {
        this.iscSourceNumber = iscSourceNumber;
    }

    public void putCustomMap(String key, Object value) {
        customMap.put(key, value);
    }

    /** The values put with putCustomMap, as they were stored. */
    public Map<String, Object> getCustomMap() {
        return customMap;
    }
}
