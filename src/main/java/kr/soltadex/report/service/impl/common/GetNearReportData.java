/*
 * Builds team report figures by running MongoDB aggregation pipelines over the commission, order
 * and bankroll-flow collections. Each of the three report methods builds a $match from optional
 * inclusive date bounds and team filters, groups every matching document into one row, and copies
 * that row into a JSONObject. The order report first asks TeamAgent for the team and all its
 * descendant teams, and uses disposeTradeType to narrow by trade type. The merge operator adds two
 * commission reports field by field.
 */
package kr.soltadex.report.service.impl.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BinaryOperator;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

@Component
public class GetNearReportData {
    private static final Logger log = LogManager.getLogger(GetNearReportData.class);

    /**
     * Source of the three collections, each read through getCollection and the legacy aggregate
     * call.
     */
    @Autowired
    MongoTemplate mongo_template;

    /**
     * Used only by the order report to resolve the team and its child teams.
     */
    @Autowired
    TeamAgent team_agent;

    /**
     * 获取团队个人的收益报表信息
     */
    public JSONObject getTeamReportData(String team_id,String begin_date_str,String end_date_str){
        // Stays null unless a non-empty result row is parsed, so callers get null on a query
        // failure or when no documents match.
        JSONObject report_data = null;
        BasicDBObject basic_query = new BasicDBObject();
        BasicDBObject order_datetime_query = new BasicDBObject();
        // Either bound may be omitted, and with neither one the date clause is left out of the
        // query.
        if(StringUtils.isNotNull(begin_date_str))
            order_datetime_query .put("$gte",begin_date_str);
        if(StringUtils.isNotNull(end_date_str))
            order_datetime_query .put("$lte",end_date_str);
        if(!order_datetime_query.isEmpty())
            basic_query.put("order_datetime",order_datetime_query);

        // The $or takes rows where this team earned personal commission (team_id) together with
        // rows where team commission came from this team (from_team_id).
        BasicDBList team_query_list = new BasicDBList();
        BasicDBObject team_query = new BasicDBObject("team_id",team_id);
        //个人提成
        team_query.put("type","personal");
        team_query_list.add(team_query);
        //团队提成
        team_query = new BasicDBObject("from_team_id",team_id);
        team_query.put("type","team");
        team_query_list.add(team_query);
        BasicDBObject match_query = null;
        // Without date bounds the $or alone is the match; otherwise it is ANDed with the date
        // clause.
        if(basic_query.isEmpty()){
            match_query = new BasicDBObject("$or",team_query_list);
        }else {
            BasicDBList query_list = new BasicDBList();
            query_list.add(basic_query);
            query_list.add(new BasicDBObject("$or",team_query_list));
            match_query = new BasicDBObject("$and",query_list);
        }
        BasicDBObject group_object = new BasicDBObject();
        // A constant _id collapses all matched rows into a single group.
        group_object.put("_id","");
        group_object.put("standard_amount",new BasicDBObject("$sum","$standard_amount"));
        group_object.put("sales_amount",new BasicDBObject("$sum","$sales_amount"));
        // commission_amount sums the raw amount, unlike income_amount, which uses the
        // status-adjusted payment.
        group_object.put("commission_amount",new BasicDBObject("$sum","$amount"));
        //获取是否已结算佣金
        BasicDBList amount_list = new BasicDBList();
        // $ifNull turns a missing or null team_member_commission_id into "", and $in then tests it
        // against [null, ""], so amount_object is true only when that id is absent, null or empty.
        amount_list.add(new BasicDBObject("$ifNull",new Object[] {"$team_member_commission_id",""}));
        amount_list.add(new Object[] {null,""});
        BasicDBObject amount_object = new BasicDBObject("$in",amount_list);
        //支付时按照实际支付结算，否则按照应付的佣金结算
        BasicDBObject payment_amount_db = new BasicDBObject();
        // With status "3" the payment is amount plus adjust_amount, missing as 0 (amount 10,
        // adjust -2 gives 8); otherwise it is amount. The receive value subtracts that payment
        // from parent_recive_amount when is_recive_parent_amount is "Y", else from parent_amount,
        // missing parents as 0. income_amount sums sales_amount minus payment where amount_object
        // holds, else the receive value; e.g. sales 100, amount 10, status "1" gives 90.
        payment_amount_db.put("$cond",new Object[] {new BasicDBObject("$eq",new Object[] {"$status","3"}),
                new BasicDBObject("$add",new Object[] {"$amount",
                        new BasicDBObject("$ifNull",new Object[] {"$adjust_amount",0})}),
                "$amount"});
        //是否接收上级结算金额
        BasicDBObject recive_amount_db = new BasicDBObject("$cond",new Object[] {
                new BasicDBObject("$eq",new Object[] {"$is_recive_parent_amount","Y"}),
                new BasicDBObject("$subtract",new Object[] {
                        new BasicDBObject("$ifNull",new Object[] {"$parent_recive_amount",0}),payment_amount_db
                }),
                new BasicDBObject("$subtract",new Object[] {
                        new BasicDBObject("$ifNull",new Object[] {"$parent_amount",0}),payment_amount_db
                })
        });

        // 团队提成的分销收益应该为分销会员的佣金 个人提成的分销收益应该为销售额-佣金
        group_object.put("income_amount",new BasicDBObject("$sum",new BasicDBObject("$cond",new Object[]{amount_object,
                new BasicDBObject("$subtract", new Object[]{new BasicDBObject("$ifNull", new Object[]{"$sales_amount", 0}), payment_amount_db}),
                recive_amount_db
        }) ));
        BasicDBObject sorted_object = new BasicDBObject("sales_amount",-1);
        List<DBObject> aggregate_list = new ArrayList<>();
        // The pipeline has only $match and $group, so the output holds at most one document.
        aggregate_list.add(new BasicDBObject("$match",match_query));
        aggregate_list.add(new BasicDBObject("$group",group_object));
        AggregationOutput ao = null;
        try{
        // A failure is logged and swallowed, leaving ao null so the method returns null.
        ao  = mongo_template.getCollection("def_team_member_commission").aggregate(aggregate_list);
        }catch (Exception e){
            log.error("get data error:"+e.getLocalizedMessage(),e);
        }
        if(ao == null ){
            log.error("not data");
            return report_data;
        }
        // With no matching documents the loop does not run and report_data stays null.
        for(DBObject object : ao.results()){
            try{
                // Serialising the map to a JSON string and parsing it back yields a fastjson
                // JSONObject; a row that fails to convert is skipped.
                report_data = JSONObject.parseObject(JSON.toJSONString(object.toMap()));
            }catch (Exception e){
                log.error("map to jsonobject error:"+e.getLocalizedMessage(),e);
                continue;
            }
            if(report_data != null && !report_data.isEmpty()){
                // getDoubleValue gives 0 for a missing field, so every amount key is present after
                // rounding.
                report_data.put("income_amount", NumberUtil.round(report_data.getDoubleValue("income_amount")));
                report_data.put("standard_amount",NumberUtil.round(report_data.getDoubleValue("standard_amount")));
                report_data.put("sales_amount",NumberUtil.round(report_data.getDoubleValue("sales_amount")));
                report_data.put("commission_amount",NumberUtil.round(report_data.getDoubleValue("commission_amount")));
                break;
            }else{
                log.error("map to jsonobject result data is null");
            }
        }
        return report_data;
    }

