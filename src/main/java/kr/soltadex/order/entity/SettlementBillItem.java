/*
 * Maps one item of a settlement bill to slm_settlement_bill_item through Lombok accessors, linking
 * it to its bill by id and number and holding the item's team, period and money totals.
 */
package kr.soltadex.order.entity;

import com.alibaba.fastjson.JSONArray;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "slm_settlement_bill_item")
public class SettlementBillItem {
    Object _id;
    String creator_id;
    String created_date;
    String modifier_id;
    String modified_date;
    String team_id;
    String begin_date;
    String end_date;
    String settlement_bill_id;
    String settlement_bill_no;
    String status;
    String type;
    String parent_team_id;
    String settlement_team_id;
    String settlement_user_id;
    double amount;
    double product_amount;
    double recive_amount;
    double real_recive_amount;
    double payment_amount;
    double real_payment_amount;
    double parent_income_amount;
    double income_amount;
    /**
     * Spring Data maps this field by its name, so the name must equal the key in the stored
     * documents.
     */
    JSONArray team_member_commissioms_orders;
}
