/*
 * Builds settlement rows for the child teams whose from_team_id is a given team, from records in
 * the def_team_member_commission collection, and can total those rows. Both query methods run a
 * MongoDB aggregation that keeps team-type records with status "3" and groups them by team_id.
 * Each grouped row is then enriched with the team's leader and name from the team service, its
 * amounts are rounded, and derived fields are added. The merge operator adds one row's amount
 * fields into another. getTeamChildSettlementDataWithSummary folds merge over its own rows to
 * build a summary, and summary folds it over a given array while collapsing rows that share a team
 * id.
 */
package kr.soltadex.report.service.impl.settlement;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BinaryOperator;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * A singleton Spring component whose only mutable shared member is the public merge operator,
 * which changes its first argument, so callers must pass it an object they own.
 */
@Component
public class TeamChildSettlement {
    private static final Logger log = LogManager.getLogger(TeamChildSettlement.class);
    @Autowired
    MongoTemplate mongo_template;

    @Autowired
    TeamAgent team_agent;

    /**
     * Returns one row per child team. The match keeps records with from_team_id equal to team_id,
     * type "team" and status "3", optionally limited by order_datetime. If the aggregation throws,
     * the error is logged and an empty array is returned. If the team lookup throws, the whole
     * call aborts with CommonException. A team the lookup cannot find only loses its own row.
     */
    public JSONArray getTeamChildSettlementData(String team_id, String begin_date_str, String end_date_str) {
        JSONArray settlement_ja = new JSONArray();
        BasicDBObject match_query = new BasicDBObject("from_team_id", team_id);
        match_query.put("type", "team");
        match_query.put("status", "3");

        // 时间
        BasicDBObject order_datetime_query = new BasicDBObject();
        // The bounds compare as strings, so their format must sort the same way as the stored
        // order_datetime values.
        if (StringUtils.isNotNull(begin_date_str))
            order_datetime_query.put("$gte", begin_date_str);
        if (StringUtils.isNotNull(end_date_str))
            order_datetime_query.put("$lte", end_date_str);
        // The order_datetime condition is attached only when at least one bound was given, so with
        // both dates null no time limit applies.
        if (!order_datetime_query.isEmpty()) {
            match_query.put("order_datetime", order_datetime_query);
        }

        BasicDBObject group_object = new BasicDBObject();
        // Grouping on $team_id gives one result per child team, and the key comes back under _id.
        group_object.put("_id", "$team_id");
        group_object.put("commission_amount", new BasicDBObject("$sum", "$amount"));
        group_object.put("income_amount", new BasicDBObject("$sum", "$income_amount"));
        group_object.put("standard_amount", new BasicDBObject("$sum", "$standard_amount"));
        group_object.put("sales_amount", new BasicDBObject("$sum", "$sales_amount"));
        // $ifNull counts a missing or null adjust_amount as 0 in the team's sum.
        group_object.put("adjust_amount", new BasicDBObject("$sum", new BasicDBObject("$ifNull", new Object[] {"$adjust_amount", 0})));

        BasicDBObject sort_object = new BasicDBObject("sales_amount", -1);

        List aggregate_list = new ArrayList();
        aggregate_list.add(new BasicDBObject("$match", match_query));
        // The pipeline has only $match and $group, so the rows keep whatever order the aggregation
        // returns.
        aggregate_list.add(new BasicDBObject("$group", group_object));
        AggregationOutput ao = null;
        try {
            ao = mongo_template.getCollection("def_team_member_commission").aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
        }
        // ao is null both when the aggregation threw and when it returned nothing.
        if (ao == null) {
            log.error("not data");
            return settlement_ja;
        }

        String temp_team_id = null;
        double commission_amount = 0.0;
        double adjust_amount = 0.0;
        JSONObject temp_settlement_jo = null;
        JSONObject temp_team_info = null;
        JSONObject temp_team_param = new JSONObject();
        for (DBObject object : ao.results()) {
            try {
                // Serialising the group document's map and parsing it back gives an editable
                // fastjson object that holds the summed fields.
                temp_settlement_jo = JSONObject.parseObject(JSON.toJSONString(object.toMap()));
            } catch (Exception e) {
                log.error("map to jsonobject error:" + e.getLocalizedMessage(), e);
                continue;
            }
            if (temp_settlement_jo == null || temp_settlement_jo.isEmpty()) {
                log.error("map to jsonobject result data is null");
                continue;
            }
            // 需要团队的leader，所以需要跟REST交互查询到团队信息
            temp_team_id = StringUtils.valueOf(object.get("_id"));
            // One parameter object is reused across iterations, and only its team_id is
            // overwritten each time.
            temp_team_param.put("team_id", temp_team_id);
            try {
                temp_team_info = team_agent.getData(temp_team_param, "/team/queryTeamByIdWithNothing");
            } catch (Exception e) {
                log.error("get team error:" + e.getLocalizedMessage(), e);
                throw new CommonException("团队信息有误");
            }
            // The team service's reply carries the team itself under "message". An empty reply, or
            // one with no message, leads to the skip below.
            if (temp_team_info != null && !temp_team_info.isEmpty()) {
                temp_team_info = temp_team_info.getJSONObject("message");
            }
            if (temp_team_info == null || temp_team_info.isEmpty()) {
                log.error("not find team form rest:" + temp_team_param);
                continue;
            }

            // The group key _id is swapped for an explicit team_id, with the leader and team name
            // read from the team record.
            temp_settlement_jo.remove("_id");
            temp_settlement_jo.put("leader", temp_team_info.getString("leader"));
            temp_settlement_jo.put("team_id", temp_team_id);
            temp_settlement_jo.put("team_name", temp_team_info.getString("name"));
            commission_amount = NumberUtil.round(temp_settlement_jo.getDoubleValue("commission_amount"));
            temp_settlement_jo.put("commission_amount", commission_amount);
            adjust_amount = NumberUtil.round(temp_settlement_jo.getDoubleValue("adjust_amount"));
            temp_settlement_jo.put("adjust_amount", adjust_amount);
            temp_settlement_jo.put("income_amount", NumberUtil.round(temp_settlement_jo.getDoubleValue("income_amount")));
            temp_settlement_jo.put("standard_amount", NumberUtil.round(temp_settlement_jo.getDoubleValue("standard_amount")));
            temp_settlement_jo.put("sales_amount", NumberUtil.round(temp_settlement_jo.getDoubleValue("sales_amount")));

            // recive_amount is the rounded commission plus adjustment; for example, a commission
            // of 120 with an adjustment of -20 gives 100.
            temp_settlement_jo.put("recive_amount", NumberUtil.round(commission_amount + adjust_amount));
            // These two pay fields are not computed here and always hold the literal "-".
            temp_settlement_jo.put("pay_team_child_amount", "-");
            temp_settlement_jo.put("real_pay_team_child_amount", "-");
            settlement_ja.add(temp_settlement_jo);
        }
        return settlement_ja;
    }

