/*
 * Builds the team summary for today only. The begin date is today's date in the JVM default time
 * zone, formatted yyyy-MM-dd. It is passed with a null end date to both the team sales lookup and
 * the member summary. The team's rounded sales_amount is added to the member object as
 * team_sales_amount, and that object is wrapped under "data". If either lookup fails, the error is
 * logged and the code falls back to 0.0 or an empty object.
 */
package kr.soltadex.report.service.impl.teamsummary;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.report.service.define.ReportDataService;
import kr.soltadex.report.service.impl.common.GetNearReportData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("teamSummaryCurrentDayServiceImpl")
public class CurrentDayServiceImpl implements ReportDataService {
    private static final Logger log = LogManager.getLogger(CurrentDayServiceImpl.class);

    @Autowired
    GetNearReportData get_near_report_data;
    @Autowired
    TeamMemberSummary team_member_summary;

    @Override
    public JSONObject getData(JSONObject param) {
        JSONObject report_data = new JSONObject();

        String user_id = param.getString("user_id");
        String team_id = param.getString("team_id");

        double sales_amount = 0.00d;
        JSONObject commission_info = null;
        /** get commission report data */
        LocalDate ld_now = LocalDate.now();
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // The same string goes to both lookups, so the team figure and the member figures cover
        // one range. TeamMemberSummary compares it as a string against order_datetime with $gte.
        String begin_date_str = dtf.format(ld_now);
        try {
            commission_info = get_near_report_data.getTeamReportData(team_id,begin_date_str,null);
        } catch (Exception e) {
            log.error("get current week report data error:"+e.getLocalizedMessage(),e);
        }
        if (commission_info != null) {
            // getDoubleValue yields 0 when sales_amount is absent, so a report without that key
            // also gives 0 before rounding.
            sales_amount = NumberUtil.round(commission_info.getDoubleValue("sales_amount"));
        }
        /** get user info*/
        JSONObject team_member_summary_info = null;
        try {
            team_member_summary_info = team_member_summary.getTeamMemberSummary(
                    team_id,user_id,begin_date_str,null);
        } catch (Exception e) {
            log.error("get team member error:"+e.getLocalizedMessage(),e);
        }
        if (team_member_summary_info == null) {
            team_member_summary_info = new JSONObject();
        }
        team_member_summary_info.put("team_sales_amount",sales_amount);

        report_data.put("data",team_member_summary_info);
        return report_data;
    }
}
