package kr.soltadex.business.entity.product;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A sku of a product: its spec_array holds {spec_id, spec_item_id} pairs.
 */
@Data
@Document(collection = "def_sku")
public class Sku {
    JSONArray spec_array;

    /** The sku as fastjson JSON. */
    @Override
    public String toString() {
        // @Data generates no toString when one is declared, so logging or concatenating a sku
        // shows this JSON.
        return JSON.toJSONString(this);
    }
}
