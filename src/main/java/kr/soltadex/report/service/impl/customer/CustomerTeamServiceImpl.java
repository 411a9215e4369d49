/*
 * Builds team and member activity and penetration reports from paid orders stored in the def_order
 * MongoDB collection. Each report first resolves its subjects through TeamAgent: either the child
 * teams of the requested team, fetched with is_contains_self=Y and is_all_child=N, or the member
 * list of one team. It then runs aggregations that unwind productList, match pay_status "1" and
 * group into sets of distinct order_vip.vip_id values. Each subject gets its name from TeamAgent
 * or UserRedisUtils, counts that default to zero, and a place in a list sorted by
 * JSONArraySortUtil. The ranking and rate methods answer with code "0" and SUCCESS, or code "-1"
 * and FAILED carrying the exception message; no state is shared between calls beyond the three
 * injected helpers.
 */
package kr.soltadex.report.service.impl.customer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.text.NumberFormat;
import java.util.List;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.JSONArraySortUtil;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.order.service.common.UserRedisUtils;
import kr.soltadex.report.service.define.CustomerService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * 类描述：团队统计
 *
 */
@Component
public class CustomerTeamServiceImpl implements CustomerService {

    private static final Logger log = LogManager.getLogger(CustomerTeamServiceImpl.class);

    /**
     * Supplies the legacy DBCollection handles for def_order (orders) and def_team_member
     * (membership rows); every query here goes through that driver API rather than through
     * template methods.
     */
    @Autowired
    MongoTemplate mongoTemplate;

    /**
     * Remote team lookups by path: "/team/getChildTeams" answers with a "list" of team ids, and
     * "/team/queryTeamByIdWithNothing" wraps the team, with its name and members, under "message".
     */
    @Autowired
    TeamAgent teamAgent;

    /**
     * Resolves a member's user_name from a user id; a null or empty answer makes the member
     * methods log and skip that user.
     */
    @Autowired
    UserRedisUtils userRedisUtils;