    /**
     * 查询区间结算合计数据
     */
    public JSONObject getTeamChildSettlementDataWithSummary(String team_id, String begin_date_str, String end_date_str) {
        // Returns an object with "list", holding one row per child team in descending
        // income_amount order, and "summary_info", holding the merged totals. summary_info is null
        // when no row survives.
        JSONObject report_data = new JSONObject();
        JSONArray settlement_ja = new JSONArray();
        BasicDBObject match_query = new BasicDBObject("from_team_id", team_id);
        match_query.put("type", "team");
        match_query.put("status", "3");

        // 时间
        BasicDBObject order_datetime_query = new BasicDBObject();
        // Unlike getTeamChildSettlementData, both bounds are always added to the match, with no
        // null check.
        order_datetime_query.put("$gte", begin_date_str);
        order_datetime_query.put("$lte", end_date_str);
        match_query.put("order_datetime", order_datetime_query);

        BasicDBObject group_object = new BasicDBObject();
        group_object.put("_id", "$team_id");
        // payment_amount sums the same $amount field that getTeamChildSettlementData reports as
        // commission_amount.
        group_object.put("payment_amount", new BasicDBObject("$sum", "$amount"));
        group_object.put("standard_amount", new BasicDBObject("$sum", "$standard_amount"));
        group_object.put("sales_amount", new BasicDBObject("$sum", "$sales_amount"));
        group_object.put("adjust_amount", new BasicDBObject("$sum", new BasicDBObject("$ifNull", new Object[] {"$adjust_amount", 0})));
        // recive_amount sums parent_amount and real_recive_amount sums parent_recive_amount. A
        // missing value counts as 0.
        group_object.put("recive_amount", new BasicDBObject("$sum", new BasicDBObject("$ifNull", new Object[] {"$parent_amount", 0})));
        group_object.put("real_recive_amount", new BasicDBObject("$sum", new BasicDBObject("$ifNull", new Object[] {"$parent_recive_amount", 0})));

        // This $in asks whether team_member_commission_id, with null or missing mapped to "", is
        // one of null or "". In other words, it tests whether the record has no commission id.
        BasicDBList amount_list = new BasicDBList();
        amount_list.add(new BasicDBObject("$ifNull", new Object[] {"$team_member_commission_id", ""}));
        amount_list.add(new Object[] {null, ""});
        BasicDBObject amount_object = new BasicDBObject("$in", amount_list);
        // For a record that has a commission id, the received value is parent_recive_amount when
        // is_recive_parent_amount is "Y", and parent_amount otherwise.
        BasicDBObject recive_amount_db = new BasicDBObject("$cond", new Object[] {
                new BasicDBObject("$eq", new Object[] {"$is_recive_parent_amount", "Y"}),
                new BasicDBObject("$ifNull", new Object[] {"$parent_recive_amount", 0}),
                new BasicDBObject("$ifNull", new Object[] {"$parent_amount", 0})});
        // Per record, income is the received value minus (amount + adjust_amount). For a record
        // with no commission id, sales_amount is used as the received value. Example: no id, sales
        // 1000, amount 200, adjust 10 gives 790. With an id, flag "Y", parent_recive_amount 500,
        // amount 200, adjust 0 gives 300.
        group_object.put("income_amount",
                new BasicDBObject("$sum",
                        new BasicDBObject("$subtract",
                                new Object[] {new BasicDBObject("$cond",
                                        new Object[] {amount_object,new BasicDBObject("$ifNull", new Object[] {"$sales_amount", 0}), recive_amount_db}),
                                        new BasicDBObject("$add", new Object[] {"$amount", new BasicDBObject("$ifNull", new Object[] {"$adjust_amount", 0})})})));

        BasicDBObject sort_object = new BasicDBObject("income_amount", -1);

        List aggregate_list = new ArrayList();
        aggregate_list.add(new BasicDBObject("$match", match_query));
        aggregate_list.add(new BasicDBObject("$group", group_object));
        // Sorting on the summed income_amount sets the order of the list and of the merges into
        // the summary.
        aggregate_list.add(new BasicDBObject("$sort", sort_object));
        AggregationOutput ao = null;
        try {
            ao = mongo_template.getCollection("def_team_member_commission").aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
        }
        // On failure the caller still gets both keys: summary_info set to null and an empty list.
        if (ao == null) {
            log.error("not data");
            report_data.put("summary_info", null);
            report_data.put("list", settlement_ja);
            return report_data;
        }

        String temp_team_id = null;
        double payment_amount = 0.0;
        double adjust_amount = 0.0;
        JSONObject temp_settlement_jo = null;
        JSONObject summary_settlement_jo = null;
        JSONObject temp_team_info = null;
        JSONObject temp_team_param = new JSONObject();
        for (DBObject object : ao.results()) {
            try {
                temp_settlement_jo = JSONObject.parseObject(JSON.toJSONString(object.toMap()));
            } catch (Exception e) {
                log.error("map to jsonobject error:" + e.getLocalizedMessage(), e);
                continue;
            }
            if (temp_settlement_jo == null || temp_settlement_jo.isEmpty()) {
                log.error("map to jsonobject result data is null");
                continue;
            }
            // 需要团队的leader，所以需要跟REST交互查询到团队信息
            temp_team_id = StringUtils.valueOf(object.get("_id"));
            temp_team_param.put("team_id", temp_team_id);
            try {
                temp_team_info = team_agent.getData(temp_team_param, "/team/queryTeamByIdWithNothing");
            } catch (Exception e) {
                log.error("get team error:" + e.getLocalizedMessage(), e);
                throw new CommonException("团队信息有误");
            }
            if (temp_team_info != null && !temp_team_info.isEmpty()) {
                temp_team_info = temp_team_info.getJSONObject("message");
            }
            if (temp_team_info == null || temp_team_info.isEmpty()) {
                log.error("not find team form rest:" + temp_team_param);
                continue;
            }

            temp_settlement_jo.remove("_id");
            temp_settlement_jo.put("leader", temp_team_info.getString("leader"));
            temp_settlement_jo.put("team_id", temp_team_id);
            temp_settlement_jo.put("team_name", temp_team_info.getString("name"));
            // 计算
            adjust_amount = NumberUtil.round(temp_settlement_jo.getDoubleValue("adjust_amount"));
            temp_settlement_jo.put("adjust_amount", adjust_amount);
            payment_amount = NumberUtil.round(temp_settlement_jo.getDoubleValue("payment_amount"));
            temp_settlement_jo.put("payment_amount", payment_amount);
            // real_payment_amount is payment plus adjustment; for example, 300 and -50 give 250.
            temp_settlement_jo.put("real_payment_amount", NumberUtil.round(payment_amount + adjust_amount));

            temp_settlement_jo.put("recive_amount", NumberUtil.round(temp_settlement_jo.getDoubleValue("recive_amount")));
            temp_settlement_jo.put("real_recive_amount", NumberUtil.round(temp_settlement_jo.getDoubleValue("real_recive_amount")));
            temp_settlement_jo.put("income_amount", NumberUtil.round(temp_settlement_jo.getDoubleValue("income_amount")));
            temp_settlement_jo.put("standard_amount", NumberUtil.round(temp_settlement_jo.getDoubleValue("standard_amount")));
            temp_settlement_jo.put("sales_amount", NumberUtil.round(temp_settlement_jo.getDoubleValue("sales_amount")));
            settlement_ja.add(temp_settlement_jo);
            // The first row is deep-copied through a JSON string, so the merges that follow change
            // only the summary and not that row in the list.
            if (summary_settlement_jo == null) {
                summary_settlement_jo = JSONObject.parseObject(temp_settlement_jo.toJSONString());
            } else {
                summary_settlement_jo = merge.apply(summary_settlement_jo, temp_settlement_jo);
            }
        }
        // The identity fields copied from the first row are removed so that the summary holds only
        // totals.
        if (summary_settlement_jo != null) {
            summary_settlement_jo.remove("leader");
            summary_settlement_jo.remove("team_id");
            summary_settlement_jo.remove("team_name");
        }
        report_data.put("summary_info", summary_settlement_jo);
        report_data.put("list", settlement_ja);
        return report_data;
    }

