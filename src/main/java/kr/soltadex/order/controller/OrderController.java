/*
 * Serves POST /order/createOffline: it hands the request body unchanged to
 * OrderService.createOffline and returns its DataResponse. Its Swagger labels are Unicode escapes,
 * and the notes come from OrderNotes.
 */
package kr.soltadex.order.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.order.service.OrderService;
import kr.soltadex.order.swagger.OrderNotes;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "\u8ba2\u5355", description = "\u8ba2\u5355", tags = {"order"})
@RestController
@RequestMapping("/order")
public class OrderController {

    @Autowired
    OrderService orderService;

    /**
     * Pushes a paid order to the offline system of its corp.
     */
    @ApiOperation(value = "\u540c\u6b65\u8ba2\u5355\u5230\u7ebf\u4e0b", notes = OrderNotes.CREATE_OFFLINE_ORDER)
    @RequestMapping(value = "/createOffline", method = RequestMethod.POST)
    public DataResponse createOffline(@RequestBody DataRequest dataRequest) {
        // No field is checked here; the service alone decides what an offline order needs and how
        // failures are reported.
        return orderService.createOffline(dataRequest);
    }
}