    /**
     * description:活跃度分析
     * method_name:activeAnalysis
     * param: [dataRequest]
     */
    @Override
    public DataResponse activeAnalysis(DataRequest dataRequest) {
        // For each child team, counts paid order product lines in three windows (last 30 days,
        // last 90 days, all time) with one aggregation per window per team.
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        // The flags are written into the caller's own request data object, so they travel to
        // getChildTeams together with whatever the request already held.
        data.put("is_contains_self", "Y");
        data.put("is_all_child", "N");
        JSONObject teamInfo;
        try {
            teamInfo = teamAgent.getData(data, "/team/getChildTeams");
            // The "list" value is cast unchecked to List<String>; if it is missing, team_ids is
            // null and size() below throws into the outer catch.
            List<String> team_ids = (List) teamInfo.get("list");
            log.info("---jsonArray--" + team_ids);
            DBCollection dbCollection = mongoTemplate.getCollection("def_order");
            JSONArray jsonArray = new JSONArray();

            for (int i = 0; i < team_ids.size(); i++) {
                String team_id_item = team_ids.get(i);
                JSONObject jsonObject = new JSONObject();
                JSONObject team_param = new JSONObject();
                team_param.put("team_id", team_id_item);
                try {
                    // A failed per-team lookup is logged and only that team is skipped; teamInfo
                    // is reused, so it now holds the "message" object rather than the child-team
                    // answer.
                    teamInfo = teamAgent.getData(team_param, "/team/queryTeamByIdWithNothing");
                    teamInfo = teamInfo.getJSONObject("message");
                } catch (Exception e) {
                    log.error("get team error:" + e.getLocalizedMessage(), e);
                    continue;
                }

                if (teamInfo != null && !teamInfo.isEmpty()) {
                    jsonObject.put("team_name", teamInfo.getString("name"));
                    jsonObject.put("team_id", team_id_item);
                    // Dates are rebuilt on each team pass; the window starts 30 or 90 days before
                    // today, in TimeUtils.DATE_FORMAT_DATE.
                    String current_time = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);
                    String last_30_time = TimeUtils.getTimeBefore(30, current_time, TimeUtils.DATE_FORMAT_DATE);
                    String last_90_time = TimeUtils.getTimeBefore(90, current_time, TimeUtils.DATE_FORMAT_DATE);

                    // These stay 0.0 when an aggregation yields no group, for example a team with
                    // no paid orders in the window.
                    Double count30 = 0.0, count90 = 0.0, count = 0.0;

                    // Unwinding first turns an order with several products into one document per
                    // product, so the productList.team_id match keeps only this team's lines; an
                    // order with products for teams A and B yields two documents, and matching A
                    // keeps one.
                    BasicDBObject unwind = new BasicDBObject("$unwind", "$productList");
                    BasicDBObject query = new BasicDBObject();
                    //订单支付状态
                    query.put("pay_status", "1");
                    query.put("productList.team_id", team_id_item);
                    //时间
                    BasicDBObject timeParam = new BasicDBObject();
                    // order_time is compared as a string, so the bounds work only while it holds
                    // the same date text followed by a time; the upper suffix "59:59:59" sorts
                    // after any two-digit hour on the current date.
                    timeParam.put("$gte", last_30_time + " 00:00:00");
                    timeParam.put("$lte", current_time + " 59:59:59");
                    query.put("order_time", timeParam);

                    BasicDBObject match_user = new BasicDBObject("$match", query);
                    // One group for the whole team, so each pass gives the team's total.
                    DBObject groupField = new BasicDBObject("_id", 1);
                    groupField.put("vips", new BasicDBObject("$addToSet", "$order_vip.vip_id"));
                    groupField.put("count", new BasicDBObject("$sum", 1));
                    DBObject group_user = new BasicDBObject("$group", groupField);
                    // The loop below keeps the value from the last result; with the constant _id
                    // there is at most one group.
                    AggregationOutput output_user = dbCollection.aggregate(unwind, match_user, group_user);
                    for (DBObject result_view : output_user.results()) {
                        BasicDBObject dbObject = (BasicDBObject) result_view;
                        // count is the number of unwound product lines, not of orders: one order
                        // carrying three of this team's products adds 3.
                        count30 = dbObject.getDouble("count");
                    }

                    // The same DBObject instances are emptied and refilled for the next window;
                    // the pipeline has already run, so clearing them does not affect count30.
                    match_user.clear();
                    query.clear();
                    timeParam.clear();

                    // Second pass: same filter but a 90-day lower bound; unwind and group_user are
                    // reused unchanged.
                    timeParam.put("$gte", last_90_time + " 00:00:00");
                    timeParam.put("$lte", current_time + " 59:59:59");
                    query.put("order_time", timeParam);
                    //订单支付状态
                    query.put("pay_status", "1");
                    query.put("productList.team_id", team_id_item);
                    match_user = new BasicDBObject("$match", query);
                    output_user = dbCollection.aggregate(unwind, match_user, group_user);
                    for (DBObject result_view : output_user.results()) {
                        BasicDBObject dbObject = (BasicDBObject) result_view;
                        count90 = dbObject.getDouble("count");
                    }


                    // Third pass drops the order_time condition entirely, giving the team's
                    // all-time count of paid product lines.
                    match_user.clear();
                    query.clear();
                    timeParam.clear();
                    //订单支付状态
                    query.put("pay_status", "1");
                    query.put("productList.team_id", team_id_item);
                    match_user = new BasicDBObject("$match", query);
                    output_user = dbCollection.aggregate(unwind, match_user, group_user);
                    for (DBObject result_view : output_user.results()) {
                        BasicDBObject dbObject = (BasicDBObject) result_view;
                        count = dbObject.getDouble("count");
                    }


                    jsonObject.put("count30", count30);
                    jsonObject.put("count90", count90);
                    jsonObject.put("count", count);
                } else {
                    log.error("not find team form rest:" + team_param);
                }

            }
        } catch (Exception e) {
            // Exceptions are only printed; the method still returns the DataResponse created at
            // the start.
            e.printStackTrace();
        }

