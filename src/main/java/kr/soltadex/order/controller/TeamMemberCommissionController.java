/*
 * Exposes the order-commission operations as POST endpoints under one base path. Each handler
 * takes a JSON body bound to a DataRequest and returns the service's DataResponse unchanged. The
 * controller holds no logic of its own, so all validation and error reporting happen in
 * TeamMemberCommissionService. The Swagger annotations label each endpoint and take their notes
 * text from TeamMemberCommissionNotes constants.
 */
package kr.soltadex.order.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.order.service.TeamMemberCommissionService;
import kr.soltadex.order.swagger.TeamMemberCommissionNotes;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "订单提成", description = "订单提成", tags = {"teamcommission"})
@RestController
@RequestMapping(value = "/teamMemmberCommission")
public class TeamMemberCommissionController {

    // Spring injects this field, and it is the controller's only state, so concurrent requests
    // share just the service bean.
    @Autowired
    TeamMemberCommissionService teamCommissionService;

    // Calculation runs only when a client posts to this endpoint; nothing here schedules it.
    @ApiOperation(value = "订单提成计算(已测)", notes = TeamMemberCommissionNotes.COMMISSIONCALCULATE)
    @RequestMapping(value = "/commissionCalculate", method = RequestMethod.POST)
    public DataResponse commissionCalculate(@RequestBody DataRequest request) {
        return teamCommissionService.commissionCalculate(request);
    }

    // Here data needs the key of the team whose commissions are listed.
    @ApiOperation(value = "获取提成(已测)", notes = TeamMemberCommissionNotes.QUERYTEAMMEMBERCOMMISSION)
    @RequestMapping(value = "/queryTeamMemberCommission", method = RequestMethod.POST)
    public DataResponse queryTeamMemberCommission(@RequestBody DataRequest request) {
        return teamCommissionService.queryTeamMemberCommission(request);
    }

    // Like the other handlers, export returns a DataResponse rather than writing a file to the
    // HTTP response here.
    @ApiOperation(value = "导出提成(已测)", notes = TeamMemberCommissionNotes.EXPORTGRADUALLYCOMMISSION)
    @RequestMapping(value = "/exportGraduallyCommission", method = RequestMethod.POST)
    public DataResponse exportGraduallyCommission(@RequestBody DataRequest request) {
        return teamCommissionService.exportGraduallyCommission(request);
    }


    @ApiOperation(value = "导出提成(已测)", notes = TeamMemberCommissionNotes.DISPOSE)
    @RequestMapping(value = "/dispose", method = RequestMethod.POST)
    public DataResponse dispose(@RequestBody DataRequest request) {
        return teamCommissionService.dispose(request);
    }

    // This endpoint and the next call different service methods; their labels name product
    // information within commissions and commission data respectively.
    @ApiOperation(value = "初始化提成中的商品信息", notes = TeamMemberCommissionNotes.INITTEAMCOMMISSION)
    @RequestMapping(value = "/initTeamCommission", method = RequestMethod.POST)
    public DataResponse initTeamCommission(@RequestBody DataRequest request) {
        return teamCommissionService.initTeamCommission(request);
    }

    @ApiOperation(value = "初始化提成数据", notes = TeamMemberCommissionNotes.INITTEAMCOMMISSION)
    @RequestMapping(value = "/initTeamMemberCommission", method = RequestMethod.POST)
    public DataResponse initTeamMemberCommission(@RequestBody DataRequest request) {
        return teamCommissionService.initTeamMemberCommission(request);
    }
}
