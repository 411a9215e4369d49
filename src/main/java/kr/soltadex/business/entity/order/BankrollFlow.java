/*
 * Maps one bankroll flow record to def_bankroll_flow through Lombok-generated accessors: ids,
 * dates and the type and status codes are held as strings, and the money amounts and the scale as
 * doubles.
 */
package kr.soltadex.business.entity.order;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 资金流水: type 1 充值, 2 扣减, 3 消费/退款; status 1 待执行, 2 已执行.
 */
@Data
@Document(collection = "def_bankroll_flow")
public class BankrollFlow {
    Object _id;
    String creator_id;
    String created_date;
    String modifier_id;
    String modified_date;
    String order_datetime;
    String no;
    String type;
    String status;
    String bankroll_type;
    String team_id;
    String user_id;
    String product_id;
    String order_id;
    String order_no;
    double amount;
    double product_amount;
    double scale;
    double sale_amount;
    double income_amount;
    String remark;
}
