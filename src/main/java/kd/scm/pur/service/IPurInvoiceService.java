/*
 * Declares two invoice calls: generating public reimbursement bills from invoice ids, and writing
 * back invoices after such a bill is deleted.
 */
package kd.scm.pur.service;

import java.util.List;

import kd.bos.entity.botp.runtime.ConvertOperationResult;

/**
 * Purchase invoice services that other apps call by the service name "IPurInvoiceService".
 */
public interface IPurInvoiceService {

    ConvertOperationResult generatePublicReimburseBill(List<Long> purInvoiceIds);

    void writeBackPurInvAfterDelErPublicReimburse(String erBillno);
}
