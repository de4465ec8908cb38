package kd.bos.host;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

/**
 * Stand-in for the platform's start of a job: one job per run on a JSON data file.
 * <pre>
 * Host DATA.json service NAME METHOD [ARGS_JSON]
 * Host DATA.json kdtx NAME [PARAMS_JSON]
 * Host DATA.json event CLASS ENTITY OPERATION KEY[,KEY...]
 * Host DATA.json joint CLASS ENTITY ID[,ID...] [CONFIG_JSON]
 * </pre>
 * stdout gets one JSON object {"result": ..., "calls": [...], "error": ...} ("error" only when the job
 * threw, then the exit code is 1); the store is then written back to DATA.json. Logs go to stderr.
 * In JSON given for values declared Object, integers become Long, objects LinkedHashMaps, arrays
 * ArrayLists, {"@set": [...]} a HashSet, {"@longmap": {...}} a LinkedHashMap with Long keys (also where a
 * Map is declared) and {"@bill": {"entity": ..., "id": ...}} the stored bill.
 */
public final class Host {

    private Host() {
    }

    public static void main(String[] args) {
        JSONObject output = run(args);
        System.out.println(JSON.toJSONString(output, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteMapNullValue, SerializerFeature.WriteNonStringKeyAsString));
        System.exit(output.containsKey("error") ? 1 : 0);
    }

    /** Runs one job as main does and gives its output object; the data file is written back. */
    public static JSONObject run(String[] args) {
        JSONObject output = new JSONObject(true);
        if (args.length < 2) {
            output.put("result", null);
            output.put("calls", new JSONArray());
            output.put("error", "usage: Host DATA.json service NAME METHOD [ARGS_JSON] | kdtx NAME [PARAMS_JSON]"
                    + " | event CLASS ENTITY OPERATION KEY[,KEY...] | joint CLASS ENTITY ID[,ID...] [CONFIG_JSON]");
            return output;
        }
        File data = new File(args[0]);
        try {
            Store.open(data);
        } catch (Exception e) {
            output.put("result", null);
            output.put("calls", new JSONArray());
            output.put("error", "cannot read " + data + ": " + e);
            return output;
        }
        Object result = null;
        String error = null;
        try {
            result = job(args[1], Arrays.copyOfRange(args, 2, args.length));
        } catch (Throwable e) {
            e.printStackTrace();
            error = e.getClass().getName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
        }
        output.put("result", toJson(result));
        output.put("calls", Store.toJson(Store.get().calls()));
        if (error != null) {
            output.put("error", error);
        }
        try {
            Store.get().write(data);
        } catch (Exception e) {
            output.put("error", (error == null ? "" : error + "; ") + "cannot write " + data + ": " + e);
        }
        return output;
    }

    private static Object job(String command, String[] args) throws Exception {
        switch (command) {
            case "service":
                need(args, 2, "service NAME METHOD [ARGS_JSON]");
                return service(args[0], args[1], args.length > 2 ? (JSONArray) JSON.parse(args[2], Feature.OrderedField) : new JSONArray());
            case "kdtx":
                need(args, 1, "kdtx NAME [PARAMS_JSON]");
                return kdtx(args[0], args.length > 1 ? JSON.parseObject(args[1], Feature.OrderedField) : new JSONObject(true));
            case "event":
                need(args, 4, "event CLASS ENTITY OPERATION KEY[,KEY...]");
                return event(args[0], args[1], args[2], Arrays.asList(args[3].split(",")));
            case "joint":
                need(args, 3, "joint CLASS ENTITY ID[,ID...] [CONFIG_JSON]");
                return joint(args[0], args[1], ids(args[2]),
                        args.length > 3 ? JSON.parseObject(args[3], Feature.OrderedField) : new JSONObject(true));
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private static void need(String[] args, int count, String usage) {
        if (args.length < count) {
            throw new IllegalArgumentException("usage: " + usage);
        }
    }

    /** As another app calling this one: the arguments converted to the method's declared types. */
    private static Object service(String name, String methodName, JSONArray json) {
        String className = Services.className(Services.CLOUD, Services.APP, name);
        if (className == null) {
            throw new IllegalArgumentException("service " + name + " is not registered in pur-services.properties");
        }
        Method method = DispatchServiceHelper.findMethod(Services.instance(className).getClass(), methodName, json.size());
        Type[] types = method.getGenericParameterTypes();
        Object[] params = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            params[i] = convert(json.get(i), types[i]);
        }
        return DispatchServiceHelper.invokeBizService(Services.CLOUD, Services.APP, name, methodName, params);
    }

    private static Object kdtx(String name, JSONObject json) {
        CommonParam param = new CommonParam();
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            param.put(entry.getKey(), plain(entry.getValue()));
        }
        return ECServiceHelper.execute(name, name, Services.CLOUD, Services.APP, name, param);
    }

