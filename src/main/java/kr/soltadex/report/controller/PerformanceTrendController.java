package kr.soltadex.report.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.report.service.define.PerformanceTrendService;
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

    // date_type accepts NearTwoMonth, NearSixMonth or NearTwoYear.
    @ApiOperation(value = "获取业绩排行数据", notes = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"登陆用户主键\",<br>\"team_id\": \"团队主键\",<br>\"date_type\": \"查询类型，可选值：NearTwoMonth[近2月]/NearSixMonth[近6月]/NearTwoYear[近2年]\"<br>}<br>}")
    @RequestMapping(value = "/getData", method = RequestMethod.POST)
    public DataResponse getData(@RequestBody DataRequest request) {
        return performanceTrendService.getData(request);
    }

    // The V2 date_type set drops NearTwoMonth and adds custom, which uses begin_date and end_date
    // like 2018-01-01 and 2018-09-01.
    @ApiOperation(value = "获取业绩排行数据", notes = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"登陆用户主键\",<br>\"team_id\": \"团队主键\",<br>\"date_type\": \"查询类型，可选值：NearSixMonth[近6月]/NearTwoYear[近2年]/custom[自定义]\",<br>\"begin_date\":\"2018-01-01\",<br>\"end_date\":\"2018-09-01\",<br>}<br>}")
    @RequestMapping(value = "/getDataV2", method = RequestMethod.POST)
    public DataResponse getDataV2(@RequestBody DataRequest request){
        return performanceTrendService.getDataV2(request);
    }

}
