/*
 * Serves settled (已结算) analysis data through a single POST at /report/settlementAnalysis/getData.
 * It hands the request body straight to SettlementAnalysisService and returns that service's
 * response unchanged.
 */
package kr.soltadex.report.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.report.service.define.SettlementAnalysisService;
import kr.soltadex.report.swagger.SettlementAnalysisNotes;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "已结算分析", description = "已结算分析", tags = {"settlementAnalysis"})
@RestController
@RequestMapping("/report/settlementAnalysis")
public class SettlementAnalysisController {

    @Autowired
    SettlementAnalysisService settlementAnalysisService;

    // The Swagger notes come from the constant SettlementAnalysisNotes.PARAM_STRING, so the
    // documented parameters are kept there rather than inline.
    @ApiOperation(value = "获取已结算分析数据", notes = SettlementAnalysisNotes.PARAM_STRING)
    @RequestMapping(value = "/getData",method = RequestMethod.POST)
    public DataResponse getData(@RequestBody DataRequest request){
        // No checks are made here, so any validation of the request belongs to the service.
        return settlementAnalysisService.getData(request);
    }
}