    /**
     * 获取团队订单数据
     */
    public JSONObject getTeamReportData(String team_id,String begin_date_str, String end_date_str,String trade_type) {
        // Defaults are filled in first, so a failed or empty aggregation still returns zero counts
        // rather than null.
        JSONObject report_data = new JSONObject();
        report_data.put("sales_amount",0.0);
        report_data.put("sales_count",0);
        report_data.put("order_count",0);
        report_data.put("trade_type",trade_type);
        report_data.put("team_id",team_id);

        JSONObject param_child_team = new JSONObject();
        param_child_team.put("team_id",team_id);
        //包含团队自身及所有下级团队
        param_child_team.put("is_contains_self","Y");
        param_child_team.put("is_all_child","Y");
        // is_contains_self and is_all_child ask for the team itself plus every descendant team;
        // the returned list feeds the $in below.
        JSONArray child_teams = team_agent.getData(param_child_team,"/team/getChildTeams").getJSONArray("list");
        BasicDBObject match_query = new BasicDBObject();
        //是否逻辑删除
        match_query.put("is_active", "Y");
        //是否支付
        match_query.put("pay_status", "1");

        // After $unwind this field belongs to a single product, so only products of these teams
        // are counted, not whole orders.
        match_query.put("productList.team_id", new BasicDBObject( "$in", child_teams
        ));
        // disposeTradeType mutates match_query and may add a top-level $or.
        if (StringUtils.isNotNull(trade_type))
            match_query = disposeTradeType(match_query, trade_type);
        // As in the other reports, either bound may be omitted.
        BasicDBObject order_datetime_query = new BasicDBObject();
        if(StringUtils.isNotNull(begin_date_str))
            order_datetime_query.put("$gte",begin_date_str);
        if(StringUtils.isNotNull(end_date_str))
            order_datetime_query.put("$lte",end_date_str);
        if(!order_datetime_query.isEmpty())
            match_query.put("created_date",order_datetime_query);
        BasicDBObject group_object = new BasicDBObject();
        // A constant _id gives one group over all matched product rows.
        group_object.put("_id",1);
        group_object.put("sales_amount", new BasicDBObject( "$sum", "$productList.product_amount" ));
        group_object.put("sales_count", new BasicDBObject( "$sum", "$productList.product_num" ));
        // $unwind repeats an order once per product, so distinct order_no values are collected; an
        // order with 3 matching products adds 3 product rows but 1 order.
        group_object.put("orders", new BasicDBObject( "$addToSet", "$order_no" ));

        List<DBObject> aggregate_list = new ArrayList<>();
        // $unwind must come before $match so the team filter applies to each product element.
        aggregate_list.add(new BasicDBObject("$unwind", "$productList" ));
        aggregate_list.add(new BasicDBObject("$match",match_query));
        aggregate_list.add(new BasicDBObject("$group",group_object));
        AggregationOutput ao = null;
        try{
            ao  = mongo_template.getCollection("def_order").aggregate(aggregate_list);
        }catch (Exception e){
            log.error("get data error:"+e.getLocalizedMessage(),e);
        }
        if(ao == null ){
            log.error("not data");
            return report_data;
        }
        for(DBObject object : ao.results()){
            // sales_amount is copied unrounded; sales_count goes through NumberUtil.getInt with
            // default 0.
            report_data.put("sales_amount",object.get("sales_amount"));
            report_data.put("sales_count",NumberUtil.getInt(object.get("sales_count"),0));
            // The size of the distinct order_no set is the order count.
            report_data.put("order_count",((List) object.get("orders")).size());
            break;
        }
        return report_data;
    }

