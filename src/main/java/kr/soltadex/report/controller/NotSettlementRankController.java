package kr.soltadex.report.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.report.service.define.NotSettlementRankService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * One POST endpoint that hands the request envelope to NotSettlementRankService without inspecting
 * it.
 */
@Api(value = "未结算排行", description = "未结算排行", tags = {"notSettlementRank"})
@RestController
@RequestMapping("/report/notSettlementRank")
public class NotSettlementRankController {
    @Autowired
    NotSettlementRankService notSettlementRankService;

    // display_type chooses what is ranked: TeamChild, TeamMember or Product.
    @ApiOperation(value = "获取未结算排行数据", notes = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"登陆用户主键\",<br>\"team_id\": \"团队主键\",<br>\"display_type\": \"数据类型，可选值：TeamChild[子团队],TeamMember[团员],Product[商品]\"<br>}<br>}")
    @RequestMapping(value = "/getData", method = RequestMethod.POST)
    public DataResponse getData(@RequestBody DataRequest request) {
        return notSettlementRankService.getData(request);
    }
}
