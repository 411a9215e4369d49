/*
 * Exposes the settlement HTTP API under /settlement as POST endpoints. Each endpoint takes a
 * DataRequest envelope whose data object carries the parameters. Most endpoints hand the whole
 * request to one SettlementService method and return its DataResponse unchanged, so their rules
 * live in that service. The two commission-status endpoints at the end do work here: they read
 * data fields, build the filter or list to update, pass it with new_status to the service, and
 * wrap the returned int as a count. Only the team-member variant checks that the caller leads the
 * team, using UserTeamAuthority, and it scopes the client's Mongo filter to that team before
 * anything is updated.
 */
package kr.soltadex.order.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.order.service.SettlementService;
import kr.soltadex.order.service.common.UserTeamAuthority;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * The tags value groups every operation below under "settlement" in the Swagger UI, and the
 * class-level mapping prefixes each path, so createSettlement is served at
 * /settlement/createSettlement.
 */
@Api(value = "\u7ed3\u7b97\u5355", description = "\u7ed3\u7b97\u5355", tags = {"settlement"})
@RestController
@RequestMapping("/settlement")
public class SettlementController {

    // Every endpoint in this controller calls into this service. It holds no per-request state
    // here, so concurrent requests share only the injected bean.
    @Autowired
    SettlementService settlementService;
    // Only changeTeamMemberCommissionStatus uses this bean, to gate updates on team leadership; no
    // other endpoint performs an authority check in this class.
    @Autowired
    UserTeamAuthority userTeamAuthority;

    /**
     * Creates a settlement bill.
     */
    @ApiOperation(value = "\u751f\u6210\u7ed3\u7b97\u5355(\u5df2\u6d4b)", notes = "\u6d4b\u8bd5\u53c2\u6570<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"\u767b\u9646\u7528\u6237\u4e3b\u952e\",<br>" +
            "\"team_id\": \"\u7ed3\u7b97\u56e2\u961f\u4e3b\u952e\",<br>" +
            "\"begin_date\": \"\u7ed3\u7b97\u5355\u5f00\u59cb\u65f6\u95f4\uff0c\u683c\u5f0f\uff1ayyyy-MM-dd\",<br>" +
            "\"end_date\": \"\u7ed3\u7b97\u5355\u7ed3\u675f\u65f6\u95f4\uff0c\u683c\u5f0f\uff1ayyyy-MM-dd\",<br>" +
            "\"team_childs\": \"\u7ed3\u7b97\u56e2\u961f\u4e3b\u952e\u6570\u7ec4\uff0c\u683c\u5f0f\uff1a[{\"is_all\":\"Y\u5168\u9009\"}/{\"team_child_id\":\"\u5b50\u56e2\u961f\u6570\u636e\u4e3b\u952e\",\"from_team_id\":\"\u5b50\u56e2\u961f\u7684\u56e2\u961f\u4e3b\u952e1\",\"to_team_id\":\"\u7236\u5b50\u56e2\u961f\u7684\u56e2\u961f\u4e3b\u952e1\"}]\",<br>" +
            "\"team_members\": \"\u7ed3\u7b97\u56e2\u5458\u7528\u6237\u4e3b\u952e\uff0c\u683c\u5f0f\uff1a[{\"is_all\":\"Y\u5168\u9009\"}/{\"team_member_id\":\"\u56e2\u5458\u6570\u636e\u4e3b\u952e\",\"user_id\":\"\u7528\u6237\u4e3b\u952e1\",\"team_id\":\"\u7528\u6237\u6240\u5c5e\u56e2\u4e3b\u952e\"}]\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/createSettlement", method = RequestMethod.POST)
    public DataResponse createSettlement(@RequestBody DataRequest dataRequest) {
        // The full envelope, including id, sign, timestamp and access_key as well as data, is
        // forwarded unchanged. The notes list data keys user_id, team_id, begin_date and end_date
        // in yyyy-MM-dd, and team_childs and team_members arrays whose entries are either an
        // is_all marker or explicit ids. This method itself checks none of them.
        return settlementService.createSettlement(dataRequest);
    }

