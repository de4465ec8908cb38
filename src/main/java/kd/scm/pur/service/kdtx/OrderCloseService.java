/*
 * Applies close and reopen states, sent by a collaboration system, to purchase orders and their
 * material lines. The input map is keyed by collaborative order id (pobillid). Each value is a map
 * holding closeStatus, closer and alertDate for the header, plus one status per line keyed by that
 * line's poentryid. doExecute first validates the input, then loads every pur_order whose entries
 * reference one of the keys. It edits each loaded bill in memory and finally saves all of them in
 * one call. Invalid or empty input returns an error response, while a missing order or a failed
 * save throws KDBizException.
 */
package kd.scm.pur.service.kdtx;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExceptionUtil;

/**
 * 微服务接口：pur供应链同步协同订单关闭信息接口
 *
 */

public class OrderCloseService extends BaseECService {
    private static Log log = LogFactory.getLog(OrderCloseService.class);


    /**
     * 执行服务
     *
     * @param input        入参
     */
    @Override
    public DtxResponse doExecute(Object input, Object lastParam) throws Exception {
        log.info("pur微服务接口被调用：OrderCloseService(供应链同步协同订单关闭信息接口) begin：");
        // This response is used only for the early validation failures; the success path builds
        // and returns the separate response created below.
        CommonDtxResponse result = new CommonDtxResponse();
        if (!(input instanceof CommonParam)) {
            //接口参数异常。
            return getErrorInfo(result,ResManager.loadKDString("接口参数异常。","OrderCloseService_3","scm-pur-mservice",new Object[0]));
        }
        Map<String, Object> map = ((CommonParam) input).getAll();
        log.info("接口参数:" + map);
        if (map == null || map.size() < 1) {
            //接口参数异常为空。
            return getErrorInfo(result,ResManager.loadKDString("接口参数异常为空。","OrderCloseService_4","scm-pur-mservice",new Object[0]));
        }

        CommonDtxResponse response = new CommonDtxResponse();
        CommonParam commonParam = (CommonParam) input;
        Map<String, Object> paramMap = commonParam.getAll();
        log.info("供应链关闭信息同步参数："+paramMap);
        Map<String, Object> resultMap = new HashMap<>(8);
        String message = null;
        resultMap.put("success",Boolean.FALSE);
        if (null == paramMap || 0 == paramMap.size()){
            //传入参数为空。
            resultMap.put("message",ResManager.loadKDString("传入参数为空。","OrderCloseService_5","scm-pur-mservice",new Object[0]));
            throw new KDBizException(ResManager.loadKDString("传入参数为空。","OrderCloseService_5","scm-pur-mservice",new Object[0]));
        }
        // Every top-level key of the input is treated as an order id, so a key that matches no
        // pobillid simply selects nothing.
        QFilter orderQFilter = new QFilter("materialentry.pobillid", "in",paramMap.keySet());
        // Only the listed header and entry fields are loaded, so any field set later must appear
        // in this list.
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", "billstatus, closer, closereason, closedate, materialentry.pobillid, materialentry.poentryid, materialentry.entrystatus, materialentry.rowcloser, materialentry.rowclosereason, materialentry.rowclosedate", new QFilter[] { orderQFilter });
        if (null == orders || 0 == orders.length){
            //"根据入参没有查询到协同订单数据。"
            resultMap.put("message",ResManager.loadKDString("根据入参没有查询到协同订单数据。","OrderCloseService_6","scm-pur-mservice",new Object[0]));
            throw new KDBizException(ResManager.loadKDString("根据入参没有查询到协同订单数据。","OrderCloseService_6","scm-pur-mservice",new Object[0]));
        }
        for (DynamicObject order:orders){
            DynamicObjectCollection tempMaterialentry = order.getDynamicObjectCollection("materialentry");
            if (null != tempMaterialentry && 0 != tempMaterialentry.size()){
                //入参中的协同订单id
                String orderId = tempMaterialentry.get(0).getString("pobillid");
                Object mapObj = paramMap.get(orderId);
                Map<String, Object> imOrder = null;
                if (null != mapObj){
                    if (mapObj instanceof Map){
                        imOrder = (Map<String, Object>)mapObj;
                    }
                    if (null != imOrder && 0 != imOrder.size()){
                        Object closeStatusObj = imOrder.get("closeStatus");
                        Object alertDateObj = imOrder.get("alertDate");
                        Object closerObj = imOrder.get("closer");
                        Date alertDate = null;
                        // With no closer in the input, a closed header or line gets closer id 0. A
                        // value that is not a whole number makes parseLong throw
                        // NumberFormatException, which aborts the whole call before anything is
                        // saved.
                        Long closerId = 0L;
                        if (null != closerObj) {
                            closerId = Long.parseLong(closerObj.toString());
                        }
                        if (null != alertDateObj){
                            // The text must match the pattern yyyy-MM-dd HH:mm:ss; an absent value
                            // leaves the close dates null.
                            alertDate = DateUtil.string2date(alertDateObj.toString(),"yyyy-MM-dd HH:mm:ss");
                        }
                        String closeStatus = "";
                        if (null != closeStatusObj){
                            closeStatus = closeStatusObj.toString();
                            // "0" closes the header (status D) with the given closer and date,
                            // while "1" reopens it (status C) and clears both. Any other value
                            // leaves the header as it is, but its lines are still processed below.
                            if ("0".equals(closeStatus)){
                                order.set("billstatus","D");
                                order.set("closer_id",closerId);
                                order.set("closedate",alertDate);
                            }else if ("1".equals(closeStatus)){
                                order.set("billstatus","C");
                                order.set("closer_id",0L);
                                order.set("closedate",null);
                            }
                            DynamicObjectCollection materialentry = order.getDynamicObjectCollection("materialentry");
                            if (null != materialentry){
                                //遍历表体
                                for (DynamicObject entry:materialentry){
                                    String poentryid = entry.getString("poentryid");
                                    Object entryCloseStatusObj = imOrder.get(poentryid);
                                    // A line with no entry, or a blank entry, in the input map
                                    // keeps its current status.
                                    if (StringUtils.isBlank(entryCloseStatusObj)){
                                        continue;
                                    }
                                    String entryCloseStatus = entryCloseStatusObj.toString();
                                    if ("0".equals(entryCloseStatus)){
                                        entry.set("entrystatus","B");
                                        entry.set("rowcloser_id",closerId);
                                        entry.set("rowclosedate",alertDate);
                                    }else if ("1".equals(entryCloseStatus)){
                                        entry.set("entrystatus","A");
                                        entry.set("rowcloser_id",null);
                                        entry.set("rowclosedate",null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (StringUtils.isNotBlank(message)){
            throw new KDBizException(message);
        }else {
            try {
                // Every loaded order is saved, including bills whose input map was missing or
                // empty, which are saved unchanged. Any exception is rethrown as KDBizException
                // carrying the full stack trace.
                SRMStoreDataTraceHelper.saveStoreData(orders);
            }catch (Exception e){
                resultMap.put("success",Boolean.FALSE);
                resultMap.put("message",e.getMessage());
                throw new KDBizException(MessageFormat.format(ResManager.loadKDString("供应链关闭信息同步异常，异常原因：{0}","OrderCloseService_2","scm-pur-mservice",new Object[0]), ExceptionUtil.getStackTrace(e)));
            }
            resultMap.put("success",Boolean.TRUE);
            resultMap.put("message",ResManager.loadKDString("“供应链关闭信息”同步成功。","OrderCloseService_7","scm-pur-mservice",new Object[0]));
            response.putAll(resultMap);
            return response;
        }
    }


    /**
     * Logs the message, marks the given response as failed, and returns that same object so
     * callers can return it directly.
     */
    private CommonDtxResponse getErrorInfo(CommonDtxResponse result, String message) {
        log.info(message);
        result.put("success", false);
        result.put("message", message);
        return result;
    }
}
