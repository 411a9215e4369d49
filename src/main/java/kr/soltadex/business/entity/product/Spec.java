package kr.soltadex.business.entity.product;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A spec of a product, such as its colour.
 */
@Data
@Document(collection = "def_spec")
public class Spec {
    /**
     * Only name is mapped; other fields of a stored document are ignored on read.
     */
    String name;
}
