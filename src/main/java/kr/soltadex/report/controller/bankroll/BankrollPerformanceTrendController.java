/*
 * Serves performance and profit trend data (业绩趋势/盈利趋势) through one POST at
 * report/bankroll/performanceTrend/getData. It passes the request body to
 * BankrollPerformanceTrendService and returns that service's result directly.
 */
package kr.soltadex.report.controller.bankroll;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.report.service.define.bankroll.BankrollPerformanceTrendService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "业绩趋势/盈利趋势", description = "业绩趋势/盈利趋势", tags = {"bankroll/performanceTrend"})
@RestController
@RequestMapping("report/bankroll/performanceTrend")
public class BankrollPerformanceTrendController {

    @Autowired
    BankrollPerformanceTrendService bankrollPerformanceTrendService;

    // The notes describe the envelope. Its data object carries user_id, team_id and date_type, and
    // date_type takes NearTwoMonth, NearSixMonth or NearTwoYear to select a window of two months,
    // six months or two years.
    @ApiOperation(value = "获取业绩排行数据", notes = "测试参数<br>" +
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
            "\"date_type\": \"查询类型，可选值：NearTwoMonth[近2月]/NearSixMonth[近6月]/NearTwoYear[近2年]\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/getData",method = RequestMethod.POST)
    public DataResponse getData(@RequestBody DataRequest request){
        // date_type is not checked here, so a missing or other value is left for the service to
        // handle.
        return bankrollPerformanceTrendService.getData(request);
    }
}
