/*
 * Serves one POST endpoint, /report/notSettlementRank/getData, which passes the JSON request body
 * to NotSettlementRankService.getData and returns the DataResponse that the service builds. The
 * controller does no checking of its own.
 */
package kr.soltadex.report.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.report.service.define.NotSettlementRankService;
import kr.soltadex.report.swagger.NotSettlementRankNotes;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "未结算排行", description = "未结算排行", tags = {"notSettlementRank"})
@RestController
@RequestMapping("/report/notSettlementRank")
public class NotSettlementRankController {
    @Autowired
    NotSettlementRankService notSettlementRankService;

    // Swagger takes the parameter description from the NotSettlementRankNotes.PARAM_STRING
    // constant instead of an inline string.
    @ApiOperation(value = "获取未结算排行数据", notes = NotSettlementRankNotes.PARAM_STRING)
    @RequestMapping(value = "/getData", method = RequestMethod.POST)
    public DataResponse getData(@RequestBody DataRequest request) {
        // No field is checked here, so any validation or error in the response comes from the
        // service.
        return notSettlementRankService.getData(request);
    }
}
