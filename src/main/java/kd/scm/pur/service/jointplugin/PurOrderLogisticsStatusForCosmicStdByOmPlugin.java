/*
 * Builds the parameters for writing a logistics status back to OM-business-type purchase documents
 * through a standard service call. getRefDynamicObjects first gathers the poentryid values from
 * each bill's materialentry rows, queries the scene entity for those entries and removes duplicate
 * rows. assembleJointParam then keeps only OM rows, groups their ids by logstatus, and sends the
 * group that matches the single configured value option. The license mode chooses the target:
 * modes 2 and 4 send entry ids to the sfc service, and other modes send bill ids to the pm
 * service.
 */
package kd.scm.pur.service.jointplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractLinkEntityCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

/**
 * <p>
 * 按物流状态向OM业务类型的上游单据写回物流状态
 */
public final class PurOrderLogisticsStatusForCosmicStdByOmPlugin extends AbstractLinkEntityCustomParamPlugin {
	// 唯一的取值选项
	private String uniqueValueOption;

	/**
	 * Selects the purchase-order entry id under the alias poentryid, which getGroupKeys and
	 * assembleJointParam read back.
	 */
	protected Collection<String> getProperty() {
		Set<String> propertys = new HashSet<>(1);
		propertys.add("materialentry.poentryid poentryid");
		return propertys;
	}

	/**
	 * Names poentryid as the only grouping key.
	 */
	protected Set<String> getGroupKeys() {
		Set<String> groupKey = new HashSet<>(1);
		groupKey.add("poentryid");
		return groupKey;
	}

	@Override
	public void initEntityLinkInfoVar(String linkConfigId) {
		// The super call runs first, so the link property set here replaces whatever it
		// initialised.
		super.initEntityLinkInfoVar(linkConfigId);
		setLinkProperty("materialentry.poentryid");
	}

	@Override
	public void initValuePropertyAndOptionVar(Map<String, String> customConfigMap) {
		// Calling super first lets logstatus override the value property it set.
		super.initValuePropertyAndOptionVar(customConfigMap);
		setValueProperty("logstatus");
	}

