/*
 * Serves performance and profit trend data under /report/performanceTrend through two POST
 * handlers. They forward the body to PerformanceTrendService, with getData calling getData and
 * getDataV2 calling getDataV2.
 */
package kr.soltadex.report.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.report.service.define.PerformanceTrendService;
import kr.soltadex.report.swagger.PerformanceTrendNotes;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "业绩趋势/盈利趋势", description = "业绩趋势/盈利趋势", tags = {"performanceTrend"})
@RestController
@RequestMapping("/report/performanceTrend")
public class PerformanceTrendController {

    @Autowired
    PerformanceTrendService performanceTrendService;

    // Both operations reuse the same title, so in Swagger only the path and the notes constant set
    // them apart.
    @ApiOperation(value = "获取业绩排行数据", notes = PerformanceTrendNotes.PARAM_STRING)
    @RequestMapping(value = "/getData", method = RequestMethod.POST)
    public DataResponse getData(@RequestBody DataRequest request) {
        return performanceTrendService.getData(request);
    }

    // This handler documents its parameters with PARAM_STRING_V2. The getDataV2 handlers in the
    // indicator and rank controllers reuse their first version's notes, but here the described
    // request fields come from a separate constant.
    @ApiOperation(value = "获取业绩排行数据", notes = PerformanceTrendNotes.PARAM_STRING_V2)
    @RequestMapping(value = "/getDataV2", method = RequestMethod.POST)
    public DataResponse getDataV2(@RequestBody DataRequest request){
        return performanceTrendService.getDataV2(request);
    }

}
