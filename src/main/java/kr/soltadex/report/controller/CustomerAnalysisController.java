/*
 * Exposes four POST endpoints under /report that pass the DataRequest body to CustomerService and
 * return the DataResponse it builds without change. The team endpoints and the person endpoints
 * call separate service methods, and the person ones map to the service's member methods.
 */
package kr.soltadex.report.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.report.service.define.CustomerService;
import kr.soltadex.report.swagger.CustomerAnalysisNotes;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "顾客维护分析", description = "顾客维护分析", tags = {"customerAnalysis"})
@RestController
@RequestMapping("/report")
public class CustomerAnalysisController {
    // Spring injects this field. Every handler here delegates to it, and the controller keeps no
    // state of its own.
    @Autowired
    CustomerService customerService;

    @ApiOperation(value = "团队活跃度分析", notes = CustomerAnalysisNotes.ACTIVE)
    @RequestMapping(value = "/team/active", method = RequestMethod.POST)
    public DataResponse activeAnalysis(@RequestBody DataRequest request) {
        return customerService.teamActiveAnalysis(request);
    }

    @ApiOperation(value = "团队顾客占比", notes = CustomerAnalysisNotes.RATE)
    @RequestMapping(value = "/team/rate", method = RequestMethod.POST)
    public DataResponse rateAnalysis(@RequestBody DataRequest request) {
        return customerService.teamRateAnalysis(request);
    }

    // This handler uses the same ACTIVE notes as the team endpoint, so Swagger shows both with the
    // same parameter description. Only the path and the service method differ.
    @ApiOperation(value = "团员活跃度分析", notes = CustomerAnalysisNotes.ACTIVE)
    @RequestMapping(value = "/person/active", method = RequestMethod.POST)
    public DataResponse personactiveAnalysis(@RequestBody DataRequest request) {
        return customerService.memberActiveAnalysis(request);
    }

    // This maps /report/person/rate to memberRateAnalysis, so the Java method name does not match
    // the service method it calls.
    @ApiOperation(value = "团员顾客占比", notes = CustomerAnalysisNotes.RATE)
    @RequestMapping(value = "/person/rate", method = RequestMethod.POST)
    public DataResponse personrateAnalysis(@RequestBody DataRequest request) {
        return customerService.memberRateAnalysis(request);
    }
}