    /**
     * Adds eight amount fields of two into one, rounding each input and each sum. Keys it does not
     * read, such as commission_amount or team_id, keep the values one already had. A missing field
     * reads as 0.
     */
    public BinaryOperator<JSONObject> merge = (one, two) -> {
        double one_payment_amount = NumberUtil.round(one.getDoubleValue("payment_amount"));//付款
        double one_real_payment_amount = NumberUtil.round(one.getDoubleValue("real_payment_amount"));
        double one_real_recive_amount = NumberUtil.round(one.getDoubleValue("real_recive_amount"));
        double one_adjust_amount = NumberUtil.round(one.getDoubleValue("adjust_amount"));
        double one_recive_amount = NumberUtil.round(one.getDoubleValue("recive_amount"));//回款
        double one_income_amount = NumberUtil.round(one.getDoubleValue("income_amount"));
        double one_standard_amount = NumberUtil.round(one.getDoubleValue("standard_amount"));//标佣部分
        double one_sales_amount = NumberUtil.round(one.getDoubleValue("sales_amount"));//额外销售额部分
        double two_payment_amount = NumberUtil.round(two.getDoubleValue("payment_amount"));
        double two_real_payment_amount = NumberUtil.round(two.getDoubleValue("real_payment_amount"));
        double two_real_recive_amount = NumberUtil.round(two.getDoubleValue("real_recive_amount"));
        double two_adjust_amount = NumberUtil.round(two.getDoubleValue("adjust_amount"));
        double two_recive_amount = NumberUtil.round(two.getDoubleValue("recive_amount"));
        double two_income_amount = NumberUtil.round(two.getDoubleValue("income_amount"));
        double two_standard_amount = NumberUtil.round(two.getDoubleValue("standard_amount"));//标佣部分
        double two_sales_amount = NumberUtil.round(two.getDoubleValue("sales_amount"));//额外销售额部分
        // one is changed in place and also returned, so the result is the same object as the first
        // argument.
        one.put("payment_amount", NumberUtil.round(one_payment_amount + two_payment_amount));
        one.put("real_payment_amount", NumberUtil.round(one_real_payment_amount + two_real_payment_amount));
        one.put("recive_amount", NumberUtil.round(one_recive_amount + two_recive_amount));
        one.put("real_recive_amount", NumberUtil.round(one_real_recive_amount + two_real_recive_amount));
        one.put("adjust_amount", NumberUtil.round(one_adjust_amount + two_adjust_amount));
        one.put("income_amount", NumberUtil.round(one_income_amount + two_income_amount));
        one.put("standard_amount", NumberUtil.round(one_standard_amount + two_standard_amount));
        one.put("sales_amount", NumberUtil.round(one_sales_amount + two_sales_amount));
        return one;
    };

