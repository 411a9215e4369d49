/*
 * Declares the settlement operations: queries over settlement bills, items, members and products,
 * creating and approving settlements, a pending and failed count, and two status-changing helpers.
 * Most calls take a request wrapper and return a response wrapper, while the two helpers take raw
 * query or array data and return an int. Every request-style method carries @CacheEvict, so when
 * Spring caching proxies the implementing bean, a call evicts cache entries rather than storing
 * its result.
 */
package kr.soltadex.order.service;

import com.alibaba.fastjson.JSONArray;
import com.mongodb.BasicDBObject;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.stereotype.Component;

@Component
public interface SettlementService {

    //综合信息查询 默认查询审核信息
    @CacheEvict
    DataResponse queryAll(DataRequest data_request);

    //查询配置
    @CacheEvict
    DataResponse queryMineByName(DataRequest data_request);

    //审核信息添加
    @CacheEvict
    DataResponse createSettlement(DataRequest data_request);

    //查询总部所有打款信息, 根据条件查询审核入账单列表
    @CacheEvict
    DataResponse orderSettlement(DataRequest data_request);

    //查询待结算团队信息列表
    @CacheEvict
    DataResponse teamSettlementBillList(DataRequest data_request);

    //查询入账信息
    @CacheEvict
    DataResponse teamSettlementBillInfo(DataRequest data_request);

    //查询代理商地区信息
    @CacheEvict
    DataResponse querySettlementMember(DataRequest data_request);

    //查询代理商待打款信息列表
    @CacheEvict
    DataResponse teamSettlementBillItemList(DataRequest data_request);

    //查询打款信息
    @CacheEvict
    DataResponse teamSettlementBillItemInfo(DataRequest data_request);

    //查询打款信息商品
    @CacheEvict
    DataResponse teamSettlementBillItemProductList(DataRequest data_request);

    //查询待结算个人信息列表
    @CacheEvict
    DataResponse personalSettlementBillItemList(DataRequest data_request);

    //查询代理商信息
    @CacheEvict
    DataResponse personalSettlementBillItemInfo(DataRequest data_request);

    //查询待打款个人商品列表
    @CacheEvict
    DataResponse personalSettlementBillItemProductList(DataRequest data_request);

    //查询代理商信息
    @CacheEvict
    DataResponse settlementItemInfo(DataRequest data_request);

    //查询打款信息
    @CacheEvict
    DataResponse settlementOrderProduct(DataRequest data_request);

    //审批结算
    @CacheEvict
    DataResponse updateSettlementStatus(DataRequest data_request);

    //待审批,待打款,审核失败统计
    @CacheEvict
    DataResponse sendSettlementItem(DataRequest data_request);

    /**
     * Unlike the methods above, this takes a raw Mongo query plus a target status and returns an
     * int, and it has no cache annotation.
     */
    int changeTeamMemberCommissionStatus(BasicDBObject query, String status);

    /**
     * Same shape as the previous helper, except that the records are given as a JSON array of
     * order products instead of a query.
     */
    int changeOrderCommissionStatus(JSONArray order_products, String status);
}
