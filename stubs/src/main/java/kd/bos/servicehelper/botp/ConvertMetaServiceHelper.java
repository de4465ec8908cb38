package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.host.Store;

/**
 * Stand-in for the platform's conversion-rule metadata: the rules of the data file's @rules
 * ({"id", "source", "target", "sourceEntry", "targetEntry", optional "fields" and "entryFields" maps
 * {"targetField": "sourceField"} and "splitBy", a source entry field).
 */
public class ConvertMetaServiceHelper {

    /** The rules from the source entity to the target entity; empty when there is none. */
    public static List<ConvertRuleElement> loadRules(String source, String target) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (Object item : Store.get().rules()) {
            JSONObject rule = (JSONObject) item;
            if (String.valueOf(source).equals(rule.getString("source")) && String.valueOf(target).equals(rule.getString("target"))) {
                ConvertRuleElement element = new ConvertRuleElement();
                element.setId(rule.getString("id"));
                element.setSourceEntityNumber(rule.getString("source"));
                element.setTargetEntityNumber(rule.getString("target"));
                element.setSourceEntryKey(rule.getString("sourceEntry"));
                element.setTargetEntryKey(rule.getString("targetEntry"));
                element.setSplitBy(rule.getString("splitBy"));
                element.setFields(map(rule.getJSONObject("fields")));
                element.setEntryFields(map(rule.getJSONObject("entryFields")));
                rules.add(element);
            }
        }
        return rules;
    }

    private static Map<String, String> map(JSONObject json) {
        Map<String, String> map = new LinkedHashMap<>();
        if (json != null) {
            for (Map.Entry<String, Object> entry : json.entrySet()) {
                map.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return map;
    }
}
