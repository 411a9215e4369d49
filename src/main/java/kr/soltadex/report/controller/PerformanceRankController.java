package kr.soltadex.report.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.report.service.define.PerformanceRankService;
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

    // For date_type Custom, begin_date and end_date are dates like 2018-03-04 and the span may be
    // at most 31 days, for example 2018-03-01 to 2018-03-31.
    @ApiOperation(value = "获取业绩排行数据", notes = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"登陆用户主键\",<br>\"team_id\": \"团队主键\",<br>\"date_type\": \"查询类型，可选值：Day[天]/Week[周]/Month[月]/Custom[自定义，时间跨度不能超过31天]\",<br>\"begin_date\": \"开始日期，格式：2018-03-04\",<br>\"end_date\": \"结束时日期，格式：2018-03-04\",<br>\"display_type\": \"数据类型，可选值：TeamChild[子团队],TeamMember[团员],Product[商品]\"<br>}<br>}")
    @RequestMapping(value = "/getData")
    public DataResponse getData(@RequestBody DataRequest request) {
        return performanceRankService.getData(request);
    }

    // Same parameters as /getData but served by getDataV2; both inherit the class-level POST and
    // JSON restriction.
    @ApiOperation(value = "获取业绩排行数据", notes = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"登陆用户主键\",<br>\"team_id\": \"团队主键\",<br>\"date_type\": \"查询类型，可选值：Day[天]/Week[周]/Month[月]/Custom[自定义，时间跨度不能超过31天]\",<br>\"begin_date\": \"开始日期，格式：2018-03-04\",<br>\"end_date\": \"结束时日期，格式：2018-03-04\",<br>\"display_type\": \"数据类型，可选值：TeamChild[子团队],TeamMember[团员],Product[商品]\"<br>}<br>}")
    @RequestMapping(value = "/getDataV2")
    public DataResponse getDataV2(@RequestBody DataRequest request){
        return performanceRankService.getDataV2(request);
    }
}
