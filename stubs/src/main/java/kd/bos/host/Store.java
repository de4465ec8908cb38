package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's database: the bills of each entity in memory, loaded from and written
 * back to a JSON data file. Keys not starting with "@" are entity numbers holding arrays of bills;
 * "@settings" holds host settings, "@rules" conversion rules, "@links" bill tracker rows and
 * "@replies" the replies of other apps' services keyed "cloud.app.service.method" and "@cache" the
 * application cache (region, key, value), which lasts between runs as on the platform. It also
 * records the calls made to other apps during a run.
 */
public final class Store {
    private static Store current = new Store(new JSONObject(true));

    private final Map<String, List<DynamicObject>> entities = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> types = new HashMap<>();
    private final JSONObject settings;
    private final JSONArray rules;
    private final JSONArray links;
    private final JSONObject replies;
    private final JSONObject cache;
    private final List<Map<String, Object>> calls = new ArrayList<>();
    private final Map<String, Integer> numbers = new HashMap<>();
    private long lastId = 100000L;

    private Store(JSONObject data) {
        settings = orEmpty(data.getJSONObject("@settings"));
        rules = data.getJSONArray("@rules") == null ? new JSONArray() : data.getJSONArray("@rules");
        links = data.getJSONArray("@links") == null ? new JSONArray() : data.getJSONArray("@links");
        replies = orEmpty(data.getJSONObject("@replies"));
        cache = orEmpty(data.getJSONObject("@cache"));
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getKey().startsWith("@")) {
                continue;
            }
            List<DynamicObject> bills = bills(entry.getKey());
            for (Object bill : (JSONArray) entry.getValue()) {
                bills.add(toObject(type(entry.getKey()), (JSONObject) bill));
            }
        }
    }

    private static JSONObject orEmpty(JSONObject object) {
        return object == null ? new JSONObject(true) : object;
    }

    /** The store in use. */
    public static Store get() {
        return current;
    }

    /** Makes a store from the data file's text and puts it in use. */
    public static Store use(String json) {
        current = new Store(JSON.parseObject(json, Feature.OrderedField));
        return current;
    }

    public static Store open(File file) throws IOException {
        return use(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public void write(File file) throws IOException {
        Files.write(file.toPath(), JSON.toJSONString(toJson(), SerializerFeature.PrettyFormat,
                SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
    }

    public JSONObject toJson() {
        JSONObject data = new JSONObject(true);
        data.put("@settings", settings);
        data.put("@rules", rules);
        data.put("@links", links);
        data.put("@replies", replies);
        data.put("@cache", cache);
        for (Map.Entry<String, List<DynamicObject>> entry : entities.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue; // entities only queried, or emptied, are left out
            }
            JSONArray bills = new JSONArray();
            for (DynamicObject bill : entry.getValue()) {
                bills.add(toJson(bill));
            }
            data.put(entry.getKey(), bills);
        }
        return data;
    }

    /** The stored bills of an entity: the live list, not copies. */
    public List<DynamicObject> bills(String entity) {
        return entities.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public DynamicObjectType type(String entity) {
        return types.computeIfAbsent(entity, kd.bos.entity.MainEntityType::new);
    }

    /** The stored bill of an entity with this id (compared as text), or null. */
    public DynamicObject find(String entity, Object id) {
        List<DynamicObject> bills = entities.get(entity);
        if (bills != null && id != null) {
            for (DynamicObject bill : bills) {
                if (String.valueOf(bill.getPkValue()).equals(id.toString())) {
                    return bill;
                }
            }
        }
        return null;
    }

    /** The entity that holds a bill with this id, or null. */
    public String entityOf(Object id) {
        for (String entity : entities.keySet()) {
            if (find(entity, id) != null) {
                return entity;
            }
        }
        return null;
    }

    public long newId() {
        return ++lastId;
    }

    /** Stores a copy of the bill in place of the one with its id, or as a new bill; gives ids to the bill and its entry rows that have none. */
    public DynamicObject save(String entity, DynamicObject bill) {
        giveIds(bill);
        DynamicObject stored = bill.copy();
        List<DynamicObject> bills = bills(entity);
        DynamicObject old = find(entity, bill.getPkValue());
        if (old == null) {
            bills.add(stored);
        } else {
            bills.set(bills.indexOf(old), stored);
        }
        return stored;
    }

    /** Removes the bill with this id; false when there is none. */
    public boolean delete(String entity, Object id) {
        DynamicObject old = find(entity, id);
        return old != null && bills(entity).remove(old);
    }

    private void giveIds(DynamicObject object) {
        Object id = object.getPkValue();
        if (id == null || id instanceof Number && ((Number) id).longValue() == 0L || "".equals(id)) {
            object.set("id", newId());
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    giveIds(row);
                }
            }
        }
    }

    public JSONObject settings() {
        return settings;
    }

    /** Conversion rules: {"id", "source", "target", "sourceEntry", "targetEntry"}. */
    public JSONArray rules() {
        return rules;
    }

    /** Tracker rows: {"source", "sourceBill", "sourceEntry", "target", "targetBill", "targetEntry"}. */
    public JSONArray links() {
        return links;
    }

    public void addLink(String source, Object sourceBill, Object sourceEntry, String target, Object targetBill, Object targetEntry) {
        JSONObject link = new JSONObject(true);
        link.put("source", source);
        link.put("sourceBill", sourceBill);
        link.put("sourceEntry", sourceEntry);
        link.put("target", target);
        link.put("targetBill", targetBill);
        link.put("targetEntry", targetEntry);
        links.add(link);
    }

    /** The reply configured for another app's service "cloud.app.service.method", or null. */
    public Object reply(String service) {
        return replies.get(service);
    }

    /** Records a call to another app (a service, or an operation that app owns). */
    public void recordCall(String service, Object args, Object reply) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("service", service);
        call.put("args", args);
        call.put("reply", reply);
        calls.add(call);
    }

    public List<Map<String, Object>> calls() {
        return calls;
    }

    /** A region of the application cache: its keys and values. */
    public JSONObject cache(String region) {
        JSONObject values = cache.getJSONObject(region);
        if (values == null) {
            values = new JSONObject(true);
            cache.put(region, values);
        }
        return values;
    }

    /** The next running number of an entity's bills, above the highest ENTITY-nnnnn number stored. */
    public String nextNumber(String entity) {
        String prefix = entity.toUpperCase() + "-";
        int highest = numbers.getOrDefault(entity, 0);
        Pattern stored = Pattern.compile(Pattern.quote(prefix) + "(\\d+)");
        for (DynamicObject bill : bills(entity)) {
            Matcher number = stored.matcher(bill.getString("billno"));
            if (number.lookingAt()) {
                highest = Math.max(highest, Integer.parseInt(number.group(1)));
            }
        }
        numbers.put(entity, highest + 1);
        return prefix + String.format("%05d", highest + 1);
    }

    private DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            object.set(entry.getKey(), toValue(type, entry.getKey(), entry.getValue()));
        }
        Object id = object.getPkValue();
        if (id instanceof Number && ((Number) id).longValue() > lastId) {
            lastId = ((Number) id).longValue();
        }
        return object;
    }

    private Object toValue(DynamicObjectType type, String key, Object value) {
        if (value instanceof JSONObject) {
            return toObject(new DynamicObjectType(key), (JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (!array.isEmpty() && !(array.get(0) instanceof JSONObject)) {
                return new ArrayList<>(array);
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(key));
            for (Object row : array) {
                rows.add(toObject(rows.getDynamicObjectType(), (JSONObject) row));
            }
            return rows;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof java.math.BigInteger) {
            return ((Number) value).longValue();
        }
        return value;
    }

    /** The JSON form of an object, as written to the data file and printed by the Host. */
    public static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            JSONObject json = new JSONObject(true);
            for (Map.Entry<String, Object> entry : ((DynamicObject) value).getValues().entrySet()) {
                json.put(entry.getKey(), toJson(entry.getValue()));
            }
            return json;
        }
        if (value instanceof Iterable && !(value instanceof JSONArray)) {
            JSONArray array = new JSONArray();
            for (Object item : (Iterable<?>) value) {
                array.add(toJson(item));
            }
            return array;
        }
        if (value instanceof Map && !(value instanceof JSONObject)) {
            JSONObject json = new JSONObject(true);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return json;
        }
        if (value instanceof Object[]) {
            return toJson(java.util.Arrays.asList((Object[]) value));
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value;
    }
}
