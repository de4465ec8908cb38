/*
 * Unaudits and then deletes a set of bills of the entity named in the input. It reads entityName
 * and the ids list, converts each id to a Long, and runs the unaudit operation followed by the
 * delete operation through OperationServiceHelper, using a single shared option set. The response
 * starts out as success and is switched to failure, with the error details added, only when the
 * delete fails.
 */
package kd.scm.pur.service.kdtx;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * 根据协同单据ID反审核并删除单据
 */

public class PurEntityUnAuditService extends BaseECService {

	private static Log log = LogFactory.getLog(PurEntityUnAuditService.class);

	/**
	 * 执行服务
	 *
	 * @param input        入参
	 */
	@Override
	protected DtxResponse doExecute(Object input,Object lastParam) throws Exception{
		log.info("pur微服务接口被调用：PurEntityUnAuditService(协同单据反审核与删除) begin：");
		CommonDtxResponse result = new CommonDtxResponse();
		if (!(input instanceof CommonParam)) {
			return getErrorInfo(result,ResManager.loadKDString("接口参数异常。","PurEntityUnAuditService_3","scm-pur-mservice",new Object[0]));
		}

		Map<String, Object> map = ((CommonParam) input).getAll();
		log.info("接口参数:" + map);
		if (map == null || map.size() < 1) {
			return getErrorInfo(result,ResManager.loadKDString("接口参数异常为空。","PurEntityUnAuditService_4","scm-pur-mservice",new Object[0]));
		}
		// Success is set in advance; from here on, only a failed delete changes it.
		result.put("success", Boolean.TRUE);
		CommonParam commonParam = (CommonParam) input;
		// A non-string entityName makes this cast throw ClassCastException.
		String entityName = (String) commonParam.get("entityName");
		Object idKeyObject = commonParam.get("ids");
		if(idKeyObject == null){
			throw new KDBizException(ResManager.loadKDString("传入接口参数没有ids数据。","PurEntityUnAuditService_5","scm-srm-mservice",new Object[0]));
		}

		List<Long> billIds = new ArrayList<>(16);
		//解析业务键
		if (idKeyObject instanceof List || idKeyObject instanceof ArrayList) {
			List businesskeys = (List)idKeyObject;
			if (businesskeys != null && !businesskeys.isEmpty()) {
				for (Object idkey : businesskeys) {
					if (idkey != null && StringUtils.isNotEmpty(idkey.toString().trim())) {
						billIds.add(Long.parseLong(idkey.toString().trim()));
					}
				}
			}
		}else if (idKeyObject instanceof JSONArray) {
			JSONArray businesskeys = (JSONArray) idKeyObject;
			if (businesskeys != null && !businesskeys.isEmpty()) {
				for (int i = 0; i < businesskeys.size(); i++) {
					billIds.add(businesskeys.getLong(i));
				}
			}
		}

		OperateOption option = OperateOption.create();
		// The same option object, with isStrict false and ishasright true, is passed to both the
		// unaudit and the delete.
		option.setVariableValue("isStrict", String.valueOf(false));
		option.setVariableValue("ishasright", String.valueOf(true));

		OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit",entityName,billIds.toArray(), option);
		// The unaudit result's success flag is not read; the delete runs whenever the unaudit call
		// returned a result.
		if(null != unAuditResult){
			OperationResult deleteResult = OperationServiceHelper.executeOperate("delete",entityName,billIds.toArray(), option);
			if (!deleteResult.isSuccess()) {
				String message = ResManager.loadKDString("反审核删除失败。","PurEntityUnAuditService_2","scm-pur-mservice",new Object[0]);
				// The detail text built from the delete's errors and validation messages is
				// appended to the localized failure message.
				getErrorInfo(result,message + ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
			}
		}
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
