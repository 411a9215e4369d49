/*
 * Contract of the bankroll performance trend report: one request in, one response out.
 */
package kr.soltadex.report.service.define.bankroll;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * 金流业绩趋势
 */
public interface BankrollPerformanceTrendService {
    DataResponse getData(DataRequest request);
}
