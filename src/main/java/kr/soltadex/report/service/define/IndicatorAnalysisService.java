/*
 * Contract for indicator analysis data, with getData and a second entry point, getDataV2, that
 * uses the same request and response types.
 */
package kr.soltadex.report.service.define;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.stereotype.Component;

@Component
public interface IndicatorAnalysisService {
    DataResponse getData(DataRequest request);
    DataResponse getDataV2(DataRequest request);
}
