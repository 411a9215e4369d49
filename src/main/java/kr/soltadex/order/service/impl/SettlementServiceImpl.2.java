package kr.soltadex.order.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.order.entity.SettlementBill;
import kr.soltadex.order.entity.SettlementBillItem;
import kr.soltadex.order.service.SettlementService;
import kr.soltadex.order.service.common.UserTeamAuthority;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * 进行佣金结算相关处理
 */
@Service
public class SettlementServiceImpl implements SettlementService {

    private static final Logger log = LogManager.getLogger(SettlementServiceImpl.class);
    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    UserTeamAuthority userTeamAuthority;

    @Override
    public DataResponse orderSettlement(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();

        //step:1 获取json data
        JSONObject data = dataRequest.getData();
        if (data == null || data.isEmpty()) {
            log.error("param mast not be null");
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
        }

        //step:2 基础参数的检查和获取
        String settlement_bill_id = data.getString("settlement_bill_id");
        if (StringUtils.isNull(settlement_bill_id)) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单");
        }

        //step:3 获取settlement_bill
        Query settlement_bill_query = new Query(Criteria.where("_id").is(new ObjectId(settlement_bill_id)));
        SettlementBill settlement_bill = null;
        try {
            settlement_bill = mongoTemplate.findOne(settlement_bill_query, SettlementBill.class);
        } catch (Exception e) {
            log.error("get settlement_bill by:" + settlement_bill_query + " error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取结算单失败");
        }
        if (settlement_bill == null) {
            log.error("not find settlement bill by:" + settlement_bill_query);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("未获取到结算单");
        }

        //step:4 判断是否已结算
        if ("2".equals(settlement_bill.getStatus())) {
            log.error("id:" + settlement_bill_id + " alerady settlement");
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("不能重复结算");
        }