    /**
     * Settles the orders of a settlement bill.
     */
    @ApiOperation(value = "\u8ba2\u5355\u7ed3\u7b97(\u5df2\u6d4b)", notes = "\u6d4b\u8bd5\u53c2\u6570<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"settlement_bill_id\": \"\u7ed3\u7b97\u5355\u4e3b\u952e\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/orderSettlement", method = RequestMethod.POST)
    public DataResponse orderSettlement(@RequestBody DataRequest dataRequest) {
        // Only settlement_bill_id is listed under data for this call, with no user_id or team_id.
        // The response, including any failure code, is whatever the service returns.
        return settlementService.orderSettlement(dataRequest);
    }

    /**
     * Members of a settlement bill.
     */
    @ApiOperation(value = "\u7ed3\u7b97\u5355\u6210\u5458(\u5df2\u6d4b)", notes = "\u6d4b\u8bd5\u53c2\u6570<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"\u767b\u9646\u7528\u6237\u4e3b\u952e\",<br>" +
            "\"team_id\": \"\u7ed3\u7b97\u56e2\u961f\u4e3b\u952e\",<br>" +
            "\"settlement_bill_id\": \"\u7ed3\u7b97\u5355\u4e3b\u952e\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/querySettlementMember", method = RequestMethod.POST)
    public DataResponse querySettlementMember(@RequestBody DataRequest dataRequest) {
        // Forwards user_id, team_id and settlement_bill_id untouched. Because the controller adds
        // nothing, changing which member rows are visible means changing the service method, not
        // this one.
        return settlementService.querySettlementMember(dataRequest);
    }

    /**
     * Team settlement bill list.
     */
    @ApiOperation(value = "\u56e2\u961f\u7ed3\u7b97\u5355\u5217\u8868(\u5df2\u6d4b)", notes = "\u6d4b\u8bd5\u53c2\u6570<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"\u767b\u9646\u7528\u6237\u4e3b\u952e\",<br>" +
            "\"team_id\": \"\u7ed3\u7b97\u56e2\u961f\u4e3b\u952e\",<br>" +
            "\"status\": \"\u72b6\u6001\uff0c1\uff1a\u5f85\u7ed3\u7b97\uff0c2\uff1a\u7ed3\u7b97\u5b8c\u6210\",<br>" +
            "\"page_size\": \"\u9875\u5927\u5c0f\uff0c\u9ed8\u8ba4\u4e3a10\",<br>" +
            "\"page_num\": \"\u67e5\u8be2\u9875\u6570\uff0c\u4ece0\u5f00\u59cb\uff0c\u9ed8\u8ba4\u4e3a0\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/queryTeamSettlement", method = RequestMethod.POST)
    public DataResponse queryTeamSettlement(@RequestBody DataRequest dataRequest) {
        // The path name and the service method name differ (queryTeamSettlement maps to
        // teamSettlementBillList), so searching by one name will not find the other. The notes
        // document status plus page_size and page_num paging keys, passed through as sent.
        return settlementService.teamSettlementBillList(dataRequest);
    }

    /**
     * Team settlement bill details.
     */
    @ApiOperation(value = "\u56e2\u961f\u7ed3\u7b97\u5355\u8be6\u60c5(\u5df2\u6d4b)", notes = "\u6d4b\u8bd5\u53c2\u6570<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"\u767b\u9646\u7528\u6237\u4e3b\u952e\",<br>" +
            "\"team_id\": \"\u7ed3\u7b97\u56e2\u961f\u4e3b\u952e\",<br>" +
            "\"settlement_bill_id\": \"\u7ed3\u7b97\u5355\u4e3b\u952e\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/settlementInfo", method = RequestMethod.POST)
    public DataResponse settlementInfo(@RequestBody DataRequest dataRequest) {
        // Served at /settlementInfo but backed by teamSettlementBillInfo. It takes the same
        // user_id, team_id and settlement_bill_id trio as querySettlementMember and forwards it
        // without inspection.
        return settlementService.teamSettlementBillInfo(dataRequest);
    }

