package kr.soltadex.report.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.report.service.define.OrderSummaryService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Base path is /report/order; the handler name createSettlement does not match what it calls,
 * which is orderSummaryService.getData.
 */
@Api(value = "订单汇总", description = "订单汇总", tags = {"orderSummary"})
@RestController
@RequestMapping(value = "/report/order")
public class OrderSummaryController {

    @Autowired
    OrderSummaryService orderSummaryService;

    // type pairs a measure with an order: used, overdue or all, each with _asc or _desc.
    @ApiOperation(value = "订单汇总", notes = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"登陆用户主键\",<br>\"team_id\": \"团队主键\",<br>\"type\": \"完成升序：used_asc,完成倒序：used_desc,超时升序：overdue_asc,超时倒序：overdue_desc,总数升序：all_asc,总数倒序：all_desc\"<br>}<br>}")
    @RequestMapping(value = "/summary", method = RequestMethod.POST)
    public DataResponse createSettlement(@RequestBody DataRequest request) {
        return orderSummaryService.getData(request);
    }

}