    /**
     * offline_2 selects offline orders whose logistics code is empty or null, offline_1 offline
     * orders with a code neither empty nor null; any other value is matched literally as
     * trade_type. Mutates and returns the same match_query.
     */
    public BasicDBObject disposeTradeType(BasicDBObject match_query,String trade_type){
        // trade_type must be non-null, since equals is called on it; the caller checks it first.
        if(trade_type.equals("offline_2")){
            match_query.put("trade_type", "offline");
            BasicDBList list = new BasicDBList();
            // A null match also matches documents without the field, so a missing code counts as
            // no code.
            list.add(new BasicDBObject("logisticsList.logistics_code","" ));
            list.add(new BasicDBObject("logisticsList.logistics_code",null));
            match_query.put("$or",list);
        }
        else if(trade_type.equals("offline_1")){
            match_query.put("trade_type", "offline");
            // $exists plus $nin requires the code to be present and neither empty nor null.
            BasicDBObject exists = new BasicDBObject("$exists",true);
            exists.put("$nin",new Object[] {"",null});
            match_query.put("logisticsList.logistics_code",exists );
        }
        else{
            match_query.put("trade_type",trade_type);
        }
        return match_query;
    }

    /**
     * 获取团队金流报表信息
     */
    public JSONObject getTeamBankrollReportData(String team_id,String begin_date_str,String end_date_str) {
        // Null unless a non-empty row is parsed, the same contract as the commission report.
        JSONObject report_data = null;
        BasicDBObject basic_query = new BasicDBObject();
        BasicDBObject order_datetime_query = new BasicDBObject();
        if(StringUtils.isNotNull(begin_date_str))
            order_datetime_query .put("$gte",begin_date_str);
        if(StringUtils.isNotNull(end_date_str))
            order_datetime_query .put("$lte",end_date_str);
        if(!order_datetime_query.isEmpty())
            basic_query.put("order_datetime",order_datetime_query);

        // Only this team's flow rows with type "3" and status "2" are summed, within the optional
        // date range.
        BasicDBObject match_query = new BasicDBObject();
        match_query.put("team_id",team_id);
        if(!order_datetime_query.isEmpty())
            match_query.put("order_datetime",order_datetime_query);
        match_query.put("type","3");
        match_query.put("status","2");
        BasicDBObject group_object = new BasicDBObject();
        group_object.put("_id","");
        // The source field is sale_amount, reported as sales_amount.
        group_object.put("sales_amount",new BasicDBObject("$sum","$sale_amount"));
        //交易收益
        group_object.put("income_amount",new BasicDBObject("$sum","$income_amount"));
        List<DBObject> aggregate_list = new ArrayList<>();
        aggregate_list.add(new BasicDBObject("$match",match_query));
        aggregate_list.add(new BasicDBObject("$group",group_object));
        AggregationOutput ao = null;
        try{
            ao  = mongo_template.getCollection("def_bankroll_flow").aggregate(aggregate_list);
        }catch (Exception e){
            log.error("get data error:"+e.getLocalizedMessage(),e);
        }
        if(ao == null ){
            log.error("not data");
            return report_data;
        }
        for(DBObject object : ao.results()){
            try{
                // Same JSON round trip as the commission report; a row that fails to convert is
                // skipped.
                report_data = JSONObject.parseObject(JSON.toJSONString(object.toMap()));
            }catch (Exception e){
                log.error("map to jsonobject error:"+e.getLocalizedMessage(),e);
                continue;
            }
            if(report_data != null && !report_data.isEmpty()){
                report_data.put("income_amount", NumberUtil.round(report_data.getDoubleValue("income_amount")));
                report_data.put("sales_amount",NumberUtil.round(report_data.getDoubleValue("sales_amount")));
                break;
            }else{
                log.error("map to jsonobject result data is null");
            }
        }
        return report_data;
    }

