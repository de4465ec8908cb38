package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.Services;
import kd.bos.host.Store;

/**
 * Stand-in for the platform's service dispatch. A service this app registers (pur-services.properties,
 * cloud "scm", app "pur") is invoked in this process by method name and argument count. Any other
 * service belongs to another app: the call is recorded and its reply is the data file's @replies entry
 * "cloud.app.service.method", or null.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        String className = Services.className(cloud, app, service);
        if (className == null) {
            String name = cloud + "." + app + "." + service + "." + method;
            Object reply = Store.get().reply(name);
            Store.get().recordCall(name, Store.toJson(Arrays.asList(args)), reply);
            return reply;
        }
        // The service runs in this process on the caller's own argument objects, while the
        // platform dispatches the call to the app's service.
        Object instance = Services.instance(className);
        return invoke(instance, findMethod(instance.getClass(), method, args.length), args);
    }

    /** The public method of the class with this name and this many parameters. */
    public static Method findMethod(Class<?> type, String name, int count) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count) {
                return method;
            }
        }
        throw new KDException(new ErrorCode("dispatch", "No method " + name + " with " + count + " parameters in " + type.getName()));
    }

    /** Invokes the method; what it throws is thrown on, checked exceptions wrapped in KDException. */
    public static Object invoke(Object instance, Method method, Object[] args) {
        try {
            return method.invoke(instance, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            KDException wrapped = new KDException(new ErrorCode("dispatch", String.valueOf(cause)));
            wrapped.initCause(cause);
            throw wrapped;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
