package kd.bos.kdtx.common.invoke;

/**
 * Stand-in for the platform's distributed-transaction response: what a provider's doExecute returns.
 */
public class DtxResponse {
}
