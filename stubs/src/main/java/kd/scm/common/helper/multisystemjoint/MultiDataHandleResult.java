package kd.scm.common.helper.multisystemjoint;

import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

/**
 * Stand-in for the joint framework's result of a sent request: whether the call went through, the
 * reply as JSON text (or the error text when the call threw) and the request that was sent.
 */
public class MultiDataHandleResult {
    private final boolean success;
    private final String message;
    private final ScMultiParamArgs reqParams;

    public MultiDataHandleResult(boolean success, String message, ScMultiParamArgs reqParams) {
        this.success = success;
        this.message = message;
        this.reqParams = reqParams;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /** The request built in assembleJointParam, as it was sent. */
    public ScMultiParamArgs getReqParams() {
        return reqParams;
    }
}
