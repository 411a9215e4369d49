/*
 * Builds the all-time team summary. It reads the team's total sales through GetNearReportData and
 * fetches the caller's personal totals and rank from TeamMemberSummary. It then merges the rounded
 * team total into that member object as team_sales_amount and returns it under "data". Both
 * lookups pass null for the begin and end dates, and a failure in either is logged and replaced
 * with a fallback value.
 */
package kr.soltadex.report.service.impl.teamsummary;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.report.service.define.ReportDataService;
import kr.soltadex.report.service.impl.common.GetNearReportData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("teamSummaryAllServiceImpl")
public class AllServiceImpl implements ReportDataService {
    private static final Logger log = LogManager.getLogger(AllServiceImpl.class);


    @Autowired
    GetNearReportData get_near_report_data;
    @Autowired
    TeamMemberSummary team_member_summary;
    @Autowired
    TeamAgent team_agent;
    @Override
    public JSONObject getData(JSONObject param) {
        JSONObject report_data = new JSONObject();


        String user_id = param.getString("user_id");
        String team_id = param.getString("team_id");
        /** get commission report data */
        double sales_amount = 0.00d;
        JSONObject commission_info = null;
        try {
            // Passing null for both dates gives the team lookup no range. Any exception leaves
            // commission_info null, so the team sales stay at 0.0.
            commission_info = get_near_report_data.getTeamReportData(team_id,null,null);
        } catch (Exception e) {
            log.error("get current week report data error:"+e.getLocalizedMessage(),e);
        }
        if (commission_info != null) {
            sales_amount = NumberUtil.round(commission_info.getDoubleValue("sales_amount"));
        }
        /** get user info*/
        JSONObject team_member_summary_info = null;
        try {
            team_member_summary_info = team_member_summary.getTeamMemberSummary(
                    team_id,user_id,null,null);
        } catch (Exception e) {
            log.error("get team member error:"+e.getLocalizedMessage(),e);
        }
        // Any exception inside getTeamMemberSummary ends up here as an empty object, including its
        // error for a missing user_id. The returned data then carries only team_sales_amount.
        if (team_member_summary_info == null) {
            team_member_summary_info = new JSONObject();
        }
        team_member_summary_info.put("team_sales_amount",sales_amount);

        report_data.put("data",team_member_summary_info);

        return report_data;
    }
}
