/*
 * Serves performance rankings under /report/performanceRank through two handlers that pass the
 * request body to PerformanceRankService, one to getData and one to getDataV2.
 */
package kr.soltadex.report.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.report.service.define.PerformanceRankService;
import kr.soltadex.report.swagger.PerformanceRankNotes;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "业绩排行", description = "业绩排行", tags = {"performanceRank"})
@RestController
@RequestMapping(value = "/report/performanceRank", method = RequestMethod.POST, consumes = "application/json")
public class PerformanceRankController {
    @Autowired
    PerformanceRankService performanceRankService;

    @ApiOperation(value = "获取业绩排行数据", notes = PerformanceRankNotes.PARAM_STRING)
    @RequestMapping(value = "/getData")
    public DataResponse getData(@RequestBody DataRequest request) {
        return performanceRankService.getData(request);
    }

    // Swagger shows this handler with the same title and notes as getData, so the path alone
    // selects the V2 service call.
    @ApiOperation(value = "获取业绩排行数据", notes = PerformanceRankNotes.PARAM_STRING)
    @RequestMapping(value = "/getDataV2")
    public DataResponse getDataV2(@RequestBody DataRequest request){
        return performanceRankService.getDataV2(request);
    }
}
