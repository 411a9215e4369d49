/*
 * Contract behind TeamSummaryController, taking the full request envelope and returning team
 * summary data as a DataResponse.
 */
package kr.soltadex.report.service.define;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.stereotype.Component;

@Component
public interface TeamSummaryService {
    DataResponse getData(DataRequest dataRequest);
}
