/*
 * Maps one settlement-bill document in MongoDB's slm_settlement_bill collection, with Lombok
 * generating accessors and both constructors.
 */
package kr.soltadex.order.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.mongodb.core.mapping.Document;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Document(collection = "slm_settlement_bill")
public class SettlementBill {
    /**
     * fastjson writes this under the key "_id"; typed Object so any stored id type fits.
     */
    @JSONField(name = "_id")
    Object _id;
    /**
     * These defaults apply only through the no-args constructor; the all-args one overwrites them.
     */
    String is_active = "Y";
    String creator_id;
    String created_date;
    String modifier_id;
    String modified_date;
    String is_send = "N";
    String team_id;
    String settlement_bill_no;
    String begin_date;
    String end_date;
    double amount;
    double product_amount;
    double commission_amount;
    String status;
    JSONArray team_childs;
    JSONArray team_members;
}
