/*
 * Serves the bankroll endpoints under /bankroll: each is a POST that takes a DataRequest body,
 * hands it unchanged to the BankrollService method of the same name, and returns that method's
 * DataResponse as is. The controller adds only routing and the Swagger descriptions, whose notes
 * come from BankrollNotes constants. Validation, storage and any mapping of errors to responses
 * are left to the service.
 */
package kr.soltadex.order.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.order.service.BankrollService;
import kr.soltadex.order.swagger.BankrollNotes;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * The tag bankroll groups these eight operations under one heading in the generated Swagger
 * documentation.
 */
@Api(value = "资金帐", description = "资金帐", tags = {"bankroll"})
@RestController
@RequestMapping("/bankroll")
public class BankrollController {

    // Field injection; the context needs exactly one BankrollService bean to start, because the
    // injection is required.
    @Autowired
    BankrollService bankrollService;

    @ApiOperation(value = "储值", notes = BankrollNotes.RECHARGE)
    @RequestMapping(value = "/recharge", method = RequestMethod.POST)
    public DataResponse recharge(@RequestBody DataRequest dataRequest) {
        // The body is handed over as received; the controller reads none of its fields.
        return bankrollService.recharge(dataRequest);
    }

    @ApiOperation(value = "查看团队成员的资金流水", notes = BankrollNotes.SEARCHALLTEAMMEMBER)
    @RequestMapping(value = "/searchAllTeamMember", method = RequestMethod.POST)
    public DataResponse searchAllTeamMember(@RequestBody DataRequest dataRequest) {
        return bankrollService.searchAllTeamMember(dataRequest);
    }

    @ApiOperation(value = "查看我的资金流水", notes = BankrollNotes.SEARCHTEAMMEMBERMINE)
    @RequestMapping(value = "/searchTeamMemberMine", method = RequestMethod.POST)
    public DataResponse searchTeamMemberMine(@RequestBody DataRequest dataRequest) {
        return bankrollService.searchTeamMemberMine(dataRequest);
    }

    @ApiOperation(value = "资金流水详情", notes = BankrollNotes.GETBANKROLLDETAIL)
    @RequestMapping(value = "/getBankrollDetail", method = RequestMethod.POST)
    public DataResponse getBankrollDetail(@RequestBody DataRequest dataRequest) {
        return bankrollService.getBankrollDetail(dataRequest);
    }

    @ApiOperation(value = "查询储值统计数据", notes = BankrollNotes.GETSUMMARYDATA)
    @RequestMapping(value = "/getSummaryData", method = RequestMethod.POST)
    public DataResponse getSummaryData(@RequestBody DataRequest dataRequest) {
        return bankrollService.getSummaryData(dataRequest);
    }

    @ApiOperation(value = "验证押金是否足够", notes = BankrollNotes.VERIFYBANKROLL)
    @RequestMapping(value = "/verifyBankroll", method = RequestMethod.POST)
    public DataResponse verifyBankroll(@RequestBody DataRequest dataRequest) {
        // Only the response of the service tells the caller whether the deposit suffices; this
        // layer adds no status of its own.
        return bankrollService.verifyBankroll(dataRequest);
    }

    @ApiOperation(value = "储值消耗", notes = BankrollNotes.CONSUME)
    @RequestMapping(value = "/consume", method = RequestMethod.POST)
    public DataResponse consume(@RequestBody DataRequest dataRequest) {
        // Consume and refund below are separate service calls; the controller keeps no state
        // between them.
        return bankrollService.consume(dataRequest);
    }

    @ApiOperation(value = "储值退款", notes = BankrollNotes.REFUND)
    @RequestMapping(value = "/refund", method = RequestMethod.POST)
    public DataResponse refund(@RequestBody DataRequest dataRequest) {
        // As with every endpoint here, any exception from the service propagates to Spring's error
        // handling, not into a DataResponse.
        return bankrollService.refund(dataRequest);
    }
}