    /**
     * Team settlement bill item list.
     */
    @ApiOperation(value = "\u56e2\u961f\u7ed3\u7b97\u5355\u660e\u7ec6\u5217\u8868(\u5df2\u6d4b)", notes = "\u6d4b\u8bd5\u53c2\u6570<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"\u767b\u9646\u7528\u6237\u4e3b\u952e\",<br>" +
            "\"team_id\": \"\u7ed3\u7b97\u56e2\u961f\u4e3b\u952e\",<br>" +
            "\"status\": \"\u72b6\u6001\uff0c\u503c\u4e3a\u7a7a\u65f6\uff0c\u67e5\u8be2\u6240\u6709\u72b6\u6001\uff0c1\uff1a\u5f85\u7ed3\u7b97\uff0c2\uff1a\u5df2\u7ed3\u7b97\uff0c\",<br>" +
            "\"settlement_bill_id\": \"\u7ed3\u7b97\u5355\u4e3b\u952e\",<br>" +
            "\"page_size\": \"\u9875\u5927\u5c0f\uff0c\u9ed8\u8ba4\u4e3a10\",<br>" +
            "\"page_num\": \"\u67e5\u8be2\u9875\u6570\uff0c\u4ece0\u5f00\u59cb\uff0c\u9ed8\u8ba4\u4e3a0\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/settlementItem", method = RequestMethod.POST)
    public DataResponse settlementItem(@RequestBody DataRequest dataRequest) {
        // Lists items of one bill. The notes describe an optional status, which the service treats
        // as any status when empty, together with settlement_bill_id and the page_size and
        // page_num paging pair.
        return settlementService.teamSettlementBillItemList(dataRequest);
    }

    /**
     * Team settlement bill item details.
     */
    @ApiOperation(value = "\u56e2\u961f\u7ed3\u7b97\u5355\u660e\u7ec6\u8be6\u60c5(\u5df2\u6d4b)", notes = "\u6d4b\u8bd5\u53c2\u6570<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"\u767b\u9646\u7528\u6237\u4e3b\u952e\",<br>" +
            "\"team_id\": \"\u7ed3\u7b97\u56e2\u961f\u4e3b\u952e\",<br>" +
            "\"settlement_bill_item_id\": \"\u7ed3\u7b97\u5355\u660e\u7ec6\u4e3b\u952e\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/settlementItemInfo", method = RequestMethod.POST)
    public DataResponse teamSettlementBillItemInfo(@RequestBody DataRequest dataRequest) {
        // The Java method name matches the service method, but the URL is /settlementItemInfo.
        // Clients depend on the URL, so the path string is the part that must stay stable.
        return settlementService.teamSettlementBillItemInfo(dataRequest);
    }

    /**
     * Product details of a team order settlement.
     */
    @ApiOperation(value = "\u56e2\u961f\u8ba2\u5355\u7ed3\u7b97\u5546\u54c1\u660e\u7ec6(\u5df2\u6d4b)", notes = "\u6d4b\u8bd5\u53c2\u6570<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"\u767b\u9646\u7528\u6237\u4e3b\u952e\",<br>" +
            "\"team_id\": \"\u7ed3\u7b97\u56e2\u961f\u4e3b\u952e\",<br>" +
            "\"settlement_bill_item_id\": \"\u7ed3\u7b97\u5355\u660e\u7ec6\u4e3b\u952e\",<br>" +
            "\"order_settlement_id\": \"\u7ed3\u7b97\u5355\u660e\u7ec6\u4e2d\u8ba2\u5355\u6570\u636e\u4e3b\u952e\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/settlementOrderProduct", method = RequestMethod.POST)
    public DataResponse settlementOrderProduct(@RequestBody DataRequest dataRequest) {
        // Needs both settlement_bill_item_id and order_settlement_id under data, identifying one
        // order inside one bill item. It delegates to teamSettlementBillItemProductList.
        return settlementService.teamSettlementBillItemProductList(dataRequest);
    }

