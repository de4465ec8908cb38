package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.host.Store;

/**
 * Stand-in for the platform's bill tracker: answers from the store's links (the data file's @links
 * and the links pushes made), each {"source", "sourceBill", "sourceEntry", "target", "targetBill",
 * "targetEntry"}. Only direct links are followed.
 */
public class BFTrackerServiceHelper {

    /** The bills made from these bills, keyed by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> bills = new HashMap<>();
        Set<String> wanted = texts(ids);
        for (JSONObject link : links()) {
            if (entity.equals(link.getString("source")) && wanted.contains(link.getString("sourceBill"))) {
                bills.computeIfAbsent(link.getString("target"), k -> new HashSet<>()).add(toLong(link.get("targetBill")));
            }
        }
        return bills;
    }

    /** The bills these bills were made from, keyed by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> bills = new HashMap<>();
        Set<String> wanted = texts(ids);
        for (JSONObject link : links()) {
            if (entity.equals(link.getString("target")) && wanted.contains(link.getString("targetBill"))) {
                bills.computeIfAbsent(link.getString("source"), k -> new HashSet<>()).add(toLong(link.get("sourceBill")));
            }
        }
        return bills;
    }

    /** The links from these bills to bills made directly from them, keyed by source bill id (the choice made here). */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entity, Long[] ids) {
        Map<Long, List<BFRow>> rows = new LinkedHashMap<>();
        Set<String> wanted = texts(ids);
        for (JSONObject link : links()) {
            if (entity.equals(link.getString("source")) && wanted.contains(link.getString("sourceBill"))) {
                rows.computeIfAbsent(toLong(link.get("sourceBill")), k -> new ArrayList<>()).add(row(link));
            }
        }
        return rows;
    }

    /** The links from these entry rows of these bills (all rows when entryIds is null); links keep no entry key, so entryKey is not compared. */
    public static List<BFRow> loadTargetRowIds(String entity, String entryKey, Long[] billIds, Long[] entryIds, OperateOption option) {
        List<BFRow> rows = new ArrayList<>();
        Set<String> bills = texts(billIds);
        Set<String> entries = entryIds == null ? null : texts(entryIds);
        for (JSONObject link : links()) {
            if (entity.equals(link.getString("source")) && bills.contains(link.getString("sourceBill"))
                    && (entries == null || entries.contains(link.getString("sourceEntry")))) {
                rows.add(row(link));
            }
        }
        return rows;
    }

    private static List<JSONObject> links() {
        List<JSONObject> links = new ArrayList<>();
        for (Object link : Store.get().links()) {
            links.add((JSONObject) link);
        }
        return links;
    }

    private static BFRow row(JSONObject link) {
        return new BFRow(new BFRowId(toLong(link.get("sourceBill")), toLong(link.get("sourceEntry"))),
                new BFRowId(toLong(link.get("targetBill")), toLong(link.get("targetEntry"))));
    }

    private static Set<String> texts(Long[] ids) {
        Set<String> texts = new HashSet<>();
        if (ids != null) {
            for (Long id : ids) {
                texts.add(String.valueOf(id));
            }
        }
        return texts;
    }

    private static Long toLong(Object value) {
        if (value == null || "".equals(value)) {
            return null;
        }
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
    }
}
