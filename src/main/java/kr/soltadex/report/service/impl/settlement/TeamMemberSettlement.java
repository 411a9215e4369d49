/*
 * Totals one team's paid personal commission rows per member over a date range. A MongoDB
 * aggregation filters the rows, groups them by user_id and sorts the groups by computed income.
 * Each group is then looked up through the user agent, its amounts are rounded and it is added to
 * the list. The merge operator folds each group into a running summary. Groups that fail
 * conversion or user lookup are logged and left out of both the list and the summary.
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
import java.util.List;
import java.util.function.BinaryOperator;

import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * 功能描述：团队成员结算
 *
 */
@Component
public class TeamMemberSettlement {

    private static final Logger log = LogManager.getLogger(TeamMemberSettlement.class);

    @Autowired
    MongoTemplate mongo_template;
    @Autowired
    UserAgent user_agent;

    /**
     * 按成员汇总团队成员的结算数据<br />
     * @return JSONObject
    */
    public JSONObject getData(String team_id, String begin_date_str, String end_date_str) {
        JSONObject report_data = new JSONObject();
        JSONArray settlement_ja = new JSONArray();
        // 统计条件
        BasicDBObject match_query = new BasicDBObject("team_id", team_id);// 基本查询条件
        match_query.put("type", "personal");//成员收益
        match_query.put("status", "3");//已支付
        BasicDBObject order_datetime_query = new BasicDBObject();
        order_datetime_query.put("$gte", begin_date_str);
        order_datetime_query.put("$lte", end_date_str);
        match_query.put("order_datetime", order_datetime_query);
        // 分组
        BasicDBObject group_object = new BasicDBObject();
        group_object.put("_id", "$user_id");
        group_object.put("payment_amount", new BasicDBObject("$sum", "$amount"));// 付款金额
        group_object.put("standard_amount", new BasicDBObject("$sum", "$standard_amount"));// 标准金额
        group_object.put("sales_amount", new BasicDBObject("$sum", "$sales_amount"));// 销售金额
        BasicDBList amount_list = new BasicDBList();
        amount_list.add(new BasicDBObject("$ifNull",new Object[] {"$team_member_commission_id",""}));
        // The Java array is sent as a BSON array. Together with the $ifNull above, the $in test is
        // true when team_member_commission_id is missing, null or empty.
        amount_list.add(new Object[] {null,""});
        BasicDBObject amount_object = new BasicDBObject();
        amount_object.put("$in", amount_list);
        // is_recive_parent_amount 为 Y 时取实际提供金额，否则取提供金额
        BasicDBObject recive_amount_db = new BasicDBObject("$cond", new Object[] {
                new BasicDBObject("$eq",new Object[] {"$is_recive_parent_amount","Y"}),
                new BasicDBObject("$ifNull",new Object[] {"$parent_recive_amount",0}),
                new BasicDBObject("$ifNull",new Object[] {"$parent_amount",0})});
        // For each row, income is the base amount minus (amount + adjust_amount). With no member
        // commission id the base is sales_amount; otherwise it is parent_recive_amount when
        // is_recive_parent_amount is "Y", and parent_amount if not. For example, sales 100, amount
        // 60 and adjust 5 give 35, while a row with a commission id, flag Y and
        // parent_recive_amount 40 gives -25. The code does not default amount, so a row without it
        // yields null, and $sum skips null values.
        group_object.put("income_amount", new BasicDBObject("$sum",
                new BasicDBObject("$subtract",new Object[] {
                        new BasicDBObject("$cond",new Object[] {amount_object,
                                new BasicDBObject("$ifNull",new Object[] {"$sales_amount",0}),
                                recive_amount_db}),
                        new BasicDBObject("$add", new Object[] {
                                "$amount",new BasicDBObject("$ifNull",new Object[] {"$adjust_amount",0})})})));// 收入金额：无成员佣金ID时取销售金额，否则取上级提供金额，再减去付款金额及调整金额
        group_object.put("adjust_amount", new BasicDBObject("$sum",new BasicDBObject("$ifNull",new Object[] {"$adjust_amount",0})));// 调整金额
        // Both provided-amount totals are summed whatever the flag says; only income_amount picks
        // one of them per row.
        group_object.put("recive_amount", new BasicDBObject("$sum",new BasicDBObject("$ifNull",new Object[] {"$parent_amount",0})));// 提供金额：团队成员所有素材上级需要提供的金额总和
        group_object.put("real_recive_amount", new BasicDBObject("$sum",new BasicDBObject("$ifNull",new Object[] {"$parent_recive_amount",0})));// 实际提供金额：团队成员所有素材上级调整后需要提供的金额总和
        // 排序
        BasicDBObject sort_object = new BasicDBObject("income_amount", -1);
        // Filter first, then collapse to one document per user, then sort descending by computed
        // income. The returned list keeps this order.
        List aggregate_list = new ArrayList<BasicDBObject>();
        aggregate_list.add(new BasicDBObject("$match", match_query));
        aggregate_list.add(new BasicDBObject("$group", group_object));
        aggregate_list.add(new BasicDBObject("$sort", sort_object));
        AggregationOutput ao = null;
        try {
            ao = mongo_template.getCollection("def_team_member_commission").aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
            throw new CommonException("获取数据失败");
        }
        double payment_amount = 0;// 付款金额
        double adjust_amount = 0;//调整金额
        JSONObject temp_settlement_jo = null;
        JSONObject summary_settlement_jo = null;
        String user_id = null;
        JSONObject user_info = null;
        JSONObject user_param = new JSONObject();
        Iterable<DBObject> ao_data = ao==null ? new ArrayList<>() : ao.results();
        for(DBObject object : ao_data){
            try {
                // The JSON text round trip turns the driver document into a fastjson object. A row
                // that fails conversion is skipped rather than failing the whole report.
                temp_settlement_jo = JSONObject.parseObject(JSON.toJSONString(object.toMap()));
            } catch (Exception e) {
                log.error("map to jsonobject error:" + e.getLocalizedMessage(), e);
                continue;
            }
            if (temp_settlement_jo==null || temp_settlement_jo.isEmpty()) {
                log.error("map to jsonobject result data is null");
                continue;
            }
            user_id = StringUtils.valueOf(object.get("_id"));
            if (StringUtils.isNull(user_id)) {
                log.error("user id is null");
                continue;
            }
            // The same param object is reused for every lookup; each put replaces the previous
            // user_id.
            user_param.put("user_id", user_id);
            try {
                user_info = user_agent.getData(user_param, "/user/info");
            } catch (Exception e) {
                log.error("get user error:" + e.getLocalizedMessage(), e);
                continue;
            }
            // The user record sits under user in the reply. If it is missing or empty, the row is
            // dropped, so the totals cover only resolved users.
            if (user_info!=null && !user_info.isEmpty()) {user_info = user_info.getJSONObject("user");}
            if (user_info==null || user_info.isEmpty()) {
                log.error("not find user from rest:" + user_param);
                continue;
            }
            // _id held the grouped user id; explicit user_id and user_name fields replace it.
            temp_settlement_jo.remove("_id");
            temp_settlement_jo.put("user_name", user_info.getString("user_name"));
            temp_settlement_jo.put("user_id", user_id);
            // 金额统一舍入
            adjust_amount = NumberUtil.round(temp_settlement_jo.getDoubleValue("adjust_amount"));
            temp_settlement_jo.put("adjust_amount", adjust_amount);
            payment_amount = NumberUtil.round(temp_settlement_jo.getDoubleValue("payment_amount"));
            temp_settlement_jo.put("payment_amount", payment_amount);
            // real_payment_amount is derived from the already rounded values. For example, payment
            // 60 and adjust 5 give 65.
            temp_settlement_jo.put("real_payment_amount", NumberUtil.round(payment_amount+adjust_amount));
            temp_settlement_jo.put("recive_amount", NumberUtil.round(temp_settlement_jo.getDoubleValue("recive_amount")));
            temp_settlement_jo.put("real_recive_amount", NumberUtil.round(temp_settlement_jo.getDoubleValue("real_recive_amount")));
            temp_settlement_jo.put("income_amount", NumberUtil.round(temp_settlement_jo.getDoubleValue("income_amount")));
            temp_settlement_jo.put("standard_amount", NumberUtil.round(temp_settlement_jo.getDoubleValue("standard_amount")));
            temp_settlement_jo.put("sales_amount", NumberUtil.round(temp_settlement_jo.getDoubleValue("sales_amount")));
            // list
            settlement_ja.add(temp_settlement_jo);
            // summary
            if (summary_settlement_jo==null) {
                // The first kept row is deep-copied through its JSON text because merge writes
                // into its first argument. Merging straight into the list entry would change that
                // row's figures.
                summary_settlement_jo = JSONObject.parseObject(temp_settlement_jo.toJSONString());
                continue;
            }
            summary_settlement_jo = merge.apply(summary_settlement_jo, temp_settlement_jo);// 汇总金额数据
        }
        if(summary_settlement_jo != null){
            // The summary starts as a copy of a member row, so the identity fields are removed and
            // only totals remain. If no row was kept, summary_info stays null.
            summary_settlement_jo.remove("user_id");
            summary_settlement_jo.remove("user_name");
        }
        report_data.put("summary_info", summary_settlement_jo);//汇总值
        report_data.put("list", settlement_ja);//列表数据
        return report_data;
    }

