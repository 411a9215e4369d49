/*
 * Builds the unsettled amount ranking of one team per child team. After TeamAgent confirms the
 * team exists, MongoDB commission records that child teams passed up to this team are aggregated.
 * This gives one row per child team with payment, standard, sales, income, adjust and received
 * totals, sorted by income from highest to lowest. A second TeamAgent lookup labels each row with
 * the child team's name and leader. Its amounts are rounded, and the row is folded into a summary
 * with NotSettlementRankServiceImpl.merge. The result holds summary_info, which is null when
 * nothing matched, and list.
 */
package kr.soltadex.report.service.impl.notsettlement;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.report.service.define.ReportDataService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service("noSettlementTeamChildServiceImpl")
public class TeamChildServiceImpl implements ReportDataService {

    private static final Logger log = LogManager.getLogger(TeamChildServiceImpl.class);

    @Autowired
    MongoTemplate mongo_template;

    @Autowired
    TeamAgent team_agent;

    @Override
    public JSONObject getData(JSONObject param) {

        JSONObject report_data = new JSONObject();

        String user_id;
        String team_id;
        JSONObject team_info = null;
        JSONObject team_param;

        user_id = param.getString("user_id");
        team_id = param.getString("team_id");

        team_info = null;
        team_param = new JSONObject();
        team_param.put("team_id", team_id);
        try{
            // The reply wraps the team under message. A thrown error and an empty team both raise
            // the same CommonException, which aborts the report.
            team_info = team_agent.getData(team_param, "/team/queryTeamByIdWithNothing");
        }catch (Exception e){
            log.error("get team error:" + e.getLocalizedMessage(), e);
            throw new CommonException("团队信息有误");
        }
        if(team_info != null && !team_info.isEmpty()){
            team_info = team_info.getJSONObject("message");
        }

        if(team_info == null || team_info.isEmpty()){
            log.error("not find team form rest:" + team_param);
            throw new CommonException("团队信息有误");
        }

        JSONArray settlement_ja = new JSONArray();

        // Only team records whose from_team_id is this team are counted. Unlike the product
        // report, the team's own personal records are left out. Status "3" is excluded.
        BasicDBObject match_query = new BasicDBObject("from_team_id", team_id);
        match_query.put("type", "team");
        match_query.put("status", new BasicDBObject("$ne", "3"));

        BasicDBObject group_object = new BasicDBObject();
        // Grouping by team_id makes each row's _id the child team's id.
        group_object.put("_id", "$team_id");
        // payment_amount is the plain sum of each record's amount.
        group_object.put("payment_amount", new BasicDBObject("$sum", "$amount"));
        group_object.put("standard_amount", new BasicDBObject("$sum", "$standard_amount"));
        group_object.put("sales_amount", new BasicDBObject("$sum", "$sales_amount"));
        group_object.put("income_amount", new BasicDBObject("$sum", new BasicDBObject("$cond", "")));

        BasicDBList amount_list;
        BasicDBObject amount_object;

        // income: sales amount when there is no team member commission id, otherwise the parent (received) amount; minus amount
        amount_list = new BasicDBList();
        amount_list.add(new BasicDBObject("$ifNull", new Object[]{"$team_member_commission_id", ""}));
        amount_list.add(new Object[]{null, ""});
        amount_object = new BasicDBObject("$in", amount_list);
        // For example, a record with sales 100, amount 30 and no commission id contributes 70. A
        // record with an id, is_recive_parent_amount "N", parent_amount 40 and amount 10
        // contributes 30.
        group_object.put("income_amount", new BasicDBObject("$sum", new BasicDBObject("$subtract", new Object[]{new BasicDBObject("$cond", new Object[]{amount_object, "$sales_amount", new BasicDBObject("$cond", new Object[]{new BasicDBObject("$eq", new Object[]{"$is_recive_parent_amount", "Y"}), new BasicDBObject("$ifNull", new Object[]{"$parent_recive_amount", 0}), new BasicDBObject("$ifNull", new Object[]{"$parent_amount", 0})})}), "$amount"})));

        // Missing values count as 0. recive_amount sums parent_amount and real_recive_amount sums
        // parent_recive_amount whatever is_recive_parent_amount says, while income picks only one
        // of them per record.
        group_object.put("adjust_amount", new BasicDBObject("$sum", new BasicDBObject("$ifNull", new Object[]{"$adjust_amount", 0})));
        group_object.put("recive_amount", new BasicDBObject("$sum", new BasicDBObject("$ifNull", new Object[]{"$parent_amount", 0})));
        group_object.put("real_recive_amount", new BasicDBObject("$sum", new BasicDBObject("$ifNull", new Object[]{"$parent_recive_amount", 0})));

        // The database sorts the rows, and the loop keeps that order in list.
        BasicDBObject sort_object = new BasicDBObject("income_amount", -1);

        List<DBObject> aggregate_list = new ArrayList<>();
        aggregate_list.add(new BasicDBObject("$match", match_query));
        aggregate_list.add(new BasicDBObject("$group", group_object));
        aggregate_list.add(new BasicDBObject("$sort", sort_object));

        AggregationOutput ao = null;

        try{
            ao = mongo_template.getCollection("def_team_member_commission").aggregate(aggregate_list);
        }catch (Exception e){
            log.error("get data error:" + e.getLocalizedMessage(), e);
            throw new CommonException("获取数据失败");
        }

        String temp_team_id = null;
        double payment_amount = 0.00D;
        double adjust_amount = 0.00D;

        JSONObject temp_settlement_jo = null;
        JSONObject summary_settlement_jo = null;

        JSONObject temp_team_info = null;
        JSONObject temp_team_param = new JSONObject();

        for (DBObject object : ao.results()) {

            try{
                temp_settlement_jo = JSONObject.parseObject(JSON.toJSONString(object.toMap()));
            }catch (Exception e){
                log.error("map to jsonobject error:" + e.getLocalizedMessage(), e);
                continue;
            }

            if(temp_settlement_jo ==null || temp_settlement_jo.isEmpty()) {
                log.error("map to jsonobject result data is null");
                continue;
            }

            // _id holds the child team id from the group stage.
            temp_team_id = StringUtils.valueOf(object.get("_id"));

            temp_team_param.put("team_id", temp_team_id);
            try{
                // A thrown lookup error aborts the whole report with CommonException, whereas an
                // empty answer below only skips this child team.
                temp_team_info = team_agent.getData(temp_team_param, "/team/queryTeamByIdWithNothing");
            }catch (Exception e){
                log.error("get team error:" + e.getLocalizedMessage(), e);
                throw new CommonException("团队信息有误");
            }
            if(temp_team_info != null && !temp_team_info.isEmpty()){
                temp_team_info = temp_team_info.getJSONObject("message");
            }

            if(temp_team_info == null || temp_team_info.isEmpty()){
                log.error("not find team form rest:" + temp_team_param);
                continue;
            }

            // The grouping key is replaced by the child team's id, name and leader.
            temp_settlement_jo.remove("_id");
            temp_settlement_jo.put("leader", temp_team_info.getString("leader"));
            temp_settlement_jo.put("team_id", temp_team_id);
            temp_settlement_jo.put("team_name", temp_team_info.getString("name"));

            // Each aggregated amount is rounded before the row is listed and summed.
            adjust_amount = NumberUtil.round(temp_settlement_jo.getDoubleValue("adjust_amount"));
            temp_settlement_jo.put("adjust_amount", adjust_amount);

            payment_amount = NumberUtil.round(temp_settlement_jo.getDoubleValue("payment_amount"));
            temp_settlement_jo.put("payment_amount", payment_amount);

            // This pipeline does not aggregate real_payment_amount, so it is 0 in every row and
            // adds nothing to the summary.
            temp_settlement_jo.put("real_payment_amount", 0);

            temp_settlement_jo.put("recive_amount", NumberUtil.round(temp_settlement_jo.getDoubleValue("recive_amount")));

            temp_settlement_jo.put("real_recive_amount", NumberUtil.round(temp_settlement_jo.getDoubleValue("real_recive_amount")));

            temp_settlement_jo.put("income_amount", NumberUtil.round(temp_settlement_jo.getDoubleValue("income_amount")));

            temp_settlement_jo.put("standard_amount", NumberUtil.round(temp_settlement_jo.getDoubleValue("standard_amount")));

            temp_settlement_jo.put("sales_amount", NumberUtil.round(temp_settlement_jo.getDoubleValue("sales_amount")));

            settlement_ja.add(temp_settlement_jo);

            if(summary_settlement_jo == null){
                // The first row is deep-copied because merge changes its first argument, and list
                // entries must stay as they were written.
                summary_settlement_jo = JSONObject.parseObject(temp_settlement_jo.toJSONString());
            }else {
                summary_settlement_jo = NotSettlementRankServiceImpl.merge.apply(summary_settlement_jo, temp_settlement_jo);
            }
        }

        // If every row was skipped or nothing matched, summary_info stays null and list is an
        // empty array.
        report_data.put("summary_info", summary_settlement_jo);
        report_data.put("list", settlement_ja);

        return report_data;
    }
}
