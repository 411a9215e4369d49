/*
 * Contract behind SettlementAnalysisController, taking the full request envelope and returning the
 * settled analysis as a DataResponse.
 */
package kr.soltadex.report.service.define;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.stereotype.Component;

@Component
public interface SettlementAnalysisService {
    DataResponse getData(DataRequest dataRequest);
}
