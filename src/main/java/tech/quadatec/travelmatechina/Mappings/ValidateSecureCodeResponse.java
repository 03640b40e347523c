/*
 * The answer to a secure code check: error and msg give the outcome, and data is the
 * DocumentsFolder the code opens.
 */
package tech.quadatec.travelmatechina.Mappings;

import tech.quadatec.travelmatechina.Models.DocumentsFolder;

public class ValidateSecureCodeResponse {
    private boolean error;
    private String msg;
    private DocumentsFolder data;

    public boolean getError() { return error; }

    public String getMsg() { return msg; }

    public DocumentsFolder getData() { return data; }
}
