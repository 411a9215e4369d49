/*
 * Serves order summaries through a single POST endpoint and forwards the whole body to
 * OrderSummaryService. The other report controllers take their Swagger notes from constants, but
 * this one writes them inline. These notes spell out the request shape, an envelope of id, method,
 * sign, source, timestamp and access_key, with the query fields nested under data.
 */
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
 * Base path is /report/order; the one handler, getSummary, calls orderSummaryService.getData.
 */
@Api(value = "订单汇总", description = "订单汇总", tags = {"orderSummary"})
@RestController
@RequestMapping(value = "/report/order")
public class OrderSummaryController {

    @Autowired
    OrderSummaryService orderSummaryService;

    // query_type picks the orders: 0 unpaid, 1 paid and not finished, 2 finished, none for all.
    @ApiOperation(value = "订单汇总", notes = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"登陆用户主键\",<br>\"team_id\": \"团队主键\",<br>\"query_type\": \"未付款：0,未完成：1,已完成：2,全部：不传\",<br>\"begin_date\": \"开始日期yyyy-MM-dd\",<br>\"end_date\": \"结束日期yyyy-MM-dd\",<br>\"page_num\": \"页码，从0开始，默认0\",<br>\"page_size\": \"每页条数，默认100\"<br>}<br>}")
    @RequestMapping(value = "/summary", method = RequestMethod.POST)
    public DataResponse getSummary(@RequestBody DataRequest request) {
        // Dates, paging and query_type are not read here. The notes give dates as yyyy-MM-dd, with
        // page_num starting at 0 and defaulting to 0 and page_size defaulting to 100. Applying
        // those defaults is left to the service.
        return orderSummaryService.getData(request);
    }

}
