/*
 * Delivers the result of a documents fetch as a Boolean status, an error string and a list of
 * DocumentsFolder objects. The list reference is stored as passed, so later changes made to it
 * elsewhere show through getDocumentsFolders.
 */
package tech.quadatec.travelmatechina.Events.Documents;

import java.util.List;

import tech.quadatec.travelmatechina.Models.DocumentsFolder;

public class DocumentsWereFetchedEvent {
  private Boolean                status;
  private String                 error;
  private List<DocumentsFolder> documentsFolders;

  public DocumentsWereFetchedEvent(
          Boolean status, String error, List<DocumentsFolder> documentsFolders) {
    this.status           = status;
    this.error            = error;
    this.documentsFolders = documentsFolders;
  }

  public Boolean getStatus() {
    return this.status;
  }

  public String getError() {
    return this.error;
  }

  public List<DocumentsFolder> getDocumentsFolders() {
    return this.documentsFolders;
  }
}
