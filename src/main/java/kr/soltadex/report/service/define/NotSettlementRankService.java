/*
 * Contract for a single getData operation on unsettled ranking data, taking a DataRequest and
 * returning a DataResponse.
 */
package kr.soltadex.report.service.define;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.stereotype.Component;

@Component
public interface NotSettlementRankService {
    DataResponse getData(DataRequest request);
}
