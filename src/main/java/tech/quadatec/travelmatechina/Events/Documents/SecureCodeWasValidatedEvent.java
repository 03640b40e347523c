package tech.quadatec.travelmatechina.Events.Documents;

import tech.quadatec.travelmatechina.Models.DocumentsFolder;

/**
 * The outcome of a secure code, with the folder it opened on success.
 */
public class SecureCodeWasValidatedEvent {
  private Boolean         status;
  private String          error;
  private DocumentsFolder documentsFolder;

  public SecureCodeWasValidatedEvent(Boolean status, String error, DocumentsFolder documentsFolder) {
    this.status          = status;
    this.error           = error;
    this.documentsFolder = documentsFolder;
  }

  public Boolean getStatus() {
    return this.status;
  }

  public String getError() {
    return this.error;
  }
}
