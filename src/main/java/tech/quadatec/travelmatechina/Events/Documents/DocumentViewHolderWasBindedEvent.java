/*
 * Pairs a Document with the DocumentWithProgressViewHolder it was bound to, so a receiver can act
 * on both the model and its row view. Both references are stored as given and never replaced.
 */
package tech.quadatec.travelmatechina.Events.Documents;

import tech.quadatec.travelmatechina.Models.Document;
import tech.quadatec.travelmatechina.ViewHolders.DocumentWithProgressViewHolder;

public class DocumentViewHolderWasBindedEvent {
  private Document                    document;
  private DocumentWithProgressViewHolder viewHolder;

  public DocumentViewHolderWasBindedEvent(
          Document document, DocumentWithProgressViewHolder viewHolder) {
    this.document  = document;
    this.viewHolder = viewHolder;
  }

  public Document getDocument() {
    return this.document;
  }

  public DocumentWithProgressViewHolder getViewHolder() {
    return this.viewHolder;
  }
}