    /**
     * 获取数据合并 {@link #getData(String, String, String)} summary_info
     */
    public BinaryOperator<JSONObject> merge = (one, two) -> {
        // Adds the eight amount fields of two into one and returns one, mutated; two is left
        // unchanged. Every input and every sum passes through NumberUtil.round. getDoubleValue
        // reads a missing key as 0, so an absent field adds nothing.
        double one_payment_amount = NumberUtil.round(one.getDoubleValue("payment_amount"));
        double one_real_payment_amount = NumberUtil.round(one.getDoubleValue("real_payment_amount"));
        double one_real_recive_amount = NumberUtil.round(one.getDoubleValue("real_recive_amount"));
        double one_adjust_amount = NumberUtil.round(one.getDoubleValue("adjust_amount"));
        double one_recive_amount = NumberUtil.round(one.getDoubleValue("recive_amount"));
        double one_income_amount = NumberUtil.round(one.getDoubleValue("income_amount"));
        double one_standard_amount = NumberUtil.round(one.getDoubleValue("standard_amount"));
        double one_sales_amount = NumberUtil.round(one.getDoubleValue("sales_amount"));
        double two_payment_amount = NumberUtil.round(two.getDoubleValue("payment_amount"));
        double two_real_payment_amount = NumberUtil.round(two.getDoubleValue("real_payment_amount"));
        double two_real_recive_amount = NumberUtil.round(two.getDoubleValue("real_recive_amount"));
        double two_adjust_amount = NumberUtil.round(two.getDoubleValue("adjust_amount"));
        double two_recive_amount = NumberUtil.round(two.getDoubleValue("recive_amount"));
        double two_income_amount = NumberUtil.round(two.getDoubleValue("income_amount"));
        double two_standard_amount = NumberUtil.round(two.getDoubleValue("standard_amount"));
        double two_sales_amount = NumberUtil.round(two.getDoubleValue("sales_amount"));
        one.put("payment_amount", NumberUtil.round(one_payment_amount+two_payment_amount));
        one.put("real_payment_amount", NumberUtil.round(one_real_payment_amount+two_real_payment_amount));
        one.put("recive_amount", NumberUtil.round(one_recive_amount+two_recive_amount));
        one.put("adjust_amount", NumberUtil.round(one_adjust_amount+two_adjust_amount));
        one.put("real_recive_amount", NumberUtil.round(one_real_recive_amount+two_real_recive_amount));
        one.put("income_amount", NumberUtil.round(one_income_amount+two_income_amount));
        one.put("standard_amount", NumberUtil.round(one_standard_amount+two_standard_amount));
        one.put("sales_amount", NumberUtil.round(one_sales_amount+two_sales_amount));
        return one;
    };

}
