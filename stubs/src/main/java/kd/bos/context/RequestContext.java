package kd.bos.context;

import java.util.UUID;

/**
 * Stand-in for the platform's request context: one context for the process, with its trace id.
 */
public class RequestContext {
    /**
     * One context and one trace id serve the whole process, unlike the platform's per-request
     * context.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getTraceId() {
        return traceId;
    }
}
