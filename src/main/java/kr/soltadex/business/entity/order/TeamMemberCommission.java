package kr.soltadex.business.entity.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.ToStringSerializer;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One commission row of an order product: personal (the buyer) or team (a team leader up the team
 * product chain). toString() is its fastjson JSON.
 */
@Data
@Document(collection = "def_team_member_commission")
public class TeamMemberCommission {
    /**
     * fastjson writes this field as its hex string under the name _id, and reads it from _id or id.
     */
    @JSONField(name = "_id", serializeUsing = ToStringSerializer.class, alternateNames = {"id"})
    Object _id;
    String creator_id;
    String created_date;
    String modifier_id;
    String modified_date;
    String order_no;
    String order_datetime;
    String order_id;
    String order_detail_id;
    String pay_date;
    String team_id;
    String from_team_id;
    String child_team_id;
    String product_id;
    String user_id;
    String vip_id;
    String type;
    String status;
    /**
     * These doubles and product_count default to 0, so an unset amount cannot be told apart from a
     * real zero.
     */
    double order_amount;
    double amount;
    double adjust_amount;
    double ratio_amount;
    double income_amount;
    double child_amount;
    double parent_amount;
    double parent_recive_amount;
    String is_recive_parent_amount;
    String team_member_commission_id;
    double standard_amount;
    double sales_amount;
    double scale;
    int product_count;
    JSONObject product_info;

    @Override
    public String toString() {
        // fastjson leaves out null fields by default, so unset Strings and product_info are absent
        // from this text, while the doubles and the int always appear.
        return JSON.toJSONString(this);
    }
}