	/**
	 * 组装联动参数
	 *
	 * @param orderList 参数
	 * @return 联动参数
	 */
	protected ScMultiParamArgs assembleJointParam(List<DynamicObject> orderList) {
		ScMultiCosmicStdParamArgs cosmicStdParamArgs = null;
		Set<String> valueOptions = getValueOptions();
		// The option is taken only when exactly one is configured. With zero or several options,
		// the field keeps the value from an earlier call, because nothing clears it.
		if (valueOptions.size() == 1) {
			uniqueValueOption = valueOptions.stream().findFirst().get();
		}
		// Falls back to the empty string only when no earlier call set the field, so the status
		// put into the parameter map is never null.
		if (uniqueValueOption == null) {
			uniqueValueOption = "";
		}

		// 按许可模式区分：模式2或4按 poentryid 写回，否则按 pobillid 写回
		int modeType = LicenseServiceHelper.getModeType();
		boolean isxk = modeType == 2 || modeType == 4;
		// For example, rows (101, A), (102, A) and (103, B) with option A give entryids [101,
		// 102], and row 103 is left out. The other branch does the same grouping with pobillid.
		if (isxk) {
			Map<String, Set<Long>> entryIdlogisticsMaps = new HashMap<>(8);
			for (DynamicObject bill : orderList) {
				boolean pmOmBussinessType = BussinessTypeUtils.isPmOmBussinessType(bill.getString("businesstype"));
				if (pmOmBussinessType) {
					String logstatus = bill.getString("logstatus");
					Set<Long> entryIdlogisticsIds = entryIdlogisticsMaps.get(logstatus);
					// Get-or-create: a new set is made for the first id of a status and put back,
					// so later rows add to it. parseLong throws on a blank or non-numeric
					// poentryid.
					if (entryIdlogisticsIds == null) {
						entryIdlogisticsIds = new HashSet<>(8);
					}
					entryIdlogisticsIds.add(Long.parseLong(bill.getString("poentryid")));
					entryIdlogisticsMaps.put(logstatus, entryIdlogisticsIds);
				}
			}
			// Ids under any status other than the option are dropped. If none match,
			// cosmicStdParamArgs stays null and null is returned.
			Set<Long> logisticsIds = entryIdlogisticsMaps.get(uniqueValueOption);
			if (!CollectionUtils.isEmpty(logisticsIds)) {
				cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
				cosmicStdParamArgs.setCloudId("mmc");
				cosmicStdParamArgs.setAppId("sfc");
				cosmicStdParamArgs.setServiceName("SfcSupColService");
				cosmicStdParamArgs.setMethodName("upOutSendLogisticsStatus");

				// 参数
				Map<String, Object> logisticsMap = new HashMap<>(2);
				logisticsMap.put("status", uniqueValueOption);
				logisticsMap.put("entryids", new ArrayList<>(logisticsIds));
				cosmicStdParamArgs.setParamType(MServiceParamType.GATHERMAP);
				cosmicStdParamArgs.setParamMap(logisticsMap);
			}
		} else {
			Map<String, Set<Long>> logisticsMaps = new HashMap<>(8);
			for (DynamicObject bill : orderList) {
				boolean pmOmBussinessType = BussinessTypeUtils.isPmOmBussinessType(bill.getString("businesstype"));
				if (pmOmBussinessType) {
					String logstatus = bill.getString("logstatus");
					Set<Long> logisticsIds = logisticsMaps.get(logstatus);
					if (logisticsIds == null) {
						logisticsIds = new HashSet<>(8);
					}
					// Several entries of one bill collapse into a single bill id because the set
					// ignores duplicates.
					logisticsIds.add(Long.parseLong(bill.getString("pobillid")));
					logisticsMaps.put(logstatus, logisticsIds);
				}
			}
			Set<Long> logisticsIds = logisticsMaps.get(uniqueValueOption);
			if (!CollectionUtils.isEmpty(logisticsIds)) {
				cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
				cosmicStdParamArgs.setCloudId("scmc");
				cosmicStdParamArgs.setAppId("pm");
				cosmicStdParamArgs.setServiceName("OmPurOrderOpmService");
				cosmicStdParamArgs.setMethodName("writeBackStatus");

				// 参数
				String entityKey = "pm_om_purorderbill";
				// The bill-level call also names the entity pm_om_purorderbill, whose ids are
				// sent.
				Map<String, Object> logisticsMap = new HashMap<>(2);
				logisticsMap.put("logisticsstatus", uniqueValueOption);
				logisticsMap.put("ids", new ArrayList<>(logisticsIds));
				logisticsMap.put("entity", entityKey);
				cosmicStdParamArgs.setParamType(MServiceParamType.GATHERMAP);
				cosmicStdParamArgs.setParamMap(logisticsMap);
			}
		}
		// The guard skips the JSON serialisation when info logging is off.
		if (logger.isInfoEnabled()) {
			logger.info("ScpOrderConfirmForEasPlugin#cosmicStdParamArgs:{}",
					SerializationUtils.toJsonString(cosmicStdParamArgs));
		}
		return cosmicStdParamArgs;
	}

	protected List<DynamicObject> getRefDynamicObjects(List<DynamicObject> originalData) {
		ORM orm = ORM.create();
		List<DynamicObject> dynamicObjects = new ArrayList<>(1024);
		// A set, so a poentryid shared by several bills is queried once.
		Set<String> linkValues = new HashSet<>(1024);
		for (DynamicObject data : originalData) {
			DynamicObjectCollection dys = data.getDynamicObjectCollection("materialentry");
			for (DynamicObject dy : dys) {
				String poEntryId = dy.getString("poentryid");
				// Null, empty and "0" ids are skipped and never reach the query filter.
				if (poEntryId != null && !poEntryId.isEmpty() && !"0".equalsIgnoreCase(poEntryId)) {
					linkValues.add(poEntryId);
				}
			}
		}
		// With no ids the query is not run and an empty list is returned.
		if (!linkValues.isEmpty()) {
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
					getSceneEntityNumber(),
					"logstatus,materialentry.pobillid pobillid,materialentry.poentryid poentryid,businesstype.number businesstype",
					new QFilter[] { new QFilter("materialentry.poentryid", "in", linkValues) }, "id")) {
				// Grouping on all four selected fields without aggregates leaves one row per
				// distinct combination, which removes duplicate rows from the query.
				DataSet groupDataSet = dataSet.groupBy(new String[] { "pobillid", "poentryid", "logstatus", "businesstype" }).finish();
				dynamicObjects.addAll(orm.toPlainDynamicObjectCollection(groupDataSet));
				// The grouped set is converted before it is closed; the source dataSet is closed
				// by try-with-resources.
				groupDataSet.close();
			}
		}
		return dynamicObjects;
	}
}
