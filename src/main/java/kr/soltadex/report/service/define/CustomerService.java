/*
 * Declares customer analysis operations: activity and retention of new versus old customers,
 * customer value, and team-level and member-level variants of activity and retention. Each
 * operation takes and returns the shared request and response envelope.
 */
package kr.soltadex.report.service.define;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface CustomerService {

    /**
     * @Description 新老客户活跃度分析
     **/
    DataResponse activeAnalysis(DataRequest request);
    /**
     * @Description 新老客户留存率分析
     **/
    DataResponse rateAnalysis(DataRequest request);
    /**
     * @Description 客户价值分析
     **/
    DataResponse customerValue(DataRequest request);

    DataResponse teamActiveAnalysis(DataRequest request);

    DataResponse memberActiveAnalysis(DataRequest request);

    DataResponse teamRateAnalysis(DataRequest request);

    DataResponse memberRateAnalysis(DataRequest request);
}
