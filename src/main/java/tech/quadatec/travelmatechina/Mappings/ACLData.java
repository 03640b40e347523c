package tech.quadatec.travelmatechina.Mappings;

/**
 * The shop's access rights: documents is 1 when its users may see the documents screen.
 */
public class ACLData {
    private int documents;

    public int getDocuments() { return documents; }
}
