/*
 * Holds server-side MongoDB JavaScript source as a string constant; the function applies an update
 * to the def_order documents whose product entries match a query.
 */
package kr.soltadex.order.service.common;

/**
 * MongoDB function 公共方法
 */
public final class MongodbFunctionDefine {

    /**
     * Takes a match query and an update document. It returns -1 when update_query is falsy, when
     * the aggregation throws, or when the aggregation result is falsy, and 0 after the loop. It
     * unwinds productList, so update_query is matched against single product entries. Then, for
     * each resulting order_id and product_id pair, it runs db.def_order.update with update_data on
     * the document holding that product. Pairs missing either id are skipped.
     */
    public static final String UPDATE_ORDER_PRODUCT_COMMISSION_STATUS = "function (update_query,update_data) {" +
            "  if(!update_query){return -1};" +
            "     var temp_query=[{'$unwind':'$productList'},{'$match':update_query},{'$project':{'order_id':'1','productList.product_id':'1'}}];" +
            "        var order_product_array=null;" +
            "        try{" +
            "        order_product_array=db.def_order.aggregate(temp_query);" +
            "    }catch(e){" +
            "        return -1;" +
            "    }" +
            "        if(!order_product_array){" +
            "        return -1;" +
            "    }" +
            "        var order_id=null;" +
            "    var product_id=null;" +
            "    order_product_array.forEach(function(item){" +
            "        order_id=item.order_id;" +
            "        product_id=item.productList.product_id;" +
            "                if(order_id&&product_id){" +
            "            try{" +
            "            db.def_order.update({'order_id':order_id,'productList.product_id':product_id},update_data);" +
            "            }catch(e){" +
            "                return -1;" +
            "            }" +
            "        }" +
            "    });" +
            "    return 0;" +
            "}";
}
