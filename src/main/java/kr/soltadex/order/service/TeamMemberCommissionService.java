/*
 * Declares the team commission operations: calculating and querying member commission amounts,
 * exporting returns and rebates, handling withdrawals, and running team and member settlement.
 * Each takes a request wrapper and returns a response wrapper.
 */
package kr.soltadex.order.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;

@CacheConfig(cacheNames = "teamcommission")
public interface TeamMemberCommissionService {


    /**
     * 条件查询导入会员分摊金额表
     *
     * @param data_request
     * @return
     */
    DataResponse commissionCalculate(DataRequest data_request);

    /**
     * 综合条件查询团队会员提成信息
     *
     * @param data_request
     * @return
     */
    @CacheEvict
    DataResponse queryTeamMemberCommission(DataRequest data_request);


    //下级返还
    DataResponse exportGraduallyCommission(DataRequest data_request);

    //返佣
    DataResponse exportTeamCommission(DataRequest data_request);

    //提现处理
    DataResponse dispose(DataRequest data_request);

    /**
     * 团队结算
     *
     * @param data_request
     * @return
     */
    DataResponse initTeamCommission(DataRequest data_request);


    /**
     * 会员结算
     *
     * @param data_request
     * @return
     */
    DataResponse initTeamMemberCommission(DataRequest data_request);
}
