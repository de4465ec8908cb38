/*
 * Hands the purchase-order change map found under orderParams to
 * ActivePurOrderChangeEventService.updatePurOrderByCgChange, after checking that the input is a
 * non-empty CommonParam. The response then reports success with an empty message.
 */
package kd.scm.pur.service.kdtx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pur.service.event.ActivePurOrderChangeEventService;

/**
 * 根据传入的订单参数更新采购订单Service
 *
 */
@SuppressWarnings("unchecked")
public class PurOrderOmUpdateService extends BaseECService {

	private static Log log = LogFactory.getLog(PurOrderOmUpdateService.class);

	/**
	 * 执行服务
	 *
	 * @param input        入参
	 */
	@Override
	protected DtxResponse doExecute(Object input,Object lastParam) throws Exception{
		CommonDtxResponse result = new CommonDtxResponse();
		if (!(input instanceof CommonParam)) {
			return getErrorInfo(result,ResManager.loadKDString("接口参数异常。","PurOrderOmUpdateService_1","scm-pur-mservice",new Object[0]));
		}
		Map<String, Object> map = ((CommonParam) input).getAll();
		log.info("接口参数:" + map);
		if (map == null || map.size() < 1) {
			return getErrorInfo(result,ResManager.loadKDString("接口参数异常为空。","PurOrderOmUpdateService_2","scm-pur-mservice",new Object[0]));
		}
		// Unchecked cast: the value is assumed to map strings to string lists, and an absent key
		// passes null to the helper.
		Map<String, List<String>> orderBillnosMap = (Map<String, List<String>>)map.get("orderParams");
		ActivePurOrderChangeEventService.updatePurOrderByCgChange(orderBillnosMap);
		Map<String, Object> resultMap = new HashMap<>(8);
		resultMap.put("success",Boolean.TRUE);
		// An empty message is set so that callers always find the key, even on success.
		result.put("message","");
		result.putAll(resultMap);
		return result;
	}

	/**
	 * 封装同步失败信息
	 */
	private CommonDtxResponse getErrorInfo(CommonDtxResponse result, String message) {
		log.info(message);
		result.put("success", false);
		result.put("message", message);
		return result;
	}
}