    private static Object event(String className, String entity, String operation, List<String> keys) throws Exception {
        IEventServicePlugin plugin = (IEventServicePlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        EntityEvent event = new EntityEvent();
        event.setEventId(1L); // one event per run
        event.setEntityNumber(entity);
        event.setOperation(operation);
        event.setBusinesskeys(new ArrayList<>(keys));
        return plugin.handleEvent(event);
    }

    private static Object joint(String className, String entity, Long[] ids, JSONObject config) throws Exception {
        AbstractCustomParamPlugin plugin = (AbstractCustomParamPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        return plugin.runJoint(entity, ids, config);
    }

    private static Long[] ids(String text) {
        String[] parts = text.split(",");
        Long[] ids = new Long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            ids[i] = Long.valueOf(parts[i].trim());
        }
        return ids;
    }

    /** The printed form of a job's result. */
    private static Object toJson(Object result) {
        if (result instanceof CommonDtxResponse) {
            return Store.toJson(((CommonDtxResponse) result).getAll());
        }
        if (result instanceof ConvertOperationResult) {
            ConvertOperationResult convert = (ConvertOperationResult) result;
            JSONObject json = new JSONObject(true);
            json.put("success", convert.isSuccess());
            json.put("message", convert.getMessage());
            json.put("targetBillIds", Store.toJson(convert.getTargetBillIds()));
            JSONArray reports = new JSONArray();
            convert.getBillReports().forEach(report -> {
                JSONObject row = new JSONObject(true);
                row.put("billId", report.getBillId());
                row.put("failMessage", report.getFailMessage());
                reports.add(row);
            });
            json.put("billReports", reports);
            return json;
        }
        return Store.toJson(result);
    }

    /** Converts a JSON value to a declared parameter type, generics included. */
    static Object convert(Object json, Type type) {
        if (json == null) {
            return null;
        }
        Type[] typeArgs = null;
        Class<?> raw;
        if (type instanceof ParameterizedType) {
            raw = (Class<?>) ((ParameterizedType) type).getRawType();
            typeArgs = ((ParameterizedType) type).getActualTypeArguments();
        } else if (type instanceof Class) {
            raw = (Class<?>) type;
        } else {
            return plain(json);
        }
        if (raw == Object.class) {
            return plain(json);
        }
        if (raw == DynamicObject.class) {
            JSONObject ref = (JSONObject) json;
            DynamicObject bill = Store.get().find(ref.getString("entity"), ref.get("id"));
            if (bill == null) {
                throw new IllegalArgumentException("no bill " + ref.get("id") + " in " + ref.getString("entity"));
            }
            return bill.copy();
        }
        if (Map.class.isAssignableFrom(raw)) {
            JSONObject object = (JSONObject) json;
            if (object.size() == 1 && object.get("@longmap") instanceof JSONObject) {
                return plain(object); // a caller's map with Long keys, whatever the declared key type
            }
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : object.entrySet()) {
                map.put(typeArgs == null ? entry.getKey() : convert(entry.getKey(), typeArgs[0]),
                        typeArgs == null ? plain(entry.getValue()) : convert(entry.getValue(), typeArgs[1]));
            }
            return map;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Object items = json instanceof JSONObject ? ((JSONObject) json).get("@set") : json;
            Collection<Object> collection = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
            for (Object item : (JSONArray) items) {
                collection.add(typeArgs == null ? plain(item) : convert(item, typeArgs[0]));
            }
            return collection;
        }
        return TypeUtils.cast(json, raw, ParserConfig.getGlobalInstance());
    }

    /** Converts a JSON value given for a value declared Object. */
    static Object plain(Object json) {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (object.size() == 1 && object.get("@set") instanceof JSONArray) {
                Set<Object> set = new LinkedHashSet<>();
                for (Object item : object.getJSONArray("@set")) {
                    set.add(plain(item));
                }
                return set;
            }
            if (object.size() == 1 && object.get("@bill") instanceof JSONObject) {
                return convert(object.get("@bill"), DynamicObject.class); // a stored bill given as {"@bill": {"entity", "id"}}
            }
            boolean longKeys = object.size() == 1 && object.get("@longmap") instanceof JSONObject;
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : (longKeys ? object.getJSONObject("@longmap") : object).entrySet()) {
                map.put(longKeys ? Long.valueOf(entry.getKey()) : entry.getKey(), plain(entry.getValue()));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) json) {
                list.add(plain(item));
            }
            return list;
        }
        if (json instanceof Integer || json instanceof Short || json instanceof Byte || json instanceof BigInteger) {
            return ((Number) json).longValue();
        }
        return json;
    }
}
