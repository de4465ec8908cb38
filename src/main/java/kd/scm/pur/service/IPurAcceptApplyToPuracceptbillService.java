/*
 * Declares the two acceptance bill calls, creating from and deleting for acceptance applications,
 * both taking and returning loose maps.
 */
package kd.scm.pur.service;

import java.util.Map;

/**
 * Acceptance bill services that other apps call by the service name
 * "IPurAcceptApplyToPuracceptbillService". Both return a map keyed "succed" and "message".
 */
public interface IPurAcceptApplyToPuracceptbillService {

    Map<String, Object> acceptApplyToPuracceptbill(Map<String, Object> paramMap);

    Map<String, Object> acceptApplyDelPuracceptbill(Map<String, Object> paramMap);
}
