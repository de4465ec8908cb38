/*
 * Declares the operations of the IBillGenericService service, which the rules test calls by method
 * name with JSON argument arrays. Most operations take loose maps and answer with success and
 * message maps, so a caller's key names are checked only at run time. Most of them declare throws
 * Exception.
 */
package kd.scm.pur.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Cross-module bill operations that other apps call by the service name "IBillGenericService".
 * Most methods return a map with "success" and "message".
 */
public interface IBillGenericService {

    boolean isCQConfig() throws Exception;

    boolean isEASConfig() throws Exception;

    String getConnectErp() throws Exception;

    Map<String, Object> unAuditAndDeletePurModuleList(Map<String, Object> param) throws Exception;

    Map<String, Object> unAuditAndDeleteBill(Map<String, Object> param) throws Exception;

    Map<String, Object> upPurOrderCfmstatus(Map<String, Object> map) throws Exception;

    Map<String, Object> purOrderBillActiveToPurOrderOp(Map<String, Object> map) throws Exception;

    Map<String, Object> pushBillToPurPayApply(Map<String, Object> map) throws Exception;

    /**
     * As the rules test shows, each found mall order id maps to true only for platform value jd;
     * ids that are not found are left out.
     */
    Map<Long, Boolean> getOrderSource(List<Long> malOrderIds) throws Exception;

    Map<String, Object> updateSouStatus(Map<String, Object> map);

    Boolean updateReturnReqCfmStatus(Map<String, Object> map) throws Exception;

    void updatePurInvoiceEntry(Map<String, Object> map) throws Exception;

    @Deprecated
    void updatePurInvoice(Map<String, Object> map) throws Exception;

    List<Long> getLongList(Object poEntryIdList);

    /**
     * The param is keyed by the order's pobillid; each value holds closeStatus and per-entry
     * states keyed by poentryid, as in the test's calls.
     */
    Map<String, Object> updatePurCloseStatus(Map<String, Object> paramMap) throws Exception;

    /**
     * The param holds a type and a dataMap from each entity to a set of srcbillid values, as in
     * the test's calls.
     */
    Map<String, Object> updatePurWriteOffStatus(Map<String, Object> paramMap) throws Exception;

    void clearSaloutEntryAutoRecBillno(Set<String> paramSet) throws Exception;

    void clearSaloutEntryAutoAcceptBillNo(Set<String> paramSet) throws Exception;

    @Deprecated
    List<DynamicObject> pushAcceptBillByPurSaloutstock(List<DynamicObject> entitys, Map<String, String> paramMap);

    Map<String, String> getStockExtPro() throws Exception;

    Map<String, String> getOrderBillExtPro() throws Exception;

    Map<String, Object> updatePurModulereceiptDownStreamData(Map<Long, Map<String, Object>> paramMap);

    Map<String, Object> updatePurModuleConsumeDownStreamData(Map<Long, Map<String, Object>> paramMap);

    void queryAndPushMftStockToModuleList(Map<String, Set<Long>> orderEntryIdsMap);

    void updatePurOrderByOm(Map<String, List<String>> orderBillnosMap);

    Map<String, Object> autoPushToErp(Map<String, Object> map);

    Map<String, Object> deleteScmDownInvBill(Map<String, Object> param);

    Map<String, Object> updateChasingPlanPurConfirmStatus(Map<String, Object> param);

    /**
     * Keyed by long ids with field values per id; the test's call that passes sumrecretqty alone
     * is refused.
     */
    Map<String, Object> writeBackPurOrderSumRetQty(Map<Long, Map<String, Object>> paramMap);
}