        //step:5 获取team_childs和team_members
        JSONArray team_childs = settlement_bill.getTeam_childs();
        JSONArray team_members = settlement_bill.getTeam_members();
        // At least one of the two lists must be non-empty. Either list alone is enough.
        if ((team_childs == null || team_childs.isEmpty())
                && (team_members == null || team_members.isEmpty())) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请选择结算子团队或团员");
        }
        JSONObject team_jo = null;
        SettlementBillItem temp_s_b_i = null;
        List<SettlementBillItem> settlement_bill_item_array = new ArrayList<>();
        Map<String, Object> map = null;
        Object _id = null;
        int data_length = 0;
        JSONObject temp_jo = null;
        JSONObject commission_info = null;
        JSONArray commission_id = new JSONArray();
        BasicDBObject commission_query = new BasicDBObject();
        String parent_team_id = null;
        String temp_team_id = null;
        String temp_user_id = null;
        DBCursor db_cursor = null;
        DBObject db_object = null;
        BasicDBObject temp_update_item = null;
        BasicDBObject temp_update_data = null;
        String order_id = null;
        String sbi_key = null;
        String commission_key = null;
        Map<String, JSONObject> sbi_order_map = new HashMap<>();
        Map<String, SettlementBillItem> sbi_map = new HashMap<>();
        //step:5.1 商品的佣金信息重复与否验证map，key是commission id,value:为1
        Map<String, String> commission_map = new HashMap<>();
        // Appending 23:59:59 makes the upper bound cover the whole last day. Dates are compared as
        // strings, so a date-only begin value sorts before any datetime on that day. For example,
        // an end date D gives the range begin_date to "D 23:59:59".
        String end_datetime = settlement_bill.getEnd_date() + " 23:59:59";
        long bill_item_count = 0;
        BasicDBObject settlement_bill_item_query = new BasicDBObject();
        BasicDBObject datetime_query = new BasicDBObject();
        datetime_query.put("$gte", settlement_bill.getBegin_date());
        datetime_query.put("$lte", end_datetime);
        boolean is_success = false;
        long team_commission_count = 0, member_commission_count = 0;
        JSONObject settlement_commissstion = new JSONObject();
        JSONArray message_param_array = new JSONArray();
        JSONArray updateOrderArray = new JSONArray();

        //step:6 遍历team_childs获取def_team_member_commission
        if (team_childs != null && !team_childs.isEmpty()) {
            JSONObject temp_team_info = null;
            data_length = team_childs.size();
            for (int i = 0; i < data_length; i++) {
                temp_jo = team_childs.getJSONObject(i);
                // An empty entry aborts the whole calculation before anything is written.
                if (temp_jo == null || temp_jo.isEmpty()) {
                    log.error("team child:" + team_childs + "index:" + i + " data is null");
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                temp_team_id = temp_jo.getString("from_team_id");
                if (StringUtils.isNull(temp_team_id)) {
                    log.error("data:" + temp_jo + " team id is null");
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                // The team's leader, not the entry itself, is the user whose commissions are
                // settled for a child team.
                temp_team_info = userTeamAuthority.getTeam(temp_team_id, null);
                if (temp_team_info == null || temp_team_info.isEmpty()) {
                    log.error("data is null");
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                parent_team_id = temp_jo.getString("to_team_id");
                temp_user_id = temp_team_info.getString("leader");
                if (StringUtils.isNull(temp_user_id)) {
                    log.error("team:" + temp_team_info + "leader is null");
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                //step:6.1检查是否有重复结算
                settlement_bill_item_query.clear();
                settlement_bill_item_query.put("settlement_bill_id", settlement_bill_id);
                settlement_bill_item_query.put("settlement_team_id", temp_team_id);
                settlement_bill_item_query.put("settlement_user_id", temp_user_id);
                settlement_bill_item_query.put("type", "team");
                try {
                    // An existing bill item for this bill, team, leader and type means this team
                    // was settled in an earlier run, so it is skipped. On a count error the
                    // previous count value is kept.
                    bill_item_count = mongoTemplate.getCollection("slm_settlement_bill_item").getCount(settlement_bill_item_query);
                } catch (Exception e) {
                    log.error("get item by:" + settlement_bill_item_query + " error:" + e.getLocalizedMessage(), e);
                }
                if (bill_item_count > 0) {
                    log.error("settlement id:" + settlement_bill_id + " settlement team id:" + temp_team_id + " already settlement");
                    continue;
                }
                //step:6.2查询单条团队下的所有团队商品佣金信息
                commission_query.clear();
                // from_team_id holds the entry's to_team_id, so only commissions the child team
                // earns toward that parent are picked up.
                commission_query.put("from_team_id", parent_team_id);
                commission_query.put("team_id", temp_team_id);
                commission_query.put("user_id", temp_user_id);
                commission_query.put("type", "team");
                commission_query.put("status", "1");
                commission_query.put("order_datetime", datetime_query);
                try {
                    db_cursor = mongoTemplate.getCollection("def_team_member_commission").find(commission_query);
                } catch (Exception e) {
                    log.error("get data by:" + commission_query + " error:" + e.getLocalizedMessage(), e);
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                if (db_cursor == null) {
                    log.error("not find data:" + commission_query);
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                // Entries with no open commission (status "1") in the date range are skipped
                // without creating an item.
                long temp_count = db_cursor.count();
                if (temp_count <= 0) {
                    log.info("not find commission by:" + commission_query);
                    continue;
                }
                // This only feeds the greater-than-zero checks at step 8 and step 9.
                team_commission_count = temp_count;
                // One bill item per team, keyed as team id plus "_team". A team that appears again
                // in team_childs reuses and adds to the same item instead of creating a new one.
                sbi_key = temp_team_id + "_team";
                if (sbi_map.containsKey(sbi_key)) {
                    temp_s_b_i = sbi_map.get(sbi_key);
                } else {
                    temp_s_b_i = new SettlementBillItem();
                    //结算商品信息：类型（团队和个人）、父团队id
                    temp_s_b_i.setType("team");
                    temp_s_b_i.setParent_team_id(parent_team_id);
                    //结算团队信息：团队结算人id、团队id
                    temp_s_b_i.setSettlement_team_id(temp_team_id);
                    temp_s_b_i.setSettlement_user_id(temp_user_id);
                }
                // is_success tells whether at least one row of this entry was settled, which
                // decides whether a message is queued.
                is_success = false;
                while (db_cursor.hasNext()) {
                    db_object = db_cursor.next();
                    _id = db_object.get("_id");
                    // The Mongo _id is moved to a string "id" field before the record is converted
                    // to JSON.
                    map = db_object.toMap();
                    map.remove("_id");
                    map.put("id", _id.toString());
                    order_id = StringUtils.valueOf(db_object.get("order_id"));
                    // Rows without an order_id are skipped and not added to commission_id, so
                    // their status stays unchanged.
                    if (StringUtils.isNull(order_id)) {
                        log.error("commission info:" + db_object.toString() + " order id can not be null");
                        continue;
                    }
                    // commission_map is shared by the team and member loops, so one commission
                    // record is settled at most once per call. Its id is still added to
                    // commission_id, so the final status update covers it too.
                    if (commission_map.containsKey(_id.toString())) {
                        //商品的佣金信息已经进行了结算操作，不再进行本次的结算操作
                        log.error("commission info:" + db_object.toString() + " already settlement");
                        commission_id.add(_id);
                        continue;
                    }
                    commission_info = JSONObject.parseObject(JSON.toJSONString(map));
                    if (commission_info == null || commission_info.isEmpty()) {
                        log.error("commission info is null");
                        continue;
                    }
                    // The key is order_product_team_type, for example "o1_p9_t3_team". It stops
                    // two different commission records for the same order line, team and type from
                    // both being settled.
                    commission_key = new StringBuffer(commission_info.getString("order_id"))
                            .append("_")
                            .append(commission_info.getString("product_id"))
                            .append("_")
                            .append(commission_info.getString("team_id"))
                            .append("_")
                            .append(commission_info.getString("type"))
                            .toString();
                    if (settlement_commissstion.containsKey(commission_key)) {
                        log.error("already settlement");
                        continue;
                    }
                    // The key is marked before settlementsBillItem runs, so if that call throws,
                    // later records with the same key are skipped as well. Those records are not
                    // added to commission_id and keep their status.
                    settlement_commissstion.put(commission_key, "1");
                    try {
                        settlementsBillItem(settlement_bill, temp_s_b_i, commission_info, sbi_order_map);
                        is_success = true;
                        // The item is registered and collected only after its first successful
                        // settlement, so an item whose rows all fail is never inserted.
                        if (!sbi_map.containsKey(sbi_key)) {
                            sbi_map.put(sbi_key, temp_s_b_i);
                            //收集结算单明细
                            settlement_bill_item_array.add(temp_s_b_i);
                        }
                        commission_map.put(_id.toString(), "1");
                        commission_id.add(_id);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("order_id", commission_info.getString("order_id"));
                        jsonObject.put("product_id", commission_info.getString("product_id"));
                        updateOrderArray.add(jsonObject);
                    } catch (Exception e) {
                        log.error(" error:" + e.getLocalizedMessage(), e);
                        continue;
                    }
                }
                // One type 2001 message per settled entry, addressed to the team leader. The
                // commission sum is the item's running amount at this point.
                if (is_success) {
                    //收集消息参数
                    JSONObject message_content = new JSONObject();
                    message_content.put("team_id", temp_team_id);
                    message_content.put("settlement_bill_id", settlement_bill_id);
                    // This relies on the item already having an _id at this point, before
                    // insertAll runs. A null id here would throw outside any try.
                    message_content.put("settlement_bill_item_id", temp_s_b_i.get_id().toString());
                    message_content.put("short_message", "结算单计算完成");
                    message_content.put("sales_amount_sum", 0);
                    message_content.put("commission_sum", temp_s_b_i.getAmount());
                    JSONObject message_param = new JSONObject();
                    message_param.put("type", "2001");
                    message_param.put("user_id", temp_user_id);
                    message_param.put("message_content", message_content);
                    message_param_array.add(message_param);
                }
            }
        }
        //step:7 遍历team_members获取def_team_member_commission
        if (team_members != null && !team_members.isEmpty()) {
            data_length = team_members.size();
            for (int i = 0; i < data_length; i++) {
                temp_jo = team_members.getJSONObject(i);
                if (temp_jo == null || temp_jo.isEmpty()) {
                    log.error("team member:" + team_members + "index:" + i + " data is null");
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                // Member entries carry both user_id and team_id directly, and a missing one aborts
                // the call.
                temp_user_id = temp_jo.getString("user_id");
                if (StringUtils.isNull(temp_user_id)) {
                    log.error("data:" + temp_jo + " user id is null");
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                temp_team_id = temp_jo.getString("team_id");
                if (StringUtils.isNull(temp_team_id)) {
                    log.error("data:" + temp_jo + " team id is null");
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                //step:7.1 检查是否有重复结算
                settlement_bill_item_query.clear();
                settlement_bill_item_query.put("settlement_bill_id", settlement_bill_id);
                settlement_bill_item_query.put("settlement_team_id", temp_team_id);
                settlement_bill_item_query.put("settlement_user_id", temp_user_id);
                // Personal items are checked separately from team items, so the same user can hold
                // both kinds on one bill.
                settlement_bill_item_query.put("type", "personal");
                try {
                    bill_item_count = mongoTemplate.getCollection("slm_settlement_bill_item").getCount(settlement_bill_item_query);
                } catch (Exception e) {
                    log.error("get item by:" + settlement_bill_item_query + " error:" + e.getLocalizedMessage(), e);
                }
                if (bill_item_count > 0) {
                    log.error("settlement id:" + settlement_bill_id + " settlement user id:" + temp_user_id + " already settlement");
                    continue;
                }
                //step:7.2 查询团员在该团队下的所有个人商品佣金信息
                commission_query.clear();
                commission_query.put("team_id", temp_team_id);
                commission_query.put("user_id", temp_user_id);
                commission_query.put("type", "personal");
                commission_query.put("status", "1");
                commission_query.put("order_datetime", datetime_query);
                try {
                    db_cursor = mongoTemplate.getCollection("def_team_member_commission").find(commission_query);
                } catch (Exception e) {
                    log.error("get data by:" + commission_query + " error:" + e.getLocalizedMessage(), e);
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                if (db_cursor == null) {
                    log.error("not find data:" + commission_query);
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                long temp_count = db_cursor.count();
                if (temp_count <= 0) {
                    log.info("not find commission by:" + commission_query);
                    continue;
                }
                member_commission_count += temp_count;
                // Personal items are keyed by user only, so one user listed under several teams
                // shares a single item. That item keeps the team of its first entry.
                sbi_key = temp_user_id + "_personal";
                if (sbi_map.containsKey(sbi_key)) {
                    temp_s_b_i = sbi_map.get(sbi_key);
                } else {
                    temp_s_b_i = new SettlementBillItem();
                    //结算商品信息：类型（团队和个人）、父团队id
                    temp_s_b_i.setType("personal");
                    // For a personal item the parent team is the member's own team.
                    temp_s_b_i.setParent_team_id(temp_team_id);
                    //结算团队信息：团队结算人id、团队id
                    temp_s_b_i.setSettlement_team_id(temp_team_id);
                    temp_s_b_i.setSettlement_user_id(temp_user_id);
                }
                is_success = false;
                while (db_cursor.hasNext()) {
                    db_object = db_cursor.next();
                    _id = db_object.get("_id");
                    map = db_object.toMap();
                    map.remove("_id");
                    map.put("id", _id.toString());
                    order_id = StringUtils.valueOf(db_object.get("order_id"));
                    if (StringUtils.isNull(order_id)) {
                        log.error("commission info:" + db_object.toString() + " order id can not be null");
                        continue;
                    }
                    if (commission_map.containsKey(_id.toString())) {
                        //商品的佣金信息已经进行了结算操作，不再进行本次的结算操作
                        log.error("commission info:" + db_object.toString() + " already settlement");
                        commission_id.add(_id);
                        continue;
                    }
                    commission_info = JSONObject.parseObject(JSON.toJSONString(map));
                    if (commission_info == null || commission_info.isEmpty()) {
                        log.error("commission info data is null");
                        continue;
                    }
                    commission_key = new StringBuffer(commission_info.getString("order_id"))
                            .append("_")
                            .append(commission_info.getString("product_id"))
                            .append("_")
                            .append(commission_info.getString("team_id"))
                            .append("_")
                            .append(commission_info.getString("type"))
                            .toString();
                    if (settlement_commissstion.containsKey(commission_key)) {
                        log.error("already settlement");
                        continue;
                    }
                    settlement_commissstion.put(commission_key, "1");
                    try {
                        settlementsBillItem(settlement_bill, temp_s_b_i, commission_info, sbi_order_map);
                        is_success = true;
                        if (!sbi_map.containsKey(sbi_key)) {
                            sbi_map.put(sbi_key, temp_s_b_i);
                            //收集结算单明细
                            settlement_bill_item_array.add(temp_s_b_i);
                        }
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("order_id", commission_info.getString("order_id"));
                        jsonObject.put("product_id", commission_info.getString("product_id"));
                        updateOrderArray.add(jsonObject);
                        commission_id.add(_id);
                        commission_map.put(_id.toString(), "1");
                    } catch (Exception e) {
                        log.error(" error:" + e.getLocalizedMessage(), e);
                        continue;
                    }
                }
                // The message goes to the member, with the same shape as the team message.
                if (is_success) {
                    //收集消息参数
                    JSONObject message_content = new JSONObject();
                    message_content.put("team_id", temp_team_id);
                    message_content.put("settlement_bill_id", settlement_bill_id);
                    message_content.put("settlement_bill_item_id", temp_s_b_i.get_id().toString());
                    message_content.put("short_message", "结算单计算完成");
                    message_content.put("sales_amount_sum", 0);
                    message_content.put("commission_sum", temp_s_b_i.getAmount());
                    JSONObject message_param = new JSONObject();
                    message_param.put("type", "2001");
                    message_param.put("user_id", temp_user_id);
                    message_param.put("message_content", message_content);
                    message_param_array.add(message_param);
                }
            }
        }
        //step:8 判断是否进行结算操作
        if (settlement_bill_item_array.size() <= 0 && (team_commission_count > 0 || member_commission_count > 0)) {
            //未获取到数据
            log.error("not find data");
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("结算单计算失败");
        }
        //step:9 更新结算单、插入结算单明细并更新佣金状态
        String current_datetime = TimeUtils.getTime(System.currentTimeMillis());
        // The $in list holds every commission id settled or found already settled in this call,
        // across both loops.
        BasicDBObject update_query = new BasicDBObject("_id", new BasicDBObject("$in", commission_id));
        BasicDBObject update_bill_query = new BasicDBObject();
        update_bill_query.put("_id", new ObjectId(settlement_bill_id));
        BasicDBObject update_bill_data = new BasicDBObject();
        BasicDBObject update_bill_item = new BasicDBObject();
        //结算单的状态为：已结算
        update_bill_item.put("status", "2");
        update_bill_item.put("modified_date", current_datetime);
        // Double.valueOf runs outside the try below, so a null or non-numeric commission amount
        // throws out of this method instead of returning a failure response.
        update_bill_item.put("commission_amount", Double.valueOf(settlement_bill.getCommission_amount()));
        update_bill_data.put("$set", update_bill_item);
        try {
            //step:9.1 更新结算单的状态和更新时间、结算单的佣金金额
            if (team_commission_count > 0 || member_commission_count > 0) {
                if (settlement_bill_item_array.size() > 0) {
                    mongoTemplate.getCollection("slm_settlement_bill").update(update_bill_query, update_bill_data);
                    dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("结算单计算成功");
                }
            } else {
                mongoTemplate.getCollection("slm_settlement_bill").update(update_bill_query, update_bill_data);
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("结算单计算成功");
            }
            // The writes run in this order: bill status, then items, then commission status, then
            // order status. An exception partway through leaves the earlier writes in place,
            // including status "2" on the bill, which then blocks any rerun at step 4.
            if (settlement_bill_item_array.size() > 0) {
                //step:9.2 插入结算单明细
                mongoTemplate.insertAll(settlement_bill_item_array);
                //step:9.3 更新def_team_member_commission和订单商品的佣金状态为2（已结算）
                changeTeamMemberCommissionStatus(update_query, "2");
                changeOrderCommissionStatus(updateOrderArray, "2");
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("结算单计算成功");
            }
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("结算单计算失败");
        }
        return dataResponse;
    }

}
