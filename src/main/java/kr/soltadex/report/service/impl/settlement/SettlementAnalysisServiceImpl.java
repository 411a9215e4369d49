/*
 * Validates a settlement-report request and sends it to the report bean that matches its date
 * range and display type. Checks run in order: non-empty data, user_id, team_id, date_type, then
 * display_type. Each failed check returns code "-1" with its own message. Valid date types are
 * NearTwoMonth, NearSixMonth and NearTwoYear; valid display types are TeamChild, TeamMember and
 * Product. The two values are restored to their canonical case and joined into a bean name, which
 * ReportDataServiceFactory resolves. The bean's getData result is then returned with code "0".
 */
package kr.soltadex.report.service.impl.settlement;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.report.service.define.ReportDataService;
import kr.soltadex.report.service.define.SettlementAnalysisService;
import kr.soltadex.report.service.impl.common.ReportDataServiceFactory;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 团队结算报表service
 */
@Service
public class SettlementAnalysisServiceImpl implements SettlementAnalysisService {
    private static final Logger log = LogManager.getLogger(SettlementAnalysisServiceImpl.class);

    @Autowired
    ReportDataServiceFactory report_data_service_factory;

    /**
     * 获取团队结算报表数据
     */
    @Override
    public DataResponse getData(DataRequest request) {
        DataResponse response = new DataResponse();//返回DataResponse
        JSONObject data = request.getData();//等于request入参json
        // Checked first, because every later step reads fields from this object.
        if (data == null || data.isEmpty()) {
            log.error("param mast not be null");//入参不能为空
            response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");//返回错误编码-1
            return response;
        }
        String user_id = data.getString("user_id");
        if (StringUtils.isNull(user_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
            return response;
        }
        String team_id = data.getString("team_id");
        if (StringUtils.isNull(team_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要查询的团队");
            return response;
        }
        String date_type = data.getString("date_type");//时间类型
        if (StringUtils.isNull(date_type)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择时间类型");
            return response;
        }
        if (!("NearTwoMonth".equalsIgnoreCase(date_type) || "NearSixMonth".equalsIgnoreCase(date_type) || "NearTwoYear".equalsIgnoreCase(date_type))) {
            //这三个翻译：近两个月，近六个月，近两年
            response.setStatus(Status.FAILED).setCode("-1").setMsg("时间类型只能是：近2月，近6月，近2年中的一种");
            return response;
        }
        String display_type = data.getString("display_type");//显示类型--->可选项：子团队，团员，商品
        if (StringUtils.isNull(display_type)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要查询的数据类型");
            return response;
        }
        if (!("TeamChild".equalsIgnoreCase(display_type) || "TeamMember".equalsIgnoreCase(display_type) || "Product".equalsIgnoreCase(display_type))) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("数据类型只能是，子团队、团员、商品中的一种");
            return response;
        }
        // Matching is case-insensitive, so this loop rewrites both values to the exact spelling
        // the bean name needs; for example, "product" and "nearsixmonth" become "Product" and
        // "NearSixMonth".
        for (String type : new String[]{"NearTwoMonth", "NearSixMonth", "NearTwoYear", "TeamChild", "TeamMember", "Product"}) {
            if (type.equalsIgnoreCase(date_type)) date_type = type;
            if (type.equalsIgnoreCase(display_type)) display_type = type;
        }
        ReportDataService rds = null;
        // For that example the name is "settlementProductNearSixMonthServiceImpl", which is the
        // name the six-month product service registers under.
        String bean_name = "settlement" + display_type + date_type + "ServiceImpl";
        try {
            // A lookup that throws is only logged; rds stays null, and the check below answers
            // with the generic failure message.
            rds = report_data_service_factory.getReportDataService(bean_name);
        } catch (Exception e) {
            log.error("get bean by name:" + bean_name + " error:" + e.getLocalizedMessage(), e);
        }
        if (rds == null) {
            log.error("not find bean:" + bean_name);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("获取数据失败");
            return response;
        }
        try {
            // The full request data, including user_id and team_id, is passed to the report bean.
            JSONObject result_data = rds.getData(data);//返回JSON
            response.setStatus(Status.SUCCESS).setCode("0").setMsg("success").setData(result_data);
        } catch (CommonException e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg(e.getMessage());
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("获取数据失败");
        }
        return response;
    }
}
