/*
 * Returns team performance summary (团队业绩汇总) data through one POST at /report/teamSummary/getData.
 * It delegates the request body to TeamSummaryService and returns the result without change.
 */
package kr.soltadex.report.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.report.service.define.TeamSummaryService;
import kr.soltadex.report.swagger.TeamSummaryNotes;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "团队业绩汇总", description = "团队业绩汇总", tags = {"teamSummary"})
@RestController
@RequestMapping("/report/teamSummary")
public class TeamSummaryController {

    @Autowired
    TeamSummaryService teamSummaryService;

    // The parameter documentation shown in Swagger is taken from the constant
    // TeamSummaryNotes.PARAM_STRING instead of being written inline.
    @ApiOperation(value = "获取团队汇总数据", notes = TeamSummaryNotes.PARAM_STRING)
    @RequestMapping(value = "/getData",method = RequestMethod.POST)
    public DataResponse getData(@RequestBody DataRequest request){
        // The service's DataResponse goes back to the caller as is.
        return teamSummaryService.getData(request);
    }
}
