package kr.soltadex.business.entity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * An order; the order summary only names it to update def_order.
 */
@Data
@Document(collection = "def_order")
public class Order {
}
