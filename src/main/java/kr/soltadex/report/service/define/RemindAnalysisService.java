/*
 * Contract behind RemindAnalysisController, with one method for team-level and one for per-member
 * follow-up completion analysis.
 */
package kr.soltadex.report.service.define;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface RemindAnalysisService {
    DataResponse getDataByTeam(DataRequest request);
    DataResponse getDataByPerson(DataRequest request);
}
