package kr.soltadex.order.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.order.service.SettlementService;
import kr.soltadex.order.service.common.SendMessage;
import kr.soltadex.order.service.common.UserTeamAuthority;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.BsonArray;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class SettlementServiceImpl implements SettlementService {

    private static final Logger log = LogManager.getLogger(SettlementServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    UserTeamAuthority userTeamAuthority;
    @Autowired
    RedisClient redisClient;
    @Autowired
    SendMessage sendMessage;

    @Override
    public DataResponse updateSettlementStatus(DataRequest request) {
        DataResponse response = new DataResponse();

        JSONObject data = request.getData();//参数
        if (data == null || data.isEmpty()) {
            log.error("param mast not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
            return response;
        }

        String user_id = data.getString("user_id");
        if (StringUtils.isNull(user_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
            return response;
        }

        String team_id = data.getString("team_id");
        if (StringUtils.isNull(team_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要结算的团队");
            return response;
        }

        String settlement_bill_item_id = data.getString("settlement_bill_item_id");
        if (StringUtils.isNull(settlement_bill_item_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要修改的结算单明细");
            return response;
        }

        JSONArray vouchers = data.getJSONArray("vouchers");
        if (vouchers == null || vouchers.isEmpty()) {
            log.error("vouchers can not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请上传支付评证");
            return response;
        }

        String remark = data.getString("remark");

        double adjustment_amount = data.getDoubleValue("adjust_amount");//调整金额

        JSONObject team_jo = null;
        try {
            team_jo = userTeamAuthority.getTeam(team_id, null);//获取团队信息
        } catch (Exception e) {
            log.error("get team error：" + e.getLocalizedMessage(), e);
        }

        if (team_jo == null) {//如果没有团队信息就报错
            log.error("not find team by id:" + team_id);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要设置团");
            return response;
        }

        boolean is_leader = user_id.equals(team_jo.getString("leader"));//当前用户是否是团队的团长
        if (!is_leader) {//不是当前团队的团长就直接返回
            log.error("only leader or admin can set");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长才能支付");
            return response;
        }

        String is_disposeing = null;

        try {
            is_disposeing = redisClient.getValueOps().getValueString(settlement_bill_item_id);//从缓存中获取key
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }

        if (StringUtils.isNotNull(is_disposeing)) {
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("正在支付，请勿重复操作");
        }

        try {
            redisClient.getValueOps().setValueStringWithExpire(settlement_bill_item_id, "Y", 5, TimeUnit.MINUTES);//5分钟后过期
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }

        BasicDBObject query = new BasicDBObject();
        try {
            query.put("_id", new ObjectId(settlement_bill_item_id));
        } catch (Exception e) {
            log.error("string to object error:" + e.getLocalizedMessage(), e);
        }//查询条件

        BasicDBObject show_key = new BasicDBObject();
        show_key.put("status", "1");
        show_key.put("team_member_commissioms_orders", "1");
        show_key.put("settlement_bill_id", "1");
        show_key.put("amount", "1");
        show_key.put("adjustment_amount", "1");
        show_key.put("product_amount", "1");
        show_key.put("team_id", "1");
        show_key.put("settlement_bill_id", "1");
        show_key.put("settlement_user_id", "1");
        show_key.put("settlement_team_id", "1");
        show_key.put("type", "1");
        show_key.put("is_send", "1");
        show_key.put("begin_date", "1");
        show_key.put("end_date", "1");

        DBObject db_object = null;

        try {
            db_object = mongoTemplate.getCollection("slm_settlement_bill_item").findOne(query, show_key);
        } catch (Exception e) {
            log.error("get by:" + query + " error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("未获取到结算明细");
        }

        if (db_object == null) {
            log.error("not find by" + query);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("未获取到结算明细");
            try {
                redisClient.getValueOps().remove(settlement_bill_item_id);
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            return response;
        }

        JSONObject settlement_item = JSONObject.parseObject(JSON.toJSONString(db_object.toMap()));
        if (settlement_item == null || settlement_item.isEmpty()) {
            log.error("to jsonobject is null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("未获取到结算明细");
            try {
                redisClient.getValueOps().remove(settlement_bill_item_id);
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            return response;
        }

        if (!team_id.equals(settlement_item.getString("team_id"))) {//结算明细不属于当前团队
            log.error("settlement item:" + settlement_bill_item_id + " not belong to team:" + team_id);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长才能支付");
            try {
                redisClient.getValueOps().remove(settlement_bill_item_id);
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            return response;
        }

        String status = settlement_item.getString("status");//状态 2已支付
        if ("2".equals(status)) {
            log.error("settlements already pay");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("不能重复支付");
            try {
                redisClient.getValueOps().remove(settlement_bill_item_id);
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            return response;
        }

        BasicDBObject inc_dbobject = null;
        BasicDBObject update_data = null;
        List<DBObject> update_list = new ArrayList<>();
        List<DBObject> slm_settlement_bill_item_list = new ArrayList<>();
        List<DBObject> settlement_item_update_list = new ArrayList<>();
        JSONObject temp_update_order = null;
        JSONArray update_order_array = new JSONArray();
        BasicDBObject update_order_data = new BasicDBObject();
        JSONArray order_array = settlement_item.getJSONArray("team_member_commissioms_orders");
        //获取之前的明细收益 不加调整金额 用来计算调整金额的分摊比例
        double commission_amount = NumberUtil.round(settlement_item.getDoubleValue("amount"));

        if (order_array != null && !order_array.isEmpty()) {
            int order_size = order_array.size();
            update_order_data.put("$set", new BasicDBObject("productList.$.commission_status", "3"));
            String order_id = null;
            JSONObject temp_order_info = null;
            JSONArray commission_array = null;
            JSONObject commission_info = null;
            int commission_count = 0;
            double sum_commission_amount = 0d;//累加的佣金
            double temp_commission_amount = 0d;
            double temp_adjust_amount = 0d;
            double sum_adjust_amount = 0d;//累加的调整金额
            double sum_order_adjust_amount = 0d;//当前订单累计的调整金额
            double settlement_amount = NumberUtil.round(settlement_item.getDoubleValue("amount"));
            double real_payment_amount = 0d;
            String tmc_id = null;
            BasicDBObject temp_update_query = null;
            BasicDBObject temp_update_data = null;
            BasicDBObject temp_update_item = null;
            for (int i = 0; i < order_size; i++) {//订单列表
                temp_order_info = order_array.getJSONObject(i);
                if (temp_order_info == null || temp_order_info.isEmpty()) {
                    log.error("order:" + order_array + " index:" + i + " data is null");
                    continue;
                }

                order_id = temp_order_info.getString("order_id");
                if (StringUtils.isNull(order_id)) {
                    log.error(temp_order_info + " order_id is null");
                    continue;
                }

                commission_array = temp_order_info.getJSONArray("c_p_array");
                if (commission_array == null || commission_array.isEmpty()) {
                    log.error(temp_order_info + " c_p_array data is null");
                    continue;
                }
                sum_order_adjust_amount = 0d;
                commission_count = commission_array.size();
                for (int j = 0; j < commission_count; j++) {//订单中的商品佣金列表
                    commission_info = commission_array.getJSONObject(j);
                    if (commission_info == null || commission_info.isEmpty()) {
                        log.error(commission_array + " index:" + j + " data is null");
                        continue;
                    }
                    temp_commission_amount = NumberUtil.round(commission_info.getDoubleValue("amount"));
                    if (adjustment_amount != 0 && temp_commission_amount != 0) {
                        //如果是被分摊的最后一条要用这笔金额 - 已经被分摊的金额
                        sum_commission_amount = NumberUtil.round(sum_commission_amount + temp_commission_amount);
                        //减去调整金额是之前调整金额的"总金额"进行分摊
                        if (settlement_amount == sum_commission_amount) {
                            temp_adjust_amount = NumberUtil.round(adjustment_amount - sum_adjust_amount);
                        } else {
                            temp_adjust_amount = NumberUtil.round((temp_commission_amount * adjustment_amount) / commission_amount);//分摊调整金额
                        }
                    } else {
                        temp_adjust_amount = 0d;
                    }
                    sum_adjust_amount = NumberUtil.round(sum_adjust_amount + temp_adjust_amount);//累计已分摊的调整金额
                    sum_order_adjust_amount = NumberUtil.round(sum_order_adjust_amount + temp_adjust_amount);
                    real_payment_amount = NumberUtil.round(temp_commission_amount + temp_adjust_amount);
                    //调整收益
                    temp_update_order = new JSONObject();
                    temp_update_order.put("order_id", order_id);
                    temp_update_order.put("product_id", commission_info.getString("p_id"));
                    update_order_array.add(temp_update_order);
                    temp_update_query = new BasicDBObject();
                    temp_update_query.put("_id", new ObjectId(commission_info.getString("c_id")));
                    temp_update_item = new BasicDBObject();
                    temp_update_item.put("status", "3");
                    temp_update_item.put("adjust_amount", temp_adjust_amount);
                    update_data = new BasicDBObject("$set", temp_update_item);
                    temp_update_data = new BasicDBObject();
                    temp_update_data.put("q", temp_update_query);
                    temp_update_data.put("u", update_data);
                    temp_update_data.put("upsert", true);
                    temp_update_data.put("multi", false);
                    update_list.add(temp_update_data);
                    if ("team".equals(settlement_item.getString("type"))) {
                        temp_update_query = new BasicDBObject();
                        temp_update_query.put("team_member_commission_id", commission_info.getString("c_id"));
                        temp_update_item = new BasicDBObject();
                        temp_update_item.put("is_recive_parent_amount", "Y");
                        temp_update_item.put("parent_recive_amount", real_payment_amount);
                        temp_update_data = new BasicDBObject();
                        temp_update_data.put("q", temp_update_query);
                        temp_update_data.put("u", new BasicDBObject("$set", temp_update_item));
                        temp_update_data.put("upsert", true);
                        temp_update_data.put("multi", false);
                        update_list.add(temp_update_data);
                    }

                    tmc_id = commission_info.getString("tmc_id");
                    if (StringUtils.isNotNull(tmc_id) && real_payment_amount != 0) {
                        temp_update_query = new BasicDBObject();
                        temp_update_query.put("_id", new ObjectId(tmc_id));
                        temp_update_item = new BasicDBObject();
                        update_data = new BasicDBObject();
                        temp_update_item.put("real_payment_amount", real_payment_amount);
                        if (temp_adjust_amount != 0) {
                            inc_dbobject = new BasicDBObject("income_amount", -temp_adjust_amount);
                            update_data.put("$inc", inc_dbobject);
                        }
                        update_data.put("$set", temp_update_item);
                        temp_update_data = new BasicDBObject();
                        temp_update_data.put("q", temp_update_query);
                        temp_update_data.put("u", update_data);
                        temp_update_data.put("upsert", true);
                        temp_update_data.put("multi", false);
                        update_list.add(temp_update_data);
                    }

                    if ("team".equals(settlement_item.getString("type")) && real_payment_amount != 0) {
                        temp_update_query = new BasicDBObject();
                        temp_update_query.put("team_member_commissioms_orders.c_p_array.tmc_id", commission_info.getString("c_id"));
                        inc_dbobject = new BasicDBObject();
                        inc_dbobject.put("real_recive_amount", real_payment_amount);
                        inc_dbobject.put("team_member_commissioms_orders.$.real_recive_amount", real_payment_amount);
                        if (temp_adjust_amount != 0) {
                            inc_dbobject.put("parent_income_amount", temp_adjust_amount);
                            inc_dbobject.put("team_member_commissioms_orders.$.parent_income_amount", temp_adjust_amount);
                        }
                        update_data = new BasicDBObject("$inc", inc_dbobject);
                        temp_update_data = new BasicDBObject();
                        temp_update_data.put("q", temp_update_query);
                        temp_update_data.put("u", update_data);
                        temp_update_data.put("upsert", true);
                        temp_update_data.put("multi", false);
                        settlement_item_update_list.add(temp_update_data);
                    }

                    if (StringUtils.isNotNull(tmc_id)) {
                        temp_update_query = new BasicDBObject();
                        temp_update_query.put("team_member_commissioms_orders.c_p_array.c_id", tmc_id);
                        inc_dbobject = new BasicDBObject();
                        inc_dbobject.put("real_payment_amount", real_payment_amount);
                        inc_dbobject.put("team_member_commissioms_orders.$.real_payment_amount", real_payment_amount);
                        if (temp_adjust_amount != 0) {
                            inc_dbobject.put("income_amount", -temp_adjust_amount);
                            inc_dbobject.put("team_member_commissioms_orders.$.income_amount", -temp_adjust_amount);
                        }
                        temp_update_data = new BasicDBObject();
                        temp_update_data.put("q", temp_update_query);
                        temp_update_data.put("u", new BasicDBObject("$inc", inc_dbobject));
                        temp_update_data.put("upsert", true);
                        temp_update_data.put("multi", false);
                        settlement_item_update_list.add(temp_update_data);
                    }
                }
                //累计调整金额
                if (sum_order_adjust_amount != 0) {
                    temp_order_info.put("income_amount", NumberUtil.round(temp_order_info.getDoubleValue("income_amount") + sum_order_adjust_amount));//收益增加调整金额
                    temp_order_info.put("parent_income_amount", NumberUtil.round(temp_order_info.getDoubleValue("parent_income_amount") - sum_order_adjust_amount));//上级收益减少调整金额
                    temp_order_info.put("adjust_amount", sum_order_adjust_amount);//收益调整金额
                }
            }
        }

        BasicDBObject update_query = new BasicDBObject();
        update_query.put("_id", new ObjectId(settlement_bill_item_id));

        BasicDBObject update_item = new BasicDBObject();
        update_data = new BasicDBObject("$set", update_item);
        update_item.put("status", "2");
        update_item.put("vouchers", vouchers);
        update_item.put("adjust_amount", adjustment_amount);
        if (adjustment_amount != 0) {
            inc_dbobject = new BasicDBObject("parent_income_amount", -adjustment_amount);
            inc_dbobject.put("income_amount", adjustment_amount);
            update_data.put("$inc", inc_dbobject);
        }

        if (StringUtils.isNotNull(remark)) {
            update_item.put("remark", remark);
        }

        update_item.put("is_send", "Y");
        if (order_array != null) {
            update_item.put("team_member_commissioms_orders", BsonArray.parse(order_array.toJSONString()));
        }

        BasicDBObject update_bill_query = new BasicDBObject();
        try {
            update_bill_query.put("_id", new ObjectId(StringUtils.valueOf(db_object.get("settlement_bill_id"))));
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }//查询条件

        BasicDBObject update_bill_item = new BasicDBObject();
        inc_dbobject = new BasicDBObject();
        inc_dbobject.put("amount", NumberUtil.round(commission_amount + adjustment_amount));
        update_bill_item.put("modifier_id", user_id);
        update_bill_item.put("modified_date", TimeUtils.getTime(System.currentTimeMillis()));
        BasicDBObject update_bill_data = new BasicDBObject();
        update_bill_data.put("$set", update_bill_item);
        update_bill_data.put("$inc", inc_dbobject);

        try {
            mongoTemplate.getCollection("slm_settlement_bill").update(update_bill_query, update_bill_data);
            mongoTemplate.getCollection("slm_settlement_bill_item").update(update_query, update_data);
            //调整收益
            if (update_order_array != null || update_order_array.size() > 0) {
                changeOrderCommissionStatus(update_order_array, "3");
            }
            batchUpdate("def_team_member_commission", update_list);
            batchUpdate("slm_settlement_bill_item", settlement_item_update_list);

        } catch (Exception e) {
            log.error("update query:" + update_query + " update:" + update_data + " error:" + e.getLocalizedMessage(), e);
        }


        try {
            redisClient.getValueOps().remove(settlement_bill_item_id);
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        response.setStatus(Status.SUCCESS).setCode("0").setMsg("更新成功");
        //发送消息通知
        String is_send = settlement_item.getString("is_send");
        if ("Y".equalsIgnoreCase(is_send)) {//如果已经发送过了就不再发送
            log.debug("already send message");
            return response;
        }

        try {
            JSONObject content = new JSONObject();

            String settlement_team_id = StringUtils.valueOf(db_object.get("settlement_team_id"));
            content.put("team_id", settlement_team_id);
            content.put("settlement_bill_id", db_object.get("settlement_bill_id"));
            content.put("settlement_bill_item_id", settlement_bill_item_id);
            content.put("sales_amount_sum", db_object.get("product_amount"));
            content.put("commission_sum", commission_amount + adjustment_amount);
            content.put("short_message", db_object.get("begin_date") + "至" + db_object.get("end_date") + "收益已结算");

            String type = StringUtils.valueOf(db_object.get("type"));

            JSONObject team_info = userTeamAuthority.getTeam(settlement_team_id, null);
            if (team_info != null && !team_info.isEmpty()) {
                content.put("team_name", team_info.getString("name"));
            }

            JSONObject param = new JSONObject();
            param.put("type", "2002");//消息类型
            param.put("user_id", db_object.get("settlement_user_id"));//结算用户ID
            param.put("message_content", content);
            //发送消息
            sendMessage.sendBackground(param);
        } catch (Exception e) {
            log.error("send message error:" + e.getLocalizedMessage(), e);
        }

        return response;
    }

}
