package kd.scm.common.helper.multisystemjoint.param.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.ScDataChannelInfo;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.MultiCustomParam;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.util.ExceptionUtil;

/**
 * Stand-in for the joint framework's plugin base: a joint run reads rows of a bill entity, lets the
 * plugin build a request (assembleJointParam), sends it to the other app's service through the
 * platform's dispatch and hands the result to the plugin's callBack.
 * <p>
 * The run is {@link #runJoint}; its config is a JSON object with the scene's settings:
 * "customParams" (object: the custom params), "channel" (object: "id", "iscLinkNumber"), "fields"
 * (array: the scene's fields, "path" or "path alias"), and for link plugins "linkConfig" (the scene
 * entity number) and "valueOptions" (object: option value to its name).
 */
public abstract class AbstractCustomParamPlugin {
    protected Log logger = LogFactory.getLog(getClass());

    private String entityNumber;
    private MultiCustomParam multiCustomParam;
    private ScDataChannelInfo scDataChannelInfo;
    private final List<String> fields = new ArrayList<>();

    /**
     * Runs the joint for the bills with these ids: context, rows, request, call, callBack. Returns
     * null when assembleJointParam gives no request.
     */
    public MultiDataHandleResult runJoint(String entityNumber, Long[] ids, JSONObject config) {
        JSONObject conf = config == null ? new JSONObject() : config;
        this.entityNumber = entityNumber;
        JSONObject customParams = conf.getJSONObject("customParams");
        // Without configured custom params the plugin gets none (null), as the plugins expect.
        multiCustomParam = customParams == null ? null : new MultiCustomParam(customParams);
        JSONObject channel = conf.getJSONObject("channel");
        scDataChannelInfo = channel == null ? new ScDataChannelInfo(null, null)
                : new ScDataChannelInfo(channel.getLong("id"), channel.getString("iscLinkNumber"));
        fields.clear();
        JSONArray sceneFields = conf.getJSONArray("fields");
        if (sceneFields != null) {
            for (Object field : sceneFields) {
                fields.add(String.valueOf(field));
            }
        }
        initSceneConfig(conf);

        List<DynamicObject> rows = getDynamicObjects(ids);
        ScMultiParamArgs args = assembleJointParam(rows);
        if (args == null) {
            return null;
        }
        MultiDataHandleResult result;
        try {
            Object reply = send(args);
            String message = reply == null ? null : reply instanceof String ? (String) reply : JSON.toJSONString(reply);
            result = new MultiDataHandleResult(true, message, args);
        } catch (Exception e) {
            logger.error(e);
            result = new MultiDataHandleResult(false, e.getMessage() == null ? ExceptionUtil.getStackTrace(e) : e.getMessage(), args);
        }
        callBack(result);
        return result;
    }

    /** Reads the scene settings that only some plugins have; the base has none beyond the common ones. */
    void initSceneConfig(JSONObject config) {
    }

    /**
     * Sends the request: a service request to its cloud/app/service/method, an integration request
     * through its std delegate with four arguments: ISC service number, source type, source number
     * and custom map.
     */
    private Object send(ScMultiParamArgs args) {
        if (args instanceof ScMultiCosmicIscParamArgs) {
            ScMultiCosmicIscParamArgs isc = (ScMultiCosmicIscParamArgs) args;
            ScMultiCosmicStdParamArgs std = isc.getStdDelegate();
            return DispatchServiceHelper.invokeBizService(std.getCloudId(), std.getAppId(), std.getServiceName(), std.getMethodName(),
                    isc.getIscExecuteServiceNumber(), isc.getIscSourceType(), isc.getIscSourceNumber(), isc.getCustomMap());
        }
        ScMultiCosmicStdParamArgs std = (ScMultiCosmicStdParamArgs) args;
        Object[] params;
        if (std.getParamType() == MServiceParamType.PARAMLIST) {
            params = std.getParamMap() == null ? new Object[0] : std.getParamMap().values().toArray();
        } else {
            params = new Object[]{std.getParamMap()};
        }
        return DispatchServiceHelper.invokeBizService(std.getCloudId(), std.getAppId(), std.getServiceName(), std.getMethodName(), params);
    }

    /** Builds the request from the rows; null means no call is made. */
    protected abstract ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects);

    /** The rows handed to assembleJointParam; by default the queried rows. */
    public List<DynamicObject> getDynamicObjects(Long[] ids) {
        return queryDynamicObjects(ids);
    }

    /** A new set of the fields to query: "id" and the fields the scene configures. */
    protected Collection<String> getProperty() {
        Set<String> propertys = new LinkedHashSet<>();
        propertys.add("id");
        propertys.addAll(fields);
        return propertys;
    }

    /** The row keys whose combination is kept once; no keys keep every row. */
    protected Set<String> getGroupKeys() {
        return new HashSet<>();
    }

    /** Flat rows of the bills (one per entry row when entry fields are selected), one per distinct group-key combination. */
    protected List<DynamicObject> queryDynamicObjects(Long[] ids) {
        List<DynamicObject> rows = QueryServiceHelper.query(entityNumber, String.join(",", getProperty()),
                new QFilter[]{new QFilter("id", "in", Arrays.asList(ids))});
        return distinct(rows);
    }

    /** The whole bills with their entries and referenced rows. */
    protected List<DynamicObject> loadDynamicObjects(Long[] ids) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityNumber, "id",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(ids))});
        return new ArrayList<>(Arrays.asList(bills));
    }

    List<DynamicObject> distinct(List<DynamicObject> rows) {
        Set<String> groupKeys = getGroupKeys();
        if (groupKeys == null || groupKeys.isEmpty()) {
            return new ArrayList<>(rows);
        }
        Map<List<String>, DynamicObject> kept = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            List<String> key = new ArrayList<>();
            for (String groupKey : groupKeys) {
                key.add(row.getString(groupKey));
            }
            kept.putIfAbsent(key, row);
        }
        return new ArrayList<>(kept.values());
    }

    protected MultiCustomParam getMultiCustomParam() {
        return multiCustomParam;
    }

    protected ScDataChannelInfo getScDataChannelInfo() {
        return scDataChannelInfo;
    }

    /** Handles the result of the sent request; the base logs it. */
    public void callBack(MultiDataHandleResult result) {
        logger.info("joint result of {}: success={}, message={}", getClass().getSimpleName(), result.isSuccess(), result.getMessage());
    }
}
