package kr.soltadex.order.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.order.entity.SettlementBill;
import kr.soltadex.order.entity.SettlementBillItem;
import kr.soltadex.order.service.SettlementService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class SettlementServiceImpl implements SettlementService {

    private static final Logger log = LogManager.getLogger(SettlementServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Override
    public DataResponse sendSettlementItem(DataRequest request){
        DataResponse response = new DataResponse();

        JSONObject data = request.getData();
        if(data == null || data.isEmpty()){
            log.error("param mast not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
            return response;
        }

        //操作的用户id
        String user_id = data.getString("user_id");
        if(StringUtils.isNull(user_id)){
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
            return response;
        }

        //团队id
        String team_id = data.getString("team_id");
        if(StringUtils.isNull(team_id)){
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要结算的团队");
            return response;
        }

        JSONArray ids = data.getJSONArray("ids");
        if(ids == null || ids.isEmpty()){
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要发送的结算单明细");
            return response;
        }

        int count = ids.size();
        String temp_bill_id = null;
        JSONArray settlement_bill_item_id_array = new JSONArray();
        for(int i = 0; i < count; i++){
            temp_bill_id = ids.getString(i);
            if(StringUtils.isNull(temp_bill_id)){
                log.error("settlement id can not be null");
                continue;
            }

            try {
                settlement_bill_item_id_array.add(new ObjectId(temp_bill_id));
            }catch (Exception e){
                log.error("string:" + temp_bill_id + " to objectid error:" + e.getLocalizedMessage(), e);
            }
        }

        if(settlement_bill_item_id_array.isEmpty()){
            log.error("update id can not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要发送的结算单明细");
            return response;
        }

        BasicDBObject update_query = new BasicDBObject();
        update_query.put("_id", new BasicDBObject("$in", settlement_bill_item_id_array));
        BasicDBObject update_data = new BasicDBObject("$set", new BasicDBObject("is_send", "Y"));

        try {
            mongoTemplate.getCollection("slm_settlement_bill_item").updateMulti(update_query, update_data);
            response.setStatus(Status.SUCCESS).setCode("0").setMsg("发送成功");
        }catch (Exception e){
            log.error("update by:" + update_query + " by update:" + update_data + " error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("发送失败");
        }

        return response;
    }

    private void settlementsBillItem(SettlementBill sb, SettlementBillItem sbi, JSONObject commission_info, Map<String, JSONObject> sbi_order_map){
        if(sb == null) {
            log.error("SettlementBill bean can not be null");
            throw new CommonException("结算数据不能为空");
        }
        if(sbi == null){
            log.error("SettlementBillItem bean can not be null");
            throw new CommonException("结算明细不能为空");
        }
        if (commission_info == null || commission_info.isEmpty()) {
            log.error("commission_info can not be null");
            throw new CommonException("提成数据不能为空");
        }
        String order_id = commission_info.getString("order_id");
        if(StringUtils.isNull(order_id)){
            log.error("commission info:" + commission_info + " order id can not be null");
            throw new CommonException("提成单中订单ID为空");
        }
        BasicDBObject db_query = new BasicDBObject("order_id", order_id);
        BasicDBObject show_key = new BasicDBObject("logistics_time", "1");
        show_key.put("order_status", "1");
        show_key.put("logistics_time", "1");
        DBObject db_object = null;
        try{
            db_object = mongoTemplate.getCollection("def_order").findOne(db_query, show_key);
        }catch (Exception e){
            log.error("get order by:" + db_query + " error:" + e.getLocalizedMessage(), e);
        }
        if(db_object == null){
            log.error("not find order by:" + db_query);
            throw new CommonException("获取不到提成所属订单");
        }
        String order_status = StringUtils.valueOf(db_object.get("order_status"));
        String logistics_time = StringUtils.valueOf(db_object.get("logistics_time"));
        LocalDateTime ldt = null;

        JSONObject order_product = commission_info.getJSONObject("product_info");
        LocalDate now_date = LocalDate.now();
        LocalDate send_date = null;
        if(sbi.get_id() == null){
            long current_datetime_long = System.currentTimeMillis();
            String current_datetime = TimeUtils.getTime(current_datetime_long);

            sbi.set_id(new ObjectId());
            sbi.setCreator_id(sb.getCreator_id());
            sbi.setCreated_date(sb.getCreated_date());
            sbi.setModifier_id(sb.getCreator_id());
            sbi.setModified_date(current_datetime);
            sbi.setTeam_id(sb.getTeam_id());
            sbi.setBegin_date(sb.getBegin_date());
            sbi.setEnd_date(sb.getEnd_date());
            sbi.setSettlement_bill_id(sb.get_id().toString());
            sbi.setSettlement_bill_no(sb.getSettlement_bill_no());
            sbi.setStatus("1");
        }
        JSONArray order_array = sbi.getTeam_member_commissioms_orders();
        if(order_array == null){
            order_array = new JSONArray();
            sbi.setTeam_member_commissioms_orders(order_array);
        }
        String key = null;
        JSONObject temp_order_info = null;

        if("team".equals(sbi.getType())){
            key = order_id + "_team";
        }else{
            key = order_id + "_personal";
        }
        if(sbi_order_map.containsKey(key)){
            temp_order_info = sbi_order_map.get(key);
        }else{
            temp_order_info = new JSONObject();
            temp_order_info.put("id", new ObjectId().toString());
            temp_order_info.put("settlement_bill_item_id", sbi.get_id().toString());
            temp_order_info.put("vip_id", commission_info.getString("vip_id"));
            temp_order_info.put("order_id", commission_info.getString("order_id"));
            temp_order_info.put("order_no", commission_info.getString("order_no"));
            temp_order_info.put("order_datetime", commission_info.getString("order_datetime"));
            temp_order_info.put("order_amount", NumberUtil.round(commission_info.getDoubleValue("order_amount")));
            sbi_order_map.put(key, temp_order_info);
            order_array.add(temp_order_info);
        }
        double commission_amount = NumberUtil.round(commission_info.getDoubleValue("amount"));
        String team_member_commission_id = commission_info.getString("team_member_commission_id");
        double income_amount = 0D;
        if (commission_amount != 0D) {
            income_amount = NumberUtil.round(commission_info.getDoubleValue("income_amount"));
        }
        double product_amount = NumberUtil.round(order_product.getDoubleValue("product_amount"));
        double product_num = order_product.getIntValue("product_num");

        double recive_amount = NumberUtil.round(commission_info.getDoubleValue("parent_amount"));
        double real_recive_amount = NumberUtil.round(commission_info.getDoubleValue("parent_recive_amount"));

        double payment_amount = NumberUtil.round(commission_info.getDoubleValue("child_amount"));
        double real_payment_amount = NumberUtil.round(commission_info.getDoubleValue("real_payment_amount"));

        double parent_income_amount = 0D;
        String is_recive_parent_amount_str = commission_info.getString("is_recive_parent_amount");
        if(StringUtils.isNull(team_member_commission_id)){
            //不是由上级分配的
            parent_income_amount = NumberUtil.round(product_amount - commission_amount);
        }
        else if("Y".equalsIgnoreCase(is_recive_parent_amount_str)){
            parent_income_amount = NumberUtil.round(real_recive_amount - commission_amount);
        }else{
            parent_income_amount = NumberUtil.round(recive_amount - commission_amount);
        }

        JSONArray c_p_array = temp_order_info.getJSONArray("c_p_array");
        if(c_p_array == null){
            c_p_array = new JSONArray();
            temp_order_info.put("c_p_array", c_p_array);
        }
        String product_id = order_product.getString("product_id");
        JSONObject temp_c_p_o = new JSONObject();
        temp_c_p_o.put("c_id", commission_info.getString("id"));
        temp_c_p_o.put("p_id", product_id);
        temp_c_p_o.put("amount", commission_amount);
        temp_c_p_o.put("p_amount", recive_amount);
        temp_c_p_o.put("c_amount", payment_amount);
        temp_c_p_o.put("tmc_id", team_member_commission_id);
        c_p_array.add(temp_c_p_o);

        int temp_product_num = temp_order_info.getIntValue("product_count");
        temp_product_num = (int) (temp_product_num + product_num);
        double temp_recive_amount = NumberUtil.round(temp_order_info.getDoubleValue("recive_amount"));
        temp_recive_amount = NumberUtil.round(recive_amount + temp_recive_amount);

        double temp_real_recive_amount = NumberUtil.round(temp_order_info.getDoubleValue("real_recive_amount"));
        temp_real_recive_amount = NumberUtil.round(temp_real_recive_amount + real_recive_amount);

        double temp_commission_ammount = NumberUtil.round(temp_order_info.getDoubleValue("amount"));
        temp_commission_ammount = NumberUtil.round(temp_commission_ammount + commission_amount);

        double temp_product_amount = NumberUtil.round(temp_order_info.getDoubleValue("product_amount"));
        temp_product_amount = NumberUtil.round(temp_product_amount + product_amount);

        double temp_payment_amount = NumberUtil.round(temp_order_info.getDoubleValue("payment_amount"));
        double temp_real_payment_amount = NumberUtil.round(temp_order_info.getDoubleValue("real_payment_amount"));
        temp_real_payment_amount = NumberUtil.round(temp_real_payment_amount + real_payment_amount);
        double temp_income_amount = NumberUtil.round(temp_order_info.getDoubleValue("income_amount"));
        double temp_parent_income_amount = NumberUtil.round(temp_order_info.getDoubleValue("parent_income_amount"));

        if(commission_amount == 0D){
            payment_amount = 0D;
        }
        temp_payment_amount = NumberUtil.round(payment_amount + temp_payment_amount);

        temp_order_info.put("recive_amount", temp_recive_amount);
        temp_order_info.put("real_recive_amount", temp_real_recive_amount);
        temp_order_info.put("product_amount", temp_product_amount);
        temp_order_info.put("product_count", temp_product_num);
        temp_order_info.put("amount", temp_commission_ammount);
        temp_order_info.put("payment_amount", temp_payment_amount);
        temp_order_info.put("real_payment_amount", temp_real_payment_amount);
        temp_order_info.put("parent_income_amount", NumberUtil.round(temp_parent_income_amount + parent_income_amount));
        temp_order_info.put("income_amount", NumberUtil.round(temp_income_amount + income_amount));

        sbi.setAmount(NumberUtil.round(sbi.getAmount() + commission_amount));
        sbi.setProduct_amount(sbi.getProduct_amount() + product_amount);
        sbi.setRecive_amount(NumberUtil.round(sbi.getRecive_amount() + recive_amount));
        sbi.setReal_recive_amount(NumberUtil.round(sbi.getReal_recive_amount() + real_recive_amount));
        sbi.setPayment_amount(NumberUtil.round(sbi.getPayment_amount() + payment_amount));
        sbi.setReal_payment_amount(NumberUtil.round(sbi.getReal_payment_amount() + real_payment_amount));
        sbi.setParent_income_amount(NumberUtil.round(sbi.getParent_income_amount() + parent_income_amount));
        sbi.setIncome_amount(NumberUtil.round(sbi.getIncome_amount() + income_amount));

        sb.setCommission_amount(NumberUtil.round(sb.getCommission_amount() + commission_amount));
        sb.setProduct_amount(sb.getProduct_amount() + product_amount);

    }

    @Override
    public int changeTeamMemberCommissionStatus(BasicDBObject update_query, String new_status){
        String current_datetime = TimeUtils.getTime(System.currentTimeMillis());
        BasicDBObject update_item = new BasicDBObject();
        update_item.put("modified_date", current_datetime);
        update_item.put("status", new_status);
        update_item.put("settlement_time", current_datetime);

        BasicDBObject update_data = new BasicDBObject();
        update_data.put("$set", update_item);

        WriteResult writeResult = mongoTemplate.getCollection("def_team_member_commission").updateMulti(update_query, update_data);

        return writeResult.getN();
    }

    @Override
    public int changeOrderCommissionStatus(JSONArray array, String new_status){
        List<DBObject> update_list = new ArrayList<>();
        List<DBObject> update_detail = new ArrayList<>();

        BasicDBObject update_order_product_data = new BasicDBObject();
        update_order_product_data.put("$set", new BasicDBObject("productList.$.commission_status", new_status));
        BasicDBObject update_order_product_detail = new BasicDBObject();
        update_order_product_detail.put("$set", new BasicDBObject("productList.commission_status", new_status));

        for(int i = 0; i < array.size(); i++){
            JSONObject object = array.getJSONObject(i);
            BasicDBObject temp_update_item = new BasicDBObject();
            temp_update_item.put("order_id", object.getString("order_id"));
            temp_update_item.put("productList.product_id", object.getString("product_id"));

            BasicDBObject temp_update_data = new BasicDBObject();
            temp_update_data.put("q", temp_update_item);
            temp_update_data.put("u", update_order_product_data);
            temp_update_data.put("upsert", false);
            temp_update_data.put("multi", false);
            update_list.add(temp_update_data);

            BasicDBObject temp_update_detail = new BasicDBObject();
            temp_update_detail.put("q", temp_update_item);
            temp_update_detail.put("u", update_order_product_detail);
            temp_update_detail.put("upsert", false);
            temp_update_detail.put("multi", false);
            update_detail.add(temp_update_detail);
        }
        if(update_list.size() > 0) {
            DBObject command = new BasicDBObject();
            command.put("update", "def_order");
            command.put("updates", update_list);
            command.put("ordered", false);
            CommandResult commandResult = mongoTemplate.getDb().command(command);
            if(commandResult.get("n") != null) {
                command.put("update", "def_order_detail");
                command.put("updates", update_detail);
                commandResult = mongoTemplate.getDb().command(command);
                return commandResult.getInt("n");
            }
            return 0;
        }
        return 0;
    }

    private int batchUpdate(String collection_name, List<DBObject> update_list){
        int count = 0;
        int list_count = update_list.size();
        int for_count = list_count / 1000;
        if(list_count % 1000 > 0){
            for_count++;
        }
        if(list_count <= 0){
            return count;
        }
        int last_no = 0;

        List<DBObject> temp_update_list = null;
        for(int i = 0; i < for_count; i++){
            last_no = (i + 1) * 1000;
            if(last_no > list_count){
                last_no = list_count;
            }
            temp_update_list = update_list.subList(i * 1000, last_no);

            DBObject command = new BasicDBObject();
            command.put("update", collection_name);
            command.put("updates", temp_update_list);
            command.put("ordered", false);
            try{
                CommandResult commandResult = mongoTemplate.getDb().command(command);
                if(commandResult.get("n") != null){
                    count += commandResult.getInt("n");
                }
            }catch (Exception e){
                log.error("batch update error:" + e.getLocalizedMessage(), e);
            }
        }

        return count;
    }
}
