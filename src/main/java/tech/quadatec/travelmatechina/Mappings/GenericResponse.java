package tech.quadatec.travelmatechina.Mappings;

/**
 * The server's envelope when only the outcome and a message are read.
 */
public class GenericResponse {
    private boolean error;
    private String msg;

    public boolean hasError() { return error; }

    public String getMsg() { return msg; }
}
