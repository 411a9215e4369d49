/*
 * Checks a trend request for user_id, team_id and date_type, then looks up the report bean whose
 * name is built from the date type and returns that bean's data in a DataResponse. Each failure
 * becomes a FAILED response with code -1 instead of an exception: bad input, a bean that cannot be
 * found, or an error while the data is built. A CommonException passes its message to the caller,
 * while any other error gets a generic message and is only logged.
 */
package kr.soltadex.report.service.impl.bankroll;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.report.service.define.ReportDataService;
import kr.soltadex.report.service.define.bankroll.BankrollPerformanceTrendService;
import kr.soltadex.report.service.impl.common.ReportDataServiceFactory;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 金流业绩趋势，按时间类型分发到 bankrollPerformanceTrend + date_type + ServiceImpl
 */
@Service
public class BankrollPerformanceTrendServiceImpl implements BankrollPerformanceTrendService {

    private static final Logger log = LogManager.getLogger(BankrollPerformanceTrendServiceImpl.class);

    @Autowired
    ReportDataServiceFactory report_data_service_factory;

    @Override
    public DataResponse getData(DataRequest request) {
        DataResponse response = new DataResponse();
        JSONObject data = request.getData();
        // Stops on null or empty data before any field is read, so the getString calls below never
        // run on null.
        if (data == null || data.isEmpty()) {
            log.error("param mast not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
            return response;
        }
        /*参数说明：
        1.user_id
        2.team_id
        3.date_type,时间类型（NearTwoMonth：近2月，NearSixMonth：近6月，NearTwoYear：近两年）
        */
        String user_id = data.getString("user_id");
        // user_id is only checked for presence here; the whole data object, user_id included, is
        // passed on to the report bean.
        if (StringUtils.isNull(user_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
            return response;
        }
        String team_id = data.getString("team_id");
        if (StringUtils.isNull(team_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要查询的团队");
            return response;
        }
        String date_type = data.getString("date_type");
        if (StringUtils.isNull(date_type)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择时间类型");
            return response;
        }
        // Only the three known types pass, compared without regard to case; any other value is
        // rejected before a bean name is formed from it.
        if (!"NearTwoMonth".equalsIgnoreCase(date_type) && !"NearSixMonth".equalsIgnoreCase(date_type)
            && !"NearTwoYear".equalsIgnoreCase(date_type)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("时间类型只能是：近2月，近6月，近两年中的一种");
            return response;
        }
        ReportDataService rds = null;
        // For example, date_type NearSixMonth gives
        // bankrollPerformanceTrendNearSixMonthServiceImpl, the name that NearSixMonthServiceImpl
        // registers through @Service.
        String bean_name = "bankrollPerformanceTrend" + date_type + "ServiceImpl";
        try {
            // A failed lookup is only logged; rds stays null, and the check below turns that into
            // a failure response.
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
            // The report receives the full request data, not only the three fields checked above.
            JSONObject result_data = rds.getData(data);
            response.setStatus(Status.SUCCESS).setCode("0").setMsg("success").setData(result_data);
        } catch (CommonException e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
            // The exception's message becomes msg, but its own code is replaced by -1.
            response.setStatus(Status.FAILED).setCode("-1").setMsg(e.getMessage());
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
            // Any other failure gets a generic message; its details go only to the log.
            response.setStatus(Status.FAILED).setCode("-1").setMsg("获取数据失败");
        }
        return response;
    }
}