    /**
     * Settlement bills received by the current user (searchable).
     */
    @ApiOperation(value = "\u6211\u6536\u5230\u7684\u7ed3\u7b97\u5355\u5217\u8868(\u53ef\u641c\u7d22)", notes = "\u6d4b\u8bd5\u53c2\u6570<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"\u767b\u9646\u7528\u6237\u4e3b\u952e\",<br>" +
            "\"team_id\": \"\u7ed3\u7b97\u56e2\u961f\u4e3b\u952e\",<br>" +
            "\"status\": \"\u72b6\u6001\uff0c\u7a7a\u503c\u67e5\u8be2\u6240\u6709\u72b6\u6001\uff0c1\uff1a\u5f85\u7ed3\u7b97\uff0c2\uff1a\u5df2\u7ed3\u7b97\",<br>" +
            "\"name\": \"\u7ed3\u7b97\u5355\u521b\u5efa\u4eba\u540d\u79f0\u6216\u521b\u5efa\u56e2\u961f\u540d\u79f0\",<br>" +
            "\"page_size\": \"\u9875\u5927\u5c0f\uff0c\u9ed8\u8ba4\u4e3a10\",<br>" +
            "\"page_num\": \"\u67e5\u8be2\u9875\u6570\uff0c\u4ece0\u5f00\u59cb\uff0c\u9ed8\u8ba4\u4e3a0\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/personalSettlementBillItemList", method = RequestMethod.POST)
    public DataResponse personalSettlementBillItemList(@RequestBody DataRequest dataRequest) {
        // This is the receiving-side counterpart of the team item list. Besides status and paging,
        // its notes add a name search key, and everything is forwarded as sent.
        return settlementService.personalSettlementBillItemList(dataRequest);
    }

    /**
     * Details of a settlement bill received by the current user.
     */
    @ApiOperation(value = "\u6211\u6536\u5230\u7684\u7ed3\u7b97\u5355\u8be6\u60c5", notes = "\u6d4b\u8bd5\u53c2\u6570<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"\u767b\u9646\u7528\u6237\u4e3b\u952e\",<br>" +
            "\"team_id\": \"\u7ed3\u7b97\u56e2\u961f\u4e3b\u952e\",<br>" +
            "\"settlement_bill_item_id\": \"\u7ed3\u7b97\u5355\u660e\u7ec6\u4e3b\u952e\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/personalSettlementBillItemInfo", method = RequestMethod.POST)
    public DataResponse personalSettlementBillItemInfo(@RequestBody DataRequest dataRequest) {
        // This is the receiver's view of a single item, keyed by settlement_bill_item_id. It
        // mirrors teamSettlementBillItemInfo in parameters but calls a separate service method, so
        // the two views can diverge.
        return settlementService.personalSettlementBillItemInfo(dataRequest);
    }

    /**
     * Products of a settlement bill received by the current user.
     */
    @ApiOperation(value = "\u6211\u6536\u5230\u7684\u7ed3\u7b97\u5355\u5546\u54c1\u5217\u8868", notes = "\u6d4b\u8bd5\u53c2\u6570<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"\u767b\u9646\u7528\u6237\u4e3b\u952e\",<br>" +
            "\"team_id\": \"\u7ed3\u7b97\u56e2\u961f\u4e3b\u952e\",<br>" +
            "\"settlement_bill_item_id\": \"\u7ed3\u7b97\u5355\u660e\u7ec6\u4e3b\u952e\",<br>" +
            "\"order_settlement_id\": \"\u7ed3\u7b97\u5355\u660e\u7ec6\u4e2d\u8ba2\u5355\u6570\u636e\u4e3b\u952e\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/personalSettlementBillItemProductList", method = RequestMethod.POST)
    public DataResponse personalSettlementBillItemProductList(@RequestBody DataRequest dataRequest) {
        // Takes the same keys as settlementOrderProduct but routes to the personal service method,
        // so fixes to product listing may need to be made in both places.
        return settlementService.personalSettlementBillItemProductList(dataRequest);
    }

