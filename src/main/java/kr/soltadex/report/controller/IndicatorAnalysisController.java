/*
 * Serves indicator analysis under /report/indicatorAnaysis, and clients must use that path exactly
 * as spelled in the mapping. Two POST handlers pass the request body straight to
 * IndicatorAnalysisService, one to getData and one to getDataV2.
 */
package kr.soltadex.report.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.report.service.define.IndicatorAnalysisService;
import kr.soltadex.report.swagger.IndicatorAnalysisNotes;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "指标分析", description = "指标分析", tags = {"indicatorAnalysis"})
@RestController
@RequestMapping("/report/indicatorAnaysis")
public class IndicatorAnalysisController {

    // This is a field-injected service, and both handlers depend only on it because the controller
    // holds no state.
    @Autowired
    IndicatorAnalysisService indicatorAnalysisService;

    @ApiOperation(value = "获取指标分析数据", notes = IndicatorAnalysisNotes.PARAM_STRING)
    @RequestMapping(value = "/getData", method = RequestMethod.POST)
    public DataResponse getData(@RequestBody DataRequest request) {
        return indicatorAnalysisService.getData(request);
    }

    // This handler has the same operation title and PARAM_STRING notes as getData, so Swagger
    // shows the two alike. Only the /getDataV2 path and the service call tell them apart.
    @ApiOperation(value = "获取指标分析数据", notes = IndicatorAnalysisNotes.PARAM_STRING)
    @RequestMapping(value = "/getDataV2", method = RequestMethod.POST)
    public DataResponse getDataV2(@RequestBody DataRequest request){
        return indicatorAnalysisService.getDataV2(request);
    }
}
