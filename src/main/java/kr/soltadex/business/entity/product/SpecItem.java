package kr.soltadex.business.entity.product;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A value of a spec, such as red.
 */
@Data
@Document(collection = "def_spec_item")
public class SpecItem {
    /**
     * Only name is mapped; other fields of a stored document are ignored on read.
     */
    String name;
}
