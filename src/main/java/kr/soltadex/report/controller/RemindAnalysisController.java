/*
 * Exposes two POST endpoints under /report that return follow-up (回访) completion analysis, one
 * grouped by team and one by team member. Each handler passes the whole request envelope unchanged
 * to the injected RemindAnalysisService and returns its DataResponse as the HTTP body. Filtering,
 * sorting and validation all happen in the service.
 */
package kr.soltadex.report.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.report.service.define.RemindAnalysisService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "回访完成度分析", description = "回访完成度分析", tags = {"remindAnalysis"})
@RestController
@RequestMapping("/report")
public class RemindAnalysisController {

    @Autowired
    RemindAnalysisService remindAnalysisService;


    // The Swagger notes show the expected JSON envelope. Signing fields sit at the top level, and
    // a data object holds user_id, team_id and a type that picks the sort order, such as used_desc
    // or overdue_asc.
    @ApiOperation(value = "回访完成度分析(团队)", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"team_id\": \"团队主键\",<br>" +
            "\"type\": \"完成升序：used_asc,完成倒序：used_desc,超时升序：overdue_asc,超时倒序：overdue_desc,总数升序：all_asc,总数倒序：all_desc\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "team/remind/analysis",method = RequestMethod.POST)
    public DataResponse teamRemindAnalysis(@RequestBody DataRequest request){
        // The request is not inspected here, so a missing or unknown type reaches getDataByTeam
        // exactly as sent.
        return remindAnalysisService.getDataByTeam(request);
    }

    @ApiOperation(value = "回访完成度分析(团员)", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"team_id\": \"团队主键\",<br>" +
            "\"type\": \"完成升序：used_asc,完成倒序：used_desc,超时升序：overdue_asc,超时倒序：overdue_desc,总数升序：all_asc,总数倒序：all_desc\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "person/remind/analysis",method = RequestMethod.POST)
    public DataResponse personRemindAnalysis(@RequestBody DataRequest request){
        // Takes the same envelope as the team endpoint but routes it to getDataByPerson for
        // per-member rows.
        return remindAnalysisService.getDataByPerson(request);
    }
}
