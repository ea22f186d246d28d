/*
 * Accumulates name-value pairs in the private json string, each written as a quoted name, a colon
 * and the quoted toString() of the value.
 */
package jp.gartador.zipangu.common.data.parser;

public class JSONParser {

    public JSONParser(){

    }

    /*****************************************************
     * 要素を柔軟に追加する
     */
    private String json = "";
    public void addElement(String name, Object dat){
        json += "\"" + name+ "\":\"" + dat.toString() + "\"";
    }
}
