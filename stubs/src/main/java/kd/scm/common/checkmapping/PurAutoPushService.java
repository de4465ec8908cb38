package kd.scm.common.checkmapping;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Stand-in for the scm auto-push service: hands a push request to the external ERP through the
 * integration service isc.iscb.IscErpPushService.autoPush (the name chosen here) and returns its
 * reply.
 */
public class PurAutoPushService {

    @SuppressWarnings("unchecked")
    public Map<String, Object> autoPush(Map<String, Object> request) {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscErpPushService", "autoPush", request);
    }
}
