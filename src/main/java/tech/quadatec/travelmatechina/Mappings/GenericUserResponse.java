package tech.quadatec.travelmatechina.Mappings;

import tech.quadatec.travelmatechina.Models.User;

/**
 * The server's envelope around a user, its token included.
 */
public class GenericUserResponse {
    private boolean error;
    private String msg;
    private User data;

    public boolean hasError() { return error; }

    public String getMsg() { return msg; }

    public User getData() { return data; }
}
