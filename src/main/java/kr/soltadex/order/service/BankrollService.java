package kr.soltadex.order.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * Service for stored-value balances within a team: recharge, consume, refund, ledger, summary and
 * verification. Every operation takes a DataRequest and answers with a DataResponse, so inputs
 * travel inside the request data rather than as typed parameters.
 */
public interface BankrollService {

    /**
     * 储值
     *
     * @param data_request
     * @return
     */
    DataResponse recharge(DataRequest data_request);


    /**
     * 查看团队成员的余额
     * 团队主键
     * @param data_request 团队主键
     * @return
     */

    DataResponse searchAllTeamMember(DataRequest data_request);


    /**
     * 查看我的余额
     * 用户主键 团队中的用户
     * @param data_request 用户主键 团队中的用户
     * @return
     */
    DataResponse searchTeamMemberMine(DataRequest data_request);


    /**
     * 储值账户流水记录
     * @param data_request 团队主键 团队中的用户
     * @return
     */
    DataResponse getBankrollDetail(DataRequest data_request);

    /**
     * 查询储值统计数据
     * @param data_request 团队主键 团队中的用户
     * @return
     */
    DataResponse getSummaryData(DataRequest data_request);

    /**
     * 验证储值 （获取用户信息的时候去验证是否是储值用户）
     * @param data_request 团队主键 团队中的用户
     * @return
     */
    DataResponse verifyBankroll(DataRequest data_request);


    /**
     * 储值消耗
     * @param data_request
     * @return
     */

    DataResponse consume(DataRequest data_request);



    /**
     * 功能描述：用于记录储值用户退款的逻辑
     *
     */
    DataResponse refund(DataRequest data_request);

}
