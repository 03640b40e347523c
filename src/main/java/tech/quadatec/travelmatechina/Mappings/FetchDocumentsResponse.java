/*
 * The envelope of a documents fetch: error flags failure with msg as its message, and the folders
 * sit one level down, in data.folders.
 */
package tech.quadatec.travelmatechina.Mappings;

import java.util.List;

import tech.quadatec.travelmatechina.Models.DocumentsFolder;

public class FetchDocumentsResponse {
    private boolean error;
    private String msg;
    private Data data;

    public boolean getError() { return error; }

    public String getMsg() { return msg; }

    public Data getData() { return data; }

    public static class Data {
        private List<DocumentsFolder> folders;

        public List<DocumentsFolder> getFolders() { return folders; }
    }
}