    /**
     * Merges an array of rows into overall totals plus one row per team_id, ignoring null or empty
     * rows and rows without a team id. Returns null when no row qualifies.
     */
    public JSONObject summary(JSONArray data) {
        JSONObject summary_data = new JSONObject();
        JSONObject summary_info = null;
        String temp_team_id = null;
        JSONObject temp_settlement_info = null;
        JSONObject temp_map_info = null;
        JSONObject temp_settlement_map = new JSONObject();
        List<JSONObject> temp_list = new ArrayList<JSONObject>();
        int settlement_count = data.size();
        for (int i = 0; i < settlement_count; i++) {
            temp_settlement_info = data.getJSONObject(i);
            if (temp_settlement_info == null || temp_settlement_info.isEmpty()) {
                log.error(data.toJSONString() + " index:" + i +  " data is null" );
                continue;
            }
            temp_team_id = temp_settlement_info.getString("team_id");
            if (StringUtils.isNull(temp_team_id)) {
                log.error(temp_settlement_info + " team id is null" );
                continue;
            }
            if (summary_info == null) {
                // The first valid row is copied so that the later merges into summary_info leave
                // that row itself unchanged.
                summary_info = JSONObject.parseObject(temp_settlement_info.toJSONString());
            }
            else {
                summary_info = merge.apply(summary_info, temp_settlement_info);
            }
            // A repeated team_id is merged into the first row stored for that id. That stored
            // object is the caller's own element of data, so the element changes in place, and the
            // change also shows in temp_list.
            if (temp_settlement_map.containsKey(temp_team_id)) {
                temp_map_info = temp_settlement_map.getJSONObject(temp_team_id);
                merge.apply(temp_map_info, temp_settlement_info);
            }
            else {
                temp_settlement_map.put(temp_team_id, temp_settlement_info);
                temp_list.add(temp_settlement_info);
            }
        }
        // The list is sorted by commission_amount, highest first. The comparator scales by 100 and
        // truncates the difference to an int, so two values whose scaled difference is below 1
        // (for example 10.004 and 10.000) compare as equal.
        Collections.sort(temp_list, (x, y) -> (int) (y.getDoubleValue("commission_amount") * 100 - x.getDoubleValue("commission_amount") * 100));
        // summary_info is null only when every row was skipped, so nothing is returned in that
        // case.
        if (summary_info == null) {
            return null;
        }
        // leader and team_name are removed from the totals, but team_id is kept with the first
        // merged row's value.
        summary_info.remove("leader");
        summary_info.remove("team_name");
        summary_data.put("summary_info", summary_info);
        // Converting through a JSON string gives a fresh JSONArray detached from the row objects.
        summary_data.put("list", JSONArray.parse(JSON.toJSONString(temp_list)));
        return summary_data;
    }
}
