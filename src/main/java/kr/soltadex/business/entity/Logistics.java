package kr.soltadex.business.entity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A shipment record of an order; the order summary only names it to update def_logistics.
 */
@Data
@Document(collection = "def_logistics")
public class Logistics {
}
