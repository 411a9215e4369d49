/*
 * Serves the team-member settlement report for the six calendar months up to today. getData first
 * checks through the team service that the team exists, then asks TeamMemberSettlement for data
 * between the first day of the month five months back and the end of today. Finally it records the
 * covered date range in the result.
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

@Service("settlementTeamMemberNearSixMonthServiceImpl")
public class TeamMemberNearSixMonthServiceImpl implements ReportDataService {
    private static final Logger log = LogManager.getLogger(TeamMemberNearSixMonthServiceImpl.class);
    
    @Autowired
    TeamMemberSettlement team_member_settlement;
    
    @Autowired
    TeamAgent team_agent;

    @Override
    public JSONObject getData(JSONObject param) {
        JSONObject report_data = null;
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String user_id = param.getString("user_id");
        String team_id = param.getString("team_id");
        
        // 时间
        LocalDate ld_now = LocalDate.now();
        
        // 1.获取全局的起始时间与默认的结束时间
            // 1.1.默认的结束时间为当前时间
            String all_end_date_str = dtf.format(ld_now);
            // 1.2.默认的起始时间为当月开始时间-5个月
            String all_begin_date_str = null;
            // The query end adds " 23:59:59" so that string-compared datetimes later on the
            // current day still fall inside the range.
            String end_date_str = all_end_date_str + " 23:59:59";
            // 当月的第一天
            LocalDate ld_firstday_month = ld_now.with(TemporalAdjusters.firstDayOfMonth());
            // 倒退5个月
            ld_firstday_month = ld_firstday_month.minusMonths(5);
            // The first day of the current month moved back five months. For example, any day in
            // month 8 gives the first day of month 3, so six months are covered including the
            // current one.
            all_begin_date_str = dtf.format(ld_firstday_month);
        
        // 2.计算时间并作为参数查询结算数据
        
        // 2.0需要先检测团队的信息ID是否符合
        JSONObject temp_team_info = null;
        JSONObject temp_team_param = new JSONObject();
        temp_team_param.put("team_id", team_id);
        try {
            // Only a team that the team service returns lets the report go ahead. Unlike the
            // per-row lookups in TeamChildSettlement, a missing team here is an error.
            temp_team_info = team_agent.getData(temp_team_param, "/team/queryTeamByIdWithNothing");
        } catch (Exception e) {
            log.error("get team error:" + e.getLocalizedMessage(), e);
            throw new CommonException("团队信息有误");
        }
        if (temp_team_info != null && !temp_team_info.isEmpty())
            temp_team_info = temp_team_info.getJSONObject("message");
        if (temp_team_info == null || temp_team_info.isEmpty()) {
            log.error("not find team form rest:" + temp_team_param);
            throw new CommonException("团队信息有误");
        }
        
        String team_leader = temp_team_info.getString("leader");
        JSONArray admins_ja = temp_team_info.getJSONArray("admins");
        if (admins_ja == null)
            admins_ja = new JSONArray();
        
        report_data = team_member_settlement.getData(team_id, all_begin_date_str, end_date_str);
        if (report_data == null) {
            report_data = new JSONObject();
        }
        
        // 合计区间与区间
        report_data.put("begin_date", all_begin_date_str);
        // end_date is reported as the plain date, without the time suffix used in the query.
        report_data.put("end_date", all_end_date_str);
        
        return report_data;
    }

}
