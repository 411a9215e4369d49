/*
 * Validates a ranking request and sends it to the report bean for the chosen display type,
 * wrapping the bean's JSON in a DataResponse. The request data must carry user_id, team_id and a
 * display_type of TeamChild, TeamMember or Product. The type picks a bean named
 * noSettlement<Type>ServiceImpl through the factory. Each validation, lookup or data failure
 * becomes a FAILED response with code -1. The static merge operator is used by the report beans to
 * fold each ranked row into their summary row.
 */
package kr.soltadex.report.service.impl.notsettlement;

import com.alibaba.fastjson.JSONObject;

import java.util.function.BinaryOperator;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.report.service.define.NotSettlementRankService;
import kr.soltadex.report.service.define.ReportDataService;
import kr.soltadex.report.service.impl.common.ReportDataServiceFactory;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotSettlementRankServiceImpl implements NotSettlementRankService{

    private static final Logger log = LogManager.getLogger(NotSettlementRankServiceImpl.class);

    @Autowired
    ReportDataServiceFactory report_data_service_factory;

    @Override
    public DataResponse getData(DataRequest request) {

        DataResponse response = new DataResponse();

        JSONObject data = request.getData();

        String user_id;
        String team_id;
        String display_type;

        ReportDataService rds = null;
        JSONObject result_data;
        String bean_name;

        // The checks run in order and return on the first failure, so the client gets one message
        // even when several fields are missing.
        if(data == null || data.isEmpty()){
            log.error("param mast not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
            return response;
        }

        user_id = data.getString("user_id");
        if(StringUtils.isNull(user_id)){
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
            return response;
        }

        team_id = data.getString("team_id");
        if(StringUtils.isNull(team_id)){
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要查询的团队");
            return response;
        }

        display_type = data.getString("display_type");
        if(StringUtils.isNull(display_type)){
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要查询的数据类型");
            return response;
        }

        if(!"TeamChild".equalsIgnoreCase(display_type)
                && !"TeamMember".equalsIgnoreCase(display_type)
                && !"Product".equalsIgnoreCase(display_type)){
            response.setStatus(Status.FAILED).setCode("-1").setMsg("数据类型只能是，子团队、团员、商品中的一种");
            return response;
        }

        // Bean names are case-sensitive, so the accepted value is rewritten to its canonical
        // casing. For example, "teammember" becomes "TeamMember", which gives
        // noSettlementTeamMemberServiceImpl. The check above guarantees that exactly one entry
        // matches.
        for(String type : new String[]{"TeamChild", "TeamMember", "Product"}){
            if(type.equalsIgnoreCase(display_type)) display_type = type;
        }
        bean_name = "noSettlement" + display_type + "ServiceImpl";
        try{
            rds = report_data_service_factory.getReportDataService(bean_name);
        }catch (Exception e){
            log.error("get bean by name:" + bean_name + " error:" + e.getLocalizedMessage(), e);
        }
        // A lookup exception is only logged above and leaves rds null. A thrown error and a null
        // return therefore end in the same failure response.
        if(rds == null){
            log.error("not find bean:" + bean_name);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("获取数据失败");
            return response;
        }

        try{
            result_data = rds.getData(data);
            response.setStatus(Status.SUCCESS).setCode("0").setMsg("success").setData(result_data);
        }catch (CommonException e){
            log.error("get data error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg(e.getMessage());
        }catch (Exception e){
            log.error("get data error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("获取数据失败");
        }

        return response;
    }

    // Adds the amounts of the second record onto the first one and returns the first.
    public static BinaryOperator<JSONObject> merge = (one, two) -> {

        // Each amount is read from both records and rounded through NumberUtil.round before the
        // addition. getDoubleValue reads an absent key as 0.
        double payment_amount;
        double real_payment_amount;
        double real_recive_amount;
        double adjust_amount;
        double recive_amount;
        double income_amount;
        double standard_amount;
        double sales_amount;

        // The index order is payment, real_payment, real_recive, adjust, recive, income, standard,
        // sales. The sums below rely on these same indexes.
        double[] one_values = new double[8];
        double[] two_values = new double[8];

        one_values[0] = NumberUtil.round(one.getDoubleValue("payment_amount"));
        one_values[1] = NumberUtil.round(one.getDoubleValue("real_payment_amount"));
        one_values[2] = NumberUtil.round(one.getDoubleValue("real_recive_amount"));
        one_values[3] = NumberUtil.round(one.getDoubleValue("adjust_amount"));
        one_values[4] = NumberUtil.round(one.getDoubleValue("recive_amount"));
        one_values[5] = NumberUtil.round(one.getDoubleValue("income_amount"));
        one_values[6] = NumberUtil.round(one.getDoubleValue("standard_amount"));
        one_values[7] = NumberUtil.round(one.getDoubleValue("sales_amount"));



        two_values[0] = NumberUtil.round(two.getDoubleValue("payment_amount"));
        two_values[1] = NumberUtil.round(two.getDoubleValue("real_payment_amount"));
        two_values[2] = NumberUtil.round(two.getDoubleValue("real_recive_amount"));
        two_values[3] = NumberUtil.round(two.getDoubleValue("adjust_amount"));
        two_values[4] = NumberUtil.round(two.getDoubleValue("recive_amount"));
        two_values[5] = NumberUtil.round(two.getDoubleValue("income_amount"));
        two_values[6] = NumberUtil.round(two.getDoubleValue("standard_amount"));
        two_values[7] = NumberUtil.round(two.getDoubleValue("sales_amount"));

        payment_amount = one_values[0] + two_values[0];
        real_payment_amount = one_values[1] + two_values[1];
        recive_amount = one_values[4] + two_values[4];
        adjust_amount = one_values[3] + two_values[3];
        real_recive_amount = one_values[2] + two_values[2];
        income_amount = one_values[5] + two_values[5];
        standard_amount = one_values[6] + two_values[6];
        sales_amount = one_values[7] + two_values[7];

        // All eight keys are written even when both inputs lack them, so the result carries the
        // full set of amount fields, with 0 where no source had a value. one is changed in place,
        // which is why callers pass a private copy as the first argument.
        one.put("payment_amount", NumberUtil.round(payment_amount));
        one.put("real_payment_amount", NumberUtil.round(real_payment_amount));
        one.put("recive_amount", NumberUtil.round(recive_amount));
        one.put("adjust_amount", NumberUtil.round(adjust_amount));
        one.put("real_recive_amount", NumberUtil.round(real_recive_amount));
        one.put("income_amount", NumberUtil.round(income_amount));
        one.put("standard_amount", NumberUtil.round(standard_amount));
        one.put("sales_amount", NumberUtil.round(sales_amount));

        return one;
    };
}