        return dataResponse;
    }

    /**
     * description:活跃度排名
     * method_name:teamActiveAnalysis
     * param: [type 形如 天数_排序，天数为30或90或all，排序为asc/desc]
     */
    @Override
    public DataResponse teamActiveAnalysis(DataRequest dataRequest) {
        // Ranks child teams by the number of distinct VIPs on their paid product lines, using
        // three aggregations shared by all teams instead of one set per team.
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        // type looks like "30_desc", "90_asc" or "all_desc"; for "all_asc" type_day is "all" and
        // type_sort is "asc", so the sort key becomes "vip_all".
        String type = data.getString("type");
        data.put("is_contains_self", "Y");
        data.put("is_all_child", "N");
        // These splits run before the try block, so a null type, or one without "_", throws to the
        // caller instead of producing a FAILED response.
        String type_day = type.split("_")[0];
        String type_sort = type.split("_")[1];
        JSONObject teamInfo;
        try {
            teamInfo = teamAgent.getData(data, "/team/getChildTeams");
            List<String> team_ids = (List) teamInfo.get("list");
            log.info("---jsonArray--" + team_ids);
            DBCollection dbCollection = mongoTemplate.getCollection("def_order");
            // Dates are computed once here and shared by both windowed aggregations.
            String current_time = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);
            String last_30_time = TimeUtils.getTimeBefore(30, current_time, TimeUtils.DATE_FORMAT_DATE);
            String last_90_time = TimeUtils.getTimeBefore(90, current_time, TimeUtils.DATE_FORMAT_DATE);
            // Team ids are copied into a BasicDBList to serve as the $in operand.
            BasicDBList team_list = new BasicDBList();
            for (int i = 0; i < team_ids.size(); i++) {
                team_list.add(team_ids.get(i));
            }
            JSONArray resultArray = new JSONArray();

            BasicDBObject unwind = new BasicDBObject("$unwind", "$productList");
            // Grouping on productList.team_id after the unwind credits each product line to its
            // own team, so an order spanning two listed teams counts its VIP for both.
            DBObject group_field = new BasicDBObject("_id", "$productList.team_id");
            group_field.put("vips", new BasicDBObject("$addToSet", "$order_vip.vip_id"));
            group_field.put("count", new BasicDBObject("$sum", 1));
            DBObject group_user = new BasicDBObject("$group", group_field);

            BasicDBObject query = new BasicDBObject();
            //订单支付状态
            query.put("pay_status", "1");
            // A single $in over all child teams replaces a query per team; the per-team split
            // comes from the group key.
            query.put("productList.team_id", new BasicDBObject("$in", team_list));

            BasicDBObject match_all = new BasicDBObject("$match", query);
            // Each aggregate call runs at once and returns its results, which is why query can be
            // mutated afterwards for the next window without changing output_all.
            AggregationOutput output_all = dbCollection.aggregate(unwind, match_all, group_user);

            BasicDBObject time_30 = new BasicDBObject();
            time_30.put("$gte", last_30_time + " 00:00:00");
            time_30.put("$lte", current_time + " 59:59:59");
            // query already holds the pay_status and team filters; adding order_time narrows the
            // same filter to 30 days.
            query.put("order_time", time_30);
            BasicDBObject match_30 = new BasicDBObject("$match", query);
            AggregationOutput output_30 = dbCollection.aggregate(unwind, match_30, group_user);

            // Removing and re-adding order_time swaps the 30-day window for the 90-day one; the
            // other conditions stay as they were.
            query.remove("order_time");
            BasicDBObject time_90 = new BasicDBObject();
            time_90.put("$gte", last_90_time + " 00:00:00");
            time_90.put("$lte", current_time + " 59:59:59");
            query.put("order_time", time_90);
            BasicDBObject match_90 = new BasicDBObject("$match", query);
            AggregationOutput output_90 = dbCollection.aggregate(unwind, match_90, group_user);

            for (int i = 0; i < team_ids.size(); i++) {
                String item_team_id = team_ids.get(i);
                JSONObject jsonObject = new JSONObject();
                JSONObject team_param = new JSONObject();
                team_param.put("team_id", item_team_id);
                try {
                    teamInfo = teamAgent.getData(team_param, "/team/queryTeamByIdWithNothing");
                    teamInfo = teamInfo.getJSONObject("message");
                } catch (Exception e) {
                    log.error("get team error:" + e.getLocalizedMessage(), e);
                    continue;
                }

                if (teamInfo != null && !teamInfo.isEmpty()) {
                    jsonObject.put("team_name", teamInfo.getString("name"));
                    jsonObject.put("team_id", item_team_id);
                    // Zero defaults make teams with no matching orders still appear in the ranking
                    // with 0.
                    jsonObject.put("vip_30", 0);
                    jsonObject.put("vip_90", 0);
                    jsonObject.put("vip_all", 0);
                    // Linear scan of the grouped results for this team; vip_30 is the size of the
                    // distinct VIP set, so product lines from VIPs v1, v1, v2 give 2.
                    for (DBObject result_view : output_30.results()) {
                        BasicDBObject dbObject = (BasicDBObject) result_view;
                        String team_id = dbObject.getString("_id");
                        BasicDBList vips = (BasicDBList) dbObject.get("vips");
                        if (team_id.equals(item_team_id)) {
                            jsonObject.put("vip_30", vips.size());
                            break;
                        }
                    }
                    for (DBObject result_view : output_90.results()) {
                        BasicDBObject dbObject = (BasicDBObject) result_view;
                        String team_id = dbObject.getString("_id");
                        BasicDBList vips = (BasicDBList) dbObject.get("vips");
                        if (team_id.equals(item_team_id)) {
                            jsonObject.put("vip_90", vips.size());
                            break;
                        }
                    }
                    for (DBObject result_view : output_all.results()) {
                        BasicDBObject dbObject = (BasicDBObject) result_view;
                        String team_id = dbObject.getString("_id");
                        BasicDBList vips = (BasicDBList) dbObject.get("vips");
                        if (team_id.equals(item_team_id)) {
                            jsonObject.put("vip_all", vips.size());
                            break;
                        }
                    }
                    // Only teams whose lookup returned a non-empty "message" reach the result
                    // list.
                    resultArray.add(jsonObject);
                } else {
                    log.error("not find team form rest:" + team_param);
                }

            }
            // Any value other than "asc" sorts descending.
            if (type_sort.equals("asc")) {
                // The key is "vip_" plus type_day, so type_day must be 30, 90 or all to match a
                // field set above; values are compared as doubles.
                resultArray = JSONArraySortUtil.sortAesc(resultArray, "vip_" + type_day, "double");
            } else {
                resultArray = JSONArraySortUtil.sortDesc(resultArray, "vip_" + type_day, "double");
            }
            JSONObject result = new JSONObject();
            result.put("active", resultArray);
            // The ranking is returned under "active" in the response data.
            dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(result);

        } catch (Exception e) {
            e.printStackTrace();
            // Failures from the team lookup, the aggregations or the sort land here with the
            // exception message.
            dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage());
        }

        return dataResponse;
    }

    /**
     * Ranks the members of one team by distinct VIPs on paid orders they placed for that team's
     * products, in the same three windows as the team ranking.
     */
    @Override
    public DataResponse memberActiveAnalysis(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String type = data.getString("type");
        String team_id = data.getString("team_id");
        // As in the team ranking, a type without "_" throws here, outside the try block.
        String type_day = type.split("_")[0];
        String type_sort = type.split("_")[1];
        JSONObject teamInfo;
        try {
            // Starting from an empty object means a lookup that throws leaves teamInfo empty, so
            // the check below returns a failure.
            teamInfo = new JSONObject();
            JSONObject team_param = new JSONObject();
            team_param.put("team_id", team_id);
            try {
                teamInfo = teamAgent.getData(team_param, "/team/queryTeamByIdWithNothing");
                // The "message" object is unwrapped only when the raw answer is non-empty.
                if (teamInfo != null && !teamInfo.isEmpty()) {
                    teamInfo = teamInfo.getJSONObject("message");
                }

            } catch (Exception e) {
                log.error("get team error:" + e.getLocalizedMessage(), e);
                // This message is replaced by the "not find team" message set below, because
                // teamInfo is still the empty object from above.
                dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("get team error:" + e.getLocalizedMessage());
            }
            if (teamInfo == null || teamInfo.isEmpty()) {
                log.error("not find team form rest:" + team_param);
                dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("not find team form rest:" + team_param);
                return dataResponse;
            }

            // members is re-parsed from its string form into a JSONArray of user ids; a missing
            // "members" key throws into the outer catch.
            JSONArray members = JSONArray.parseArray(teamInfo.get("members").toString());


            DBCollection dbCollection = mongoTemplate.getCollection("def_order");
            String current_time = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);
            String last_30_time = TimeUtils.getTimeBefore(30, current_time, TimeUtils.DATE_FORMAT_DATE);
            String last_90_time = TimeUtils.getTimeBefore(90, current_time, TimeUtils.DATE_FORMAT_DATE);
            BasicDBList user_list = new BasicDBList();
            for (int i = 0; i < members.size(); i++) {
                user_list.add(members.getString(i));
            }
            JSONArray resultArray = new JSONArray();

            BasicDBObject unwind = new BasicDBObject("$unwind", "$productList");
            // Grouping on user_id yields one bucket per member that has matching orders.
            DBObject group_field = new BasicDBObject("_id", "$user_id");
            group_field.put("vips", new BasicDBObject("$addToSet", "$order_vip.vip_id"));
            group_field.put("count", new BasicDBObject("$sum", 1));
            DBObject group_user = new BasicDBObject("$group", group_field);

            BasicDBObject query = new BasicDBObject();
            //订单支付状态
            query.put("pay_status", "1");
            // Both conditions apply: the product line must belong to this team and the order's
            // user_id must be a current member.
            query.put("productList.team_id", team_id);
            query.put("user_id", new BasicDBObject("$in", user_list));


            BasicDBObject match_all = new BasicDBObject("$match", query);
            AggregationOutput output_all = dbCollection.aggregate(unwind, match_all, group_user);

            BasicDBObject time_30 = new BasicDBObject();
            time_30.put("$gte", last_30_time + " 00:00:00");
            time_30.put("$lte", current_time + " 59:59:59");
            query.put("order_time", time_30);
            BasicDBObject match_30 = new BasicDBObject("$match", query);
            // As in the team ranking, each aggregate runs before query is changed for the next
            // window.
            AggregationOutput output_30 = dbCollection.aggregate(unwind, match_30, group_user);

            query.remove("order_time");
            BasicDBObject time_90 = new BasicDBObject();
            time_90.put("$gte", last_90_time + " 00:00:00");
            time_90.put("$lte", current_time + " 59:59:59");
            query.put("order_time", time_90);
            BasicDBObject match_90 = new BasicDBObject("$match", query);
            AggregationOutput output_90 = dbCollection.aggregate(unwind, match_90, group_user);

            for (int i = 0; i < members.size(); i++) {
                String item_user_id = members.getString(i);
                // Members that UserRedisUtils cannot resolve are logged and left out of the
                // ranking.
                JSONObject userObject = userRedisUtils.getUser(item_user_id, false);
                if (userObject == null || userObject.isEmpty()) {
                    log.error("not find user form rest:" + item_user_id);
                    continue;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_name", userObject.getString("user_name"));
                jsonObject.put("user_id", item_user_id);
                jsonObject.put("vip_30", 0);
                jsonObject.put("vip_90", 0);
                jsonObject.put("vip_all", 0);
                for (DBObject result_view : output_30.results()) {
                    BasicDBObject dbObject = (BasicDBObject) result_view;
                    String user_id = dbObject.getString("_id");
                    BasicDBList vips = (BasicDBList) dbObject.get("vips");
                    // Calling equals on item_user_id, which comes from the members list, keeps a
                    // group with a null _id from throwing.
                    if (item_user_id.equals(user_id)) {
                        jsonObject.put("vip_30", vips.size());
                        break;
                    }
                }
                for (DBObject result_view : output_90.results()) {
                    BasicDBObject dbObject = (BasicDBObject) result_view;
                    String user_id = dbObject.getString("_id");
                    BasicDBList vips = (BasicDBList) dbObject.get("vips");
                    if (item_user_id.equals(user_id)) {
                        jsonObject.put("vip_90", vips.size());
                        break;
                    }
                }
                for (DBObject result_view : output_all.results()) {
                    BasicDBObject dbObject = (BasicDBObject) result_view;
                    String user_id = dbObject.getString("_id");
                    BasicDBList vips = (BasicDBList) dbObject.get("vips");
                    if (item_user_id.equals(user_id)) {
                        jsonObject.put("vip_all", vips.size());
                        break;
                    }
                }
                resultArray.add(jsonObject);
            }

            // The same sort rule as the team ranking: "asc" ascending, anything else descending,
            // on "vip_" plus the day token.
            if (type_sort.equals("asc")) {
                resultArray = JSONArraySortUtil.sortAesc(resultArray, "vip_" + type_day, "double");
            } else {
                resultArray = JSONArraySortUtil.sortDesc(resultArray, "vip_" + type_day, "double");
            }
            JSONObject result = new JSONObject();
            result.put("active", resultArray);
            dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(result);

        } catch (Exception e) {
            e.printStackTrace();
            dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage());
        }

        return dataResponse;
    }

    /**
     * description:团队渗透率
     * method_name:teamRateAnalysis
     * param: [dataRequest]
     */
    @Override
    public DataResponse teamRateAnalysis(DataRequest dataRequest) {
        // Percent formatter with at least two decimals, so 0.25 formats as 25.00%, with the
        // decimal separator depending on the default locale.
        NumberFormat nt = NumberFormat.getPercentInstance();
        nt.setMinimumFractionDigits(2);
        // Computes each child team's share of all distinct VIPs across the child teams, plus the
        // team's average paid amount per product line.
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        data.put("is_contains_self", "Y");
        data.put("is_all_child", "N");

        JSONObject teamInfo;
        try {
            teamInfo = teamAgent.getData(data, "/team/getChildTeams");
            List<String> team_ids = (List) teamInfo.get("list");
            log.info("---jsonArray--" + team_ids);
            DBCollection dbCollection = mongoTemplate.getCollection("def_order");

            BasicDBList team_list = new BasicDBList();
            for (int i = 0; i < team_ids.size(); i++) {
                team_list.add(team_ids.get(i));

            }
            JSONArray resultArray = new JSONArray();
            BasicDBObject unwind = new BasicDBObject("$unwind", "$productList");
            BasicDBObject query = new BasicDBObject();
            query.put("pay_status", "1");
            query.put("productList.team_id", new BasicDBObject("$in", team_list));
            BasicDBObject match_user = new BasicDBObject("$match", query);
            // The constant _id collapses every matching line into one group, so all_vips is the
            // distinct VIP count over all listed teams together.
            DBObject group_field_all = new BasicDBObject("_id", 1);
            group_field_all.put("vips", new BasicDBObject("$addToSet", "$order_vip.vip_id"));
            DBObject group_all = new BasicDBObject("$group", group_field_all);

            AggregationOutput output_all = dbCollection.aggregate(unwind, match_user, group_all);
            int all_vips = 0;
            // At most one group comes back; all_vips stays 0 when nothing matches, and then
            // output_user is empty too, so the default rate is kept.
            for (DBObject result_view : output_all.results()) {
                BasicDBObject dbObject = (BasicDBObject) result_view;
                BasicDBList vips = (BasicDBList) dbObject.get("vips");
                all_vips = vips.size();
            }

            DBObject group_field = new BasicDBObject("_id", "$productList.team_id");
            group_field.put("vips", new BasicDBObject("$addToSet", "$order_vip.vip_id"));
            group_field.put("count", new BasicDBObject("$sum", 1));
            // The average runs over unwound lines, so an order's order_amount_pay counts once per
            // matching product: orders of 100 (one line) and 40 (three lines) give (100 + 40*3) /
            // 4 = 55.
            group_field.put("avg_amount", new BasicDBObject("$avg", "$order_amount_pay"));
            DBObject group_user = new BasicDBObject("$group", group_field);
            // match_user is reused unchanged, so both aggregations see exactly the same paid
            // lines.
            AggregationOutput output_user = dbCollection.aggregate(unwind, match_user, group_user);

            for (int i = 0; i < team_ids.size(); i++) {
                String item_team_id = team_ids.get(i);
                JSONObject jsonObject = new JSONObject();
                JSONObject team_param = new JSONObject();
                team_param.put("team_id", item_team_id);
                try {
                    teamInfo = teamAgent.getData(team_param, "/team/queryTeamByIdWithNothing");
                    teamInfo = teamInfo.getJSONObject("message");
                } catch (Exception e) {
                    log.error("get team error:" + e.getLocalizedMessage(), e);
                    continue;
                }

                if (teamInfo != null && !teamInfo.isEmpty()) {
                    jsonObject.put("team_name", teamInfo.getString("name"));
                    jsonObject.put("team_id", item_team_id);
                    // Defaults for teams with no matching orders; rate uses the formatted string
                    // form.
                    jsonObject.put("vip_count", 0);
                    jsonObject.put("avg_amount", 0.0);
                    jsonObject.put("rate", "0.00%");

                    for (DBObject result_view : output_user.results()) {
                        BasicDBObject dbObject = (BasicDBObject) result_view;
                        String team_id = dbObject.getString("_id");
                        BasicDBList vips = (BasicDBList) dbObject.get("vips");
                        // avg_amount is read from every scanned group, before the team id
                        // comparison.
                        double avg_amount = dbObject.getDouble("avg_amount");

                        if (team_id.equals(item_team_id)) {
                            jsonObject.put("vip_count", vips.size());
                            jsonObject.put("avg_amount", NumberUtil.round(avg_amount));
                            // rate is the team's distinct VIPs over all_vips: 3 of 12 gives
                            // 25.00%. One VIP can buy from several teams, so the team rates can
                            // add up to more than 100%.
                            jsonObject.put("rate", nt.format(((double) vips.size()) / all_vips));
                            break;
                        }
                    }
                    resultArray.add(jsonObject);
                } else {
                    log.error("not find team form rest:" + team_param);
                }

            }
            // "rate" holds the list ordered by vip_count, and "avg" holds the result of sorting
            // that list by avg_amount, both descending.
            resultArray = JSONArraySortUtil.sortDesc(resultArray, "vip_count", "double");
            JSONArray avg_result = JSONArraySortUtil.sortDesc(resultArray, "avg_amount", "double");
            JSONObject result = new JSONObject();
            result.put("rate", resultArray);
            result.put("avg", avg_result);
            dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(result);

        } catch (Exception e) {
            e.printStackTrace();
            dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage());
        }

        return dataResponse;
    }

    @Override
    public DataResponse memberRateAnalysis(DataRequest dataRequest) {
        // The same computation as the team rate, within one team: each member's distinct VIPs over
        // the team-wide distinct VIPs, and each member's average paid amount per product line.
        NumberFormat nt = NumberFormat.getPercentInstance();
        nt.setMinimumFractionDigits(2);
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String team_id = data.getString("team_id");
        JSONObject teamInfo;
        try {
            // As in memberActiveAnalysis, a lookup that throws leaves this empty object, and the
            // empty check returns a failure.
            teamInfo = new JSONObject();
            JSONObject team_param = new JSONObject();
            team_param.put("team_id", team_id);
            try {
                teamInfo = teamAgent.getData(team_param, "/team/queryTeamByIdWithNothing");
                if (teamInfo != null && !teamInfo.isEmpty()) {
                    teamInfo = teamInfo.getJSONObject("message");
                }

            } catch (Exception e) {
                log.error("get team error:" + e.getLocalizedMessage(), e);
                dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("get team error:" + e.getLocalizedMessage());
            }
            if (teamInfo == null || teamInfo.isEmpty()) {
                log.error("not find team form rest:" + team_param);
                dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("not find team form rest:" + team_param);
                return dataResponse;
            }

            // Member ids come from the team's "members" field; a missing field throws into the
            // outer catch.
            JSONArray members = JSONArray.parseArray(teamInfo.get("members").toString());
            DBCollection dbCollection = mongoTemplate.getCollection("def_order");

            BasicDBList user_list = new BasicDBList();
            for (int i = 0; i < members.size(); i++) {
                user_list.add(members.getString(i));

            }
            JSONArray resultArray = new JSONArray();
            BasicDBObject unwind = new BasicDBObject("$unwind", "$productList");
            BasicDBObject query = new BasicDBObject();
            query.put("pay_status", "1");
            query.put("productList.team_id", team_id);
            // The denominator and the per-member sets share this filter: paid lines of this team's
            // products on orders whose user_id is a current member.
            query.put("user_id", new BasicDBObject("$in", user_list));

            BasicDBObject match_user = new BasicDBObject("$match", query);
            // One constant-key group gives the distinct VIP count over all members combined.
            DBObject group_field_all = new BasicDBObject("_id", 1);
            group_field_all.put("vips", new BasicDBObject("$addToSet", "$order_vip.vip_id"));
            DBObject group_all = new BasicDBObject("$group", group_field_all);

            AggregationOutput output_all = dbCollection.aggregate(unwind, match_user, group_all);
            int all_vips = 0;
            for (DBObject result_view : output_all.results()) {
                BasicDBObject dbObject = (BasicDBObject) result_view;
                BasicDBList vips = (BasicDBList) dbObject.get("vips");
                all_vips = vips.size();
            }

            // Per-member buckets keyed by user_id, each with its VIP set, its line count and its
            // average order_amount_pay per line.
            DBObject group_field = new BasicDBObject("_id", "$user_id");
            group_field.put("vips", new BasicDBObject("$addToSet", "$order_vip.vip_id"));
            group_field.put("count", new BasicDBObject("$sum", 1));
            group_field.put("avg_amount", new BasicDBObject("$avg", "$order_amount_pay"));
            DBObject group_user = new BasicDBObject("$group", group_field);
            AggregationOutput output_user = dbCollection.aggregate(unwind, match_user, group_user);

            for (int i = 0; i < members.size(); i++) {
                String item_user_id = members.getString(i);
                // Unresolvable members are logged and skipped, so they appear in neither sorted
                // list.
                JSONObject userObject = userRedisUtils.getUser(item_user_id, false);
                if (userObject == null || userObject.isEmpty()) {
                    log.error("not find user form rest:" + item_user_id);
                    continue;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_name", userObject.getString("user_name"));
                jsonObject.put("user_id", item_user_id);
                jsonObject.put("vip_count", 0);
                jsonObject.put("avg_amount", 0.0);
                jsonObject.put("rate", "0.00%");
                for (DBObject result_view : output_user.results()) {
                    BasicDBObject dbObject = (BasicDBObject) result_view;
                    String user_id = dbObject.getString("_id");
                    BasicDBList vips = (BasicDBList) dbObject.get("vips");
                    double avg_amount = dbObject.getDouble("avg_amount");
                    // The member id is the receiver of equals, so a null group _id is simply
                    // skipped.
                    if (item_user_id.equals(user_id)) {
                        jsonObject.put("vip_count", vips.size());
                        jsonObject.put("avg_amount", NumberUtil.round(avg_amount));
                        // For example, 2 distinct VIPs out of a team-wide 8 formats as 25.00%.
                        jsonObject.put("rate", nt.format(((double) vips.size()) / all_vips));
                        break;
                    }
                }
                resultArray.add(jsonObject);

            }
            // The result lists are ordered descending by vip_count and by avg_amount, as in
            // teamRateAnalysis.
            resultArray = JSONArraySortUtil.sortDesc(resultArray, "vip_count", "double");
            JSONArray avg_result = JSONArraySortUtil.sortDesc(resultArray, "avg_amount", "double");
            JSONObject result = new JSONObject();
            result.put("rate", resultArray);
            result.put("avg", avg_result);
            dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(result);

        } catch (Exception e) {
            e.printStackTrace();
            dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage());
        }

        return dataResponse;
    }

    @Override
    public DataResponse rateAnalysis(DataRequest dataRequest) {
        // For each child team, reads the active member user ids from def_team_member.
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        data.put("is_contains_self", "Y");
        data.put("is_all_child", "N");

        JSONObject teamInfo;
        try {
            teamInfo = teamAgent.getData(data, "/team/getChildTeams");
            List<String> team_ids = (List) teamInfo.get("list");
            log.info("---jsonArray--" + team_ids);
            DBCollection dbCollection = mongoTemplate.getCollection("def_order");
            JSONArray jsonArray = new JSONArray();

            for (int i = 0; i < team_ids.size(); i++) {
                String team_id_item = team_ids.get(i);
                JSONObject jsonObject = new JSONObject();
                JSONObject team_param = new JSONObject();
                team_param.put("team_id", team_id_item);
                try {
                    // Unlike the other loops, "message" is unwrapped only after the raw answer is
                    // checked as non-empty, so a null answer skips the team through the else
                    // branch.
                    teamInfo = teamAgent.getData(team_param, "/team/queryTeamByIdWithNothing");
                } catch (Exception e) {
                    log.error("get team error:" + e.getLocalizedMessage(), e);
                    continue;
                }

                if (teamInfo != null && !teamInfo.isEmpty()) {
                    teamInfo = teamInfo.getJSONObject("message");
                }
                if (teamInfo != null && !teamInfo.isEmpty()) {
                    jsonObject.put("team_name", teamInfo.getString("name"));
                    jsonObject.put("team_id", team_id_item);

                    // Active membership rows for this team, projected to user_id only.
                    BasicDBObject team_member_query = new BasicDBObject("team_id", team_id_item);
                    team_member_query.put("is_active", "Y");
                    BasicDBObject show_key = new BasicDBObject("user_id", "1");
                    DBCursor db_cursor = null;
                    try {
                        db_cursor = mongoTemplate.getCollection("def_team_member").find(team_member_query, show_key);
                    } catch (Exception e) {
                        log.error("get team meber by:" + team_member_query + " error:" + e.getLocalizedMessage(), e);
                        // The CommonException leaves the team loop and is caught by the outer
                        // catch, so the remaining teams are not processed.
                        throw new CommonException("查询团成员失败");
                    }
                    if (db_cursor == null) {
                        log.error("not find team meber by:" + team_member_query);
                        // A null cursor ends the whole call at once with a new FAILED response
                        // rather than dataResponse.
                        return new DataResponse().setStatus(Status.FAILED);
                    }
                    DBObject db_object = null;
                    JSONArray user_id_array = new JSONArray();
                    while (db_cursor.hasNext()) {
                        db_object = db_cursor.next();
                        String user_id = StringUtils.valueOf(db_object.get("user_id"));
                        // Rows whose user_id StringUtils.isNull reports as empty are logged and
                        // skipped.
                        if (StringUtils.isNull(user_id)) {
                            log.error("user_id can not be null");
                            continue;
                        }
                        user_id_array.add(user_id);
                    }
                } else {
                    log.error("not find team form rest:" + team_param);
                }
            }


        } catch (Exception e) {
            // Exceptions, including the CommonException above, are only printed; execution
            // continues to the return.
            e.printStackTrace();
        }

        return dataResponse;

    }

    /**
     * description:team_customer_value
     * method_name:customerValue
     */
    @Override
    public DataResponse customerValue(DataRequest dataRequest) {
        // Returns null rather than a DataResponse, so callers have to handle a null result.
        return null;
    }
}
