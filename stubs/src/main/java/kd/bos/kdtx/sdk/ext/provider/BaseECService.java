package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;

/**
 * Stand-in for the platform's distributed-transaction provider base: the platform calls execute,
 * which runs the provider's doExecute with no previous-step parameter.
 */
public abstract class BaseECService {

    protected abstract DtxResponse doExecute(Object input, Object lastParam) throws Exception;

    public DtxResponse execute(Object input) throws Exception {
        return doExecute(input, null);
    }
}
