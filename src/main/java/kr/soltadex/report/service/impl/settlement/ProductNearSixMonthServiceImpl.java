/*
 * Builds the team settlement report by product for the six calendar months up to and including
 * today. It first confirms through TeamAgent that the team exists, throwing CommonException with a
 * user-facing message if not. It then asks TeamProductSettlement for data in the date range and
 * adds the range to the result. The service is found by its bean name, which matches the pattern
 * SettlementAnalysisServiceImpl builds from the display and date types.
 */
package kr.soltadex.report.service.impl.settlement;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.report.service.define.ReportDataService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 团队结算报表，按商品显示，近六月报表
 */
@Service("settlementProductNearSixMonthServiceImpl")
public class ProductNearSixMonthServiceImpl implements ReportDataService {

    private static final Logger log = LogManager.getLogger(ProductNearSixMonthServiceImpl.class);

    @Autowired
    TeamProductSettlement team_product_settlement;

    @Autowired
    TeamAgent team_agent;

    /**
     * 获取数据
     */
    @Override
    public JSONObject getData(JSONObject param) {
        JSONObject report_data = null;
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String user_id = param.getString("user_id");
        String team_id = param.getString("team_id");


        LocalDate ld_now = LocalDate.now();
        String all_end_date_str = dtf.format(ld_now);//结束日期
        String all_begin_date_str = null;//起始日期
        // The upper bound passed to the query carries the day's last second so that today's
        // records are included, while the returned end_date stays a plain date.
        String end_date_str = all_end_date_str + " 23:59:59";

        LocalDate ld_firstday_month = ld_now.with(TemporalAdjusters.firstDayOfMonth());//这个月的第一天
        // Example: any day in May moves to the 1st of May, then back five months to the 1st of
        // December of the previous year, covering December through May.
        ld_firstday_month = ld_firstday_month.minusMonths(5L);//减5个月，得到包含当月在内的最近6个月
        all_begin_date_str = dtf.format(ld_firstday_month);//转换成字符串

        //获取团队信息，team_id：团队ID
        JSONObject temp_team_info = null;
        JSONObject temp_team_param = new JSONObject();
        temp_team_param.put("team_id", team_id);
        try {
            // A failure in the team service becomes a CommonException, whose message
            // SettlementAnalysisServiceImpl passes back to the caller.
            temp_team_info = team_agent.getData(temp_team_param, "/team/queryTeamByIdWithNothing");
        } catch (Exception e) {
            log.error("get team error:" + e.getLocalizedMessage(), e);
            throw new CommonException("团队信息有误");
        }
        // When the reply has no "message" object, getJSONObject yields null and the check below
        // throws.
        if (temp_team_info != null && !temp_team_info.isEmpty()) {
            temp_team_info = temp_team_info.getJSONObject("message");
        }
        if (temp_team_info == null || temp_team_info.isEmpty()) {
            log.error("not find team form rest:" + temp_team_param);
            throw new CommonException("团队信息有误");
        }
        JSONArray admins_ja = temp_team_info.getJSONArray("admins");//admins是此团队的管理员
        if (admins_ja == null) {
            admins_ja = new JSONArray();
        }

        // The begin bound is a date with no time part, while the end bound is today at 23:59:59.
        report_data = team_product_settlement.getData(team_id, user_id, all_begin_date_str, end_date_str);
        // An empty object is substituted so the date range is still returned when the settlement
        // lookup yields nothing.
        if (report_data == null) {
            report_data = new JSONObject();
        }
        report_data.put("begin_date", all_begin_date_str);
        report_data.put("end_date", all_end_date_str);
        return report_data;
    }
}
