package kd.bos.kdtx.sdk.ext.consumer;

import java.util.Collections;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.Services;
import kd.bos.host.Store;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;

/**
 * Stand-in for the platform's distributed-transaction consumer: a service this app registers
 * (pur-services.properties, cloud "scm", app "pur") is run at once in this process through its
 * BaseECService entry; any other is recorded as a call "cloud.app.service.execute" to another app.
 * The business and transaction keys are not used (the store has no transactions).
 */
public class ECServiceHelper {

    public static DtxResponse execute(String businessKey, String txKey, String cloud, String app, String service, CommonParam param) {
        String className = Services.className(cloud, app, service);
        if (className == null) {
            String name = cloud + "." + app + "." + service + ".execute";
            Store.get().recordCall(name, Store.toJson(Collections.singletonList(param.getAll())), Store.get().reply(name));
            return null;
        }
        BaseECService provider = (BaseECService) Services.instance(className);
        try {
            return provider.execute(param);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            KDException wrapped = new KDException(new ErrorCode("kdtx", String.valueOf(e)));
            wrapped.initCause(e);
            throw wrapped;
        }
    }
}