    /**
     * Suited to Stream.reduce over commission reports: it mutates and returns one, rounding each
     * operand before adding and rounding the sum. Missing fields count as 0, and keys other than
     * the four amounts keep one's values; e.g. commission 5 and 3 give 8 in one.
     */
    public BinaryOperator<JSONObject> merge = (one, two) -> {
        double  one_commission_amount = NumberUtil.round(one.getDoubleValue("commission_amount")) ;
        double one_income_amount = NumberUtil.round(one.getDoubleValue("income_amount")) ;
        double  one_standard_amount = NumberUtil.round(one.getDoubleValue("standard_amount")) ;
        double   one_sales_amount = NumberUtil.round(one.getDoubleValue("sales_amount"));
        double two_commission_amount = NumberUtil.round(two.getDoubleValue("commission_amount")) ;
        double two_income_amount = NumberUtil.round(two.getDoubleValue("income_amount")) ;
        double  two_standard_amount = NumberUtil.round(two.getDoubleValue("standard_amount")) ;
        double   two_sales_amount = NumberUtil.round(two.getDoubleValue("sales_amount"));
        one.put("commission_amount",NumberUtil.round((one_commission_amount+two_commission_amount)));
        one.put("income_amount",NumberUtil.round(one_income_amount+two_income_amount));
        one.put("standard_amount",NumberUtil.round(one_standard_amount+two_standard_amount));
        one.put("sales_amount",NumberUtil.round(one_sales_amount+two_sales_amount));
        return one;

    };
}