    /**
     * Pays a settlement bill item.
     */
    @ApiOperation(value = "\u652f\u4ed8(\u5df2\u6d4b)", notes = "\u6d4b\u8bd5\u53c2\u6570<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"\u767b\u9646\u7528\u6237\u4e3b\u952e\",<br>" +
            "\"team_id\": \"\u7ed3\u7b97\u56e2\u961f\u4e3b\u952e\",<br>" +
            "\"adjustment_amount\": \"\u8c03\u7528\u91d1\u989d\uff0c\u6b63\u6570\u4e3a\u52a0\uff0c\u8d1f\u6570\u4e3a\u51cf\",<br>" +
            "\"remark\": \"\u5907\u6ce8\",<br>" +
            "\"settlement_bill_item_id\": \"\u7ed3\u7b97\u5355\u660e\u7ec6\u4e3b\u952e\",<br>" +
            "\"vouchers\": \"\u51ed\u8bc1\uff0c\u683c\u5f0f\uff1a[\"\u51ed\u8bc1\u56fe\u7247\u5730\u57401\uff0c\u4e0d\u5e26\u57df\u540d\"]\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/updateSettlementStatus", method = RequestMethod.POST)
    public DataResponse updateSettlementStatus(@RequestBody DataRequest dataRequest) {
        // Despite the path name, the documented data is a payment: adjustment_amount, where the
        // sign chooses an increase or a decrease, a remark, the target settlement_bill_item_id and
        // a vouchers array of image paths. All of them are handled in the service.
        return settlementService.updateSettlementStatus(dataRequest);
    }

    /**
     * Order settlement details.
     */
    @ApiOperation(value = "\u8ba2\u5355\u7ed3\u7b97\u660e\u7ec6(\u5df2\u6d4b)", notes = "\u6d4b\u8bd5\u53c2\u6570<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"\u767b\u9646\u7528\u6237\u4e3b\u952e\",<br>" +
            "\"status\": \"\u72b6\u6001\uff0c\u7a7a\u503c\u67e5\u8be2\u6240\u6709\u72b6\u6001\uff0c1\uff1a\u5f85\u7ed3\u7b97\uff0c2\uff1a\u5df2\u7ed3\u7b97\uff0c\",<br>" +
            "\"page_size\": \"\u9875\u5927\u5c0f\uff0c\u9ed8\u8ba4\u4e3a10\",<br>" +
            "\"page_num\": \"\u67e5\u8be2\u9875\u6570\uff0c\u4ece0\u5f00\u59cb\uff0c\u9ed8\u8ba4\u4e3a0\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/queryAll", method = RequestMethod.POST)
    public DataResponse queryAll(@RequestBody DataRequest dataRequest) {
        // This operation's Swagger summary is the same escaped text as queryMineByName, so in the
        // UI the two are told apart only by path. This one documents just user_id, status and
        // paging.
        return settlementService.queryAll(dataRequest);
    }

