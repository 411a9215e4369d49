package kr.soltadex.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Sorts the objects of an array by one numeric field ("double") into a new array; the argument
 * stays as it was.
 */
public class JSONArraySortUtil {
    public static JSONArray sortAesc(JSONArray array, String field, String type) {
        return sort(array, field, false);
    }

    public static JSONArray sortDesc(JSONArray array, String field, String type) {
        return sort(array, field, true);
    }

    private static JSONArray sort(JSONArray array, String field, boolean desc) {
        JSONArray sorted = new JSONArray(new ArrayList<>(array));
        // Elements go through JSON.toJSON, so beans sort as well as JSONObjects; a missing or null
        // field counts as 0.
        Comparator<Object> by_field = Comparator.comparingDouble(o -> ((JSONObject) JSON.toJSON(o)).getDoubleValue(field));
        // List.sort is stable, and reversed() keeps ties in input order too, so equal values never
        // swap.
        sorted.sort(desc ? by_field.reversed() : by_field);
        return sorted;
    }
}
