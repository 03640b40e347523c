/*
 * The answer to a tour PIN check: error and msg report failure, and data holds the ShopData.
 */
package tech.quadatec.travelmatechina.Mappings;

public class ValidatePinResponse {
    private boolean error;
    private String msg;
    private ShopData data;

    public boolean getError() { return error; }

    public String getMsg() { return msg; }

    public ShopData getData() { return data; }
}
