/*
 * Fetches a team through the team service and checks team leadership from the result. isLeader
 * builds on getTeam: it asks without a user id and compares the team's leader field with the given
 * user.
 */
package kr.soltadex.order.service.common;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.exception.CommonException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class UserTeamAuthority {

    private static final Logger log = LogManager.getLogger(UserTeamAuthority.class);
    @Autowired
    TeamAgent teamAgent;

    /**
     * 获取团队信息
     *
     * @param team_id 团队主键
     * @param user_id 用户主键
     * @return
     */
    public JSONObject getTeam(String team_id, String user_id) {
        // If the service call throws, null is returned without raising an error. A reply that is
        // empty or has no message object throws CommonException instead. The result is the inner
        // message object.
        JSONObject team_info = null;
        JSONObject param = new JSONObject();
        param.put("team_id", team_id);
        param.put("user_id", user_id);
        try {
            team_info = teamAgent.getData(param, "/team/queryTeamByIdWithNothing");
        } catch (Exception e) {
            log.error("get team error:" + e.getLocalizedMessage(), e);
            return team_info;
        }
        if (team_info != null && !team_info.isEmpty()) {
            team_info = team_info.getJSONObject("message");
        }
        if (team_info == null || team_info.isEmpty()) {
            log.error("not find team form rest:" + param);
            throw new CommonException("团队信息有误");
        }
        return team_info;
    }

    /**
     * Whether the user is the leader of the team, the check the settlement jobs make before a team's
     * bills, items and commissions are shown or changed.
     */
    public boolean isLeader(String team_id, String user_id) {
        JSONObject team_jo = null;
        try {
            // Errors from getTeam, including its CommonException, are logged and treated as not
            // the leader, and a null user_id also gives false.
            team_jo = getTeam(team_id, null);
        } catch (Exception e) {
            log.error("get team error：" + e.getLocalizedMessage(), e);
        }
        return team_jo != null && user_id != null && user_id.equals(team_jo.getString("leader"));
    }
}