    /**
     * Order settlement details, filterable by name and other criteria.
     */
    @ApiOperation(value = "\u8ba2\u5355\u7ed3\u7b97\u660e\u7ec6(\u5df2\u6d4b)", notes = "\u6d4b\u8bd5\u53c2\u6570<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"\u767b\u9646\u7528\u6237\u4e3b\u952e\",<br>" +
            "\"name\": \"\u7ed3\u7b97\u5355\u6240\u5c5e\u4eba\u540d\u79f0\u6216\u6240\u5c5e\u4eba\u56e2\u961f\u540d\u79f0\",<br>" +
            "\"type\": \"\u67e5\u8be2\u7c7b\u578b\uff0cteam\uff1a\u56e2\uff0cpersonal\uff1a\u4e2a\u4eba\uff0c\u7a7a\u65f6\uff0c\u67e5\u8be2\u6240\u6709\",<br>" +
            "\"status\": \"\u72b6\u6001\uff0c\u7a7a\u503c\u67e5\u8be2\u6240\u6709\u72b6\u6001\uff0c1\uff1a\u5f85\u7ed3\u7b97\uff0c2\uff1a\u5df2\u7ed3\u7b97\uff0c\",<br>" +
            "\"created_begin_date\": \"\u7ed3\u7b97\u5355\u521b\u5efa\u5f00\u59cb\u65f6\u95f4\uff0c\u53ef\u4e3a\u7a7a\",<br>" +
            "\"created_end_date\": \"\u7ed3\u7b97\u5355\u521b\u5efa\u7ed3\u675f\u65f6\u95f4\uff0c\u53ef\u4e3a\u7a7a\",<br>" +
            "\"settlement_begin_date\": \"\u7ed3\u7b97\u5f00\u59cb\u65f6\u95f4\uff0c\u53ef\u4e3a\u7a7a\",<br>" +
            "\"settlement_end_date\": \"\u7ed3\u7b97\u5e78\u798f\u8d76\u5feb\u65f6\u95f4\uff0c\u53ef\u4e3a\u7a7a\",<br>" +
            "\"settlement_no\": \"\u7ed3\u7b97\u5355\u53f7\uff0c\u53ef\u4e3a\u7a7a\",<br>" +
            "\"creator_name\": \"\u7ed3\u7b97\u4eba\u540d\u79f0\uff0c\u53ef\u4e3a\u7a7a\",<br>" +
            "\"team_name\": \"\u7ed3\u7b97\u56e2\u961f\u540d\u79f0\uff0c\u53ef\u4e3a\u7a7a\",<br>" +
            "\"page_size\": \"\u9875\u5927\u5c0f\uff0c\u9ed8\u8ba4\u4e3a10\",<br>" +
            "\"page_num\": \"\u67e5\u8be2\u9875\u6570\uff0c\u4ece0\u5f00\u59cb\uff0c\u9ed8\u8ba4\u4e3a0\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/queryMineByName", method = RequestMethod.POST)
    public DataResponse queryMineByName(@RequestBody DataRequest dataRequest) {
        // Accepts the widest filter set in this controller: name, a type of team or personal
        // (empty for both), created and settlement date ranges, settlement_no, creator_name and
        // team_name, all optional per the notes. It passes them through untouched.
        return settlementService.queryMineByName(dataRequest);
    }

    /**
     * Sends settlement bill items.
     */
    @ApiOperation(value = "\u53d1\u9001\u7ed3\u7b97\u5355\u660e\u7ec6(\u5df2\u6d4b)", notes = "\u6d4b\u8bd5\u53c2\u6570<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"\u767b\u9646\u7528\u6237\u4e3b\u952e\",<br>" +
            "\"team_id\": \"\u7ed3\u7b97\u56e2\u961f\u4e3b\u952e\",<br>" +
            "\"ids\": \"[\"\u7ed3\u7b97\u5355\u660e\u7ec6\u4e3b\u952e1\",\"\u7ed3\u7b97\u5355\u660e\u7ec6\u4e3b\u952e2\"]<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/sendSettlementItem", method = RequestMethod.POST)
    public DataResponse sendSettlementItem(@RequestBody DataRequest dataRequest) {
        // The ids key is documented as an array of settlement bill item ids, so one call can send
        // several items; the service decides how partial failures are reported.
        return settlementService.sendSettlementItem(dataRequest);
    }

