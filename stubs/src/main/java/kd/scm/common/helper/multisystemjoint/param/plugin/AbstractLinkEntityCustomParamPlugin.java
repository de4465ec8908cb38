package kd.scm.common.helper.multisystemjoint.param.plugin;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the joint framework's linked-scene plugin base: the bills of the run are loaded and
 * the plugin reads the rows of a linked scene entity from them (getRefDynamicObjects). The scene
 * entity comes from the link config ("linkConfig") and the value options from the custom config
 * ("valueOptions", option value to its name).
 */
public abstract class AbstractLinkEntityCustomParamPlugin extends AbstractCustomParamPlugin {
    private String sceneEntityNumber;
    private final Set<String> valueOptions = new LinkedHashSet<>();

    @Override
    void initSceneConfig(JSONObject config) {
        initEntityLinkInfoVar(config.getString("linkConfig"));
        JSONObject options = config.getJSONObject("valueOptions");
        Map<String, String> customConfigMap = new java.util.LinkedHashMap<>();
        if (options != null) {
            for (Map.Entry<String, Object> option : options.entrySet()) {
                customConfigMap.put(option.getKey(), String.valueOf(option.getValue()));
            }
        }
        initValuePropertyAndOptionVar(customConfigMap);
    }

    /** Takes the scene entity of the link config. */
    public void initEntityLinkInfoVar(String linkConfigId) {
        sceneEntityNumber = linkConfigId;
    }

    /** Takes the value options: the keys of the custom config map. */
    public void initValuePropertyAndOptionVar(Map<String, String> customConfigMap) {
        valueOptions.clear();
        valueOptions.addAll(customConfigMap.keySet());
    }

    /** The scene field through which scene rows link to the run's bills; the plugins read the rows themselves, so it is not kept. */
    public void setLinkProperty(String linkProperty) {
    }

    /** The scene field whose value is matched against the value options; not kept, as above. */
    public void setValueProperty(String valueProperty) {
    }

    public Set<String> getValueOptions() {
        return valueOptions;
    }

    public String getSceneEntityNumber() {
        return sceneEntityNumber;
    }

    /** The scene rows of the loaded bills, one per distinct group-key combination. */
    @Override
    public List<DynamicObject> getDynamicObjects(Long[] ids) {
        return distinct(getRefDynamicObjects(loadDynamicObjects(ids)));
    }

    /** Reads the scene rows linked to the loaded bills; plugins give their own, the base keeps the bills. */
    protected List<DynamicObject> getRefDynamicObjects(List<DynamicObject> originalData) {
        return originalData;
    }
}
