package kd.scm.common.helper.multisystemjoint.param;

import java.util.Map;

import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;

/**
 * Stand-in for the joint framework's service request: the cloud, app, service and method of another
 * app's service and the parameters sent to it. It is logged as JSON through its getters.
 */
public class ScMultiCosmicStdParamArgs extends ScMultiParamArgs {
    private String cloudId;
    private String appId;
    private String serviceName;
    private String methodName;
    private Map<String, ?> paramMap;
    private boolean isnewTx;
    // A request that sets no form is sent as GATHERMAP.
    private MServiceParamType paramType = MServiceParamType.GATHERMAP;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Map<String, ?> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, ?> paramMap) {
        this.paramMap = paramMap;
    }

    /** Whether the call asks for a new transaction; the in-memory store has none, so it is only carried. */
    public boolean isIsnewTx() {
        return isnewTx;
    }

    public void setIsnewTx(boolean isnewTx) {
        this.isnewTx = isnewTx;
    }

    public MServiceParamType getParamType() {
        return paramType;
    }

    public void setParamType(MServiceParamType paramType) {
        this.paramType = paramType;
    }
}
