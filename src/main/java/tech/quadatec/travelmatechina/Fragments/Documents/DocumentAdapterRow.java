/*
 * A single row of a documents list that holds either a folder or a document. Which one it holds is
 * marked by a rowType constant, which the IntDef checks at compile time. The constructor and
 * setters are package-private, so rows are built only inside this package. The field for the other
 * kind stays null.
 */
package tech.quadatec.travelmatechina.Fragments.Documents;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import tech.quadatec.travelmatechina.Models.Document;
import tech.quadatec.travelmatechina.Models.DocumentsFolder;

public class DocumentAdapterRow {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DOCUMENTS_FOLDER, DOCUMENT})
    @interface DocumentsAdapterRowType {
    }

    public static final int DOCUMENTS_FOLDER = 0;
    public static final int DOCUMENT = 1;

    private DocumentsFolder documentsFolder;
    private Document document;

    private int rowType;

    /**
     * The type is fixed here and has no setter, so a row keeps its type for its whole life.
     */
    DocumentAdapterRow(@DocumentsAdapterRowType int rowType) {
        this.rowType = rowType;
    }

    public int getRowType() {
        return rowType;
    }

    public DocumentsFolder getDocumentsFolder() {
        return documentsFolder;
    }

    void setDocumentsFolder(DocumentsFolder documentsFolder) {
        this.documentsFolder = documentsFolder;
    }

    public Document getDocument() {
        return document;
    }

    void setDocument(Document document) {
        this.document = document;
    }
}
