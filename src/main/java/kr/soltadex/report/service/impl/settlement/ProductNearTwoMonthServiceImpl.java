/*
 * Builds the team settlement report by product for the eight weeks up to today, starting on a
 * Monday. The team is first confirmed through TeamAgent, and a failed or empty lookup throws
 * CommonException with a user-facing message. TeamProductSettlement then supplies the data for the
 * date range, and begin_date and end_date are added to the result. The bean name matches the
 * pattern SettlementAnalysisServiceImpl uses to pick this service.
 */
package kr.soltadex.report.service.impl.settlement;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.report.service.define.ReportDataService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 团队结算报表，按商品显示，近二月报表
 */
@Service("settlementProductNearTwoMonthServiceImpl")
public class ProductNearTwoMonthServiceImpl implements ReportDataService {

    private static final Logger log = LogManager.getLogger(ProductNearTwoMonthServiceImpl.class);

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
        String all_end_date_str = dtf.format(ld_now);
        String all_begin_date_str = null;
        // The query's upper bound includes the day's last second so today's records count; the
        // returned end_date stays date-only.
        String end_date_str = all_end_date_str + " 23:59:59";

        // with(DayOfWeek.MONDAY) stays within the ISO week, so a Sunday goes back six days and a
        // Monday stays put. After the seven-week step, the start is 49 days before today on a
        // Monday and 55 days before on a Sunday.
        LocalDate ld_monday = ld_now.with(DayOfWeek.MONDAY);//这周的周一
        ld_monday = ld_monday.minusWeeks(7L);//减7周，得到包含本周在内的最近8周
        all_begin_date_str = dtf.format(ld_monday);

        //获取团队信息，team_id：团队ID
        JSONObject temp_team_info = null;
        JSONObject temp_team_param = new JSONObject();
        temp_team_param.put("team_id", team_id);
        try {
            // A failure here becomes a CommonException, whose message the calling service passes
            // to the user.
            temp_team_info = team_agent.getData(temp_team_param, "/team/queryTeamByIdWithNothing");
        } catch (Exception e) {
            log.error("get team error:" + e.getLocalizedMessage(), e);
            throw new CommonException("团队信息有误");
        }
        // A reply without a "message" object leaves null here, which the next check turns into an
        // exception.
        if (temp_team_info != null && !temp_team_info.isEmpty()) {
            temp_team_info = temp_team_info.getJSONObject("message");
        }
        if (temp_team_info == null || temp_team_info.isEmpty()) {
            log.error("not find team form rest:" + temp_team_param);
            throw new CommonException("团队信息有误");
        }
        JSONArray admins_ja = temp_team_info.getJSONArray("admins");//admins，管理员
        if (admins_ja == null) {
            admins_ja = new JSONArray();
        }

        // The begin bound has no time part, while the end bound is today at 23:59:59.
        report_data = team_product_settlement.getData(team_id, user_id, all_begin_date_str, end_date_str);
        // An empty object is substituted so begin_date and end_date are always present in the
        // result.
        if (report_data == null) {
            report_data = new JSONObject();
        }
        report_data.put("begin_date", all_begin_date_str);
        report_data.put("end_date", all_end_date_str);
        return report_data;
    }
}