    // Changes the status of commission records on behalf of a team leader. It first confirms
    // leadership, then combines the caller's update_query with a fixed team scope, so the update
    // can only match records tied to team_id.
    @ApiOperation("\u4fee\u6539\u63d0\u6210\u5355\u72b6\u6001")
    @RequestMapping(value = "/changeTeamMemberCommissionStatus", method = RequestMethod.POST)
    public DataResponse changeTeamMemberCommissionStatus(@RequestBody DataRequest dataRequest) {
        // If the request has no data object, params is null and the println on the next line
        // throws NullPointerException before any authority check runs.
        JSONObject params = dataRequest.getData();
        // Writes the whole data object to standard output on every call, ahead of validation.
        System.out.println("###changeTeamMemberCommissionStatus:" + params.toString());
        String user_id = params.getString("user_id");
        String team_id = params.getString("team_id");
        // Note the argument order, team first and then user. Both ids come straight from the
        // request body, and a missing key reaches isLeader as null.
        if (!userTeamAuthority.isLeader(team_id, user_id)) {
            // Returns before building any filter or calling the service, so a non-leader request
            // changes nothing; the caller sees code "-1" with Status.FAILED.
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("只有团长才能修改提成单状态");
        }
        // update_query is the caller's own Mongo filter in fastjson form. If it is absent, the
        // toJSONString call on the next line throws NullPointerException.
        JSONObject update_query = params.getJSONObject("update_query");
        // fastjson and the Mongo driver use different document types, so the filter is serialised
        // to JSON text and re-parsed with com.mongodb.util.JSON into a BasicDBObject the driver
        // can use. The cast holds when update_query is a JSON object.
        BasicDBObject bson = (BasicDBObject) JSON.parse(update_query.toJSONString());
        // only the commissions that the team's settlements cover: its child teams' and its members'
        BasicDBList team_query = new BasicDBList();
        // Child-team records are matched by from_team_id and personal records by team_id. Because
        // type is part of each branch, a team record whose team_id happens to equal the team does
        // not match the second branch.
        team_query.add(new BasicDBObject("type", "team").append("from_team_id", team_id));
        team_query.add(new BasicDBObject("type", "personal").append("team_id", team_id));
        // The client filter and the team scope are joined with $and rather than merged into one
        // object. That way a key in update_query, even its own $or, cannot replace the scope, and
        // both conditions must hold.
        BasicDBList and_query = new BasicDBList();
        and_query.add(bson);
        // For update_query {"status":"1"} and team T, the final filter is
        // {"$and":[{"status":"1"},{"$or":[{"type":"team","from_team_id":"T"},{"type":"personal","team_id":"T"}]}]}.
        and_query.add(new BasicDBObject("$or", team_query));
        // new_status is read as a string and passed unchanged. A missing key yields null, and this
        // method does not check the value against any set of statuses.
        String new_status = params.getString("new_status");
        // The service receives an already-scoped filter, so any further narrowing belongs in
        // update_query, not in the service.
        int count = settlementService.changeTeamMemberCommissionStatus(new BasicDBObject("$and", and_query), new_status);
        // The count is returned as structured data so clients can read it as a number rather than
        // parse msg.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("count", count);
        // msg repeats the count as text; for example, a count of 3 gives msg "3" and data
        // {"count":3}. Success is reported even when the count is 0, so clients must inspect the
        // number to tell whether anything matched.
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg(count + "").setData(jsonObject);
    }

    // Updates order commission status from an explicit list instead of a filter. Unlike
    // changeTeamMemberCommissionStatus, this method reads no user_id or team_id and calls no
    // authority check.
    @ApiOperation("\u4fee\u6539\u8ba2\u5355\u72b6\u6001")
    @RequestMapping(value = "/changeOrderCommissionStatus", method = RequestMethod.POST)
    public DataResponse changeOrderCommissionStatus(@RequestBody DataRequest dataRequest) {
        // As in the team-member endpoint, a request without data makes params null, and the
        // println below throws before anything else.
        JSONObject params = dataRequest.getData();
        System.out.println("###changeOrderCommissionStatus:" + params.toString());
        // update_array stays a fastjson JSONArray, and its element shape is defined entirely by
        // what changeOrderCommissionStatus in the service reads. A missing key gives null here.
        JSONArray array = params.getJSONArray("update_array");
        String new_status = params.getString("new_status");
        // Both values go to the service as read, with no conversion into Mongo types, unlike the
        // team-member endpoint, which builds a BasicDBObject itself.
        int count = settlementService.changeOrderCommissionStatus(array, new_status);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("count", count);
        // The response shape matches the team-member endpoint: code "0", SUCCESS, msg holding the
        // count as text and data holding {"count": n}, so both endpoints can be parsed the same
        // way.
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg(count + "").setData(jsonObject);
    }

}
