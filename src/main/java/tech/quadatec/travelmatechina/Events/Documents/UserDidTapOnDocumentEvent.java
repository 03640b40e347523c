/*
 * Carries the tapped Document together with its DocumentWithProgressViewHolder, which lets a
 * receiver update that row. Both are stored as given, and the class has no setters.
 */
package tech.quadatec.travelmatechina.Events.Documents;

import tech.quadatec.travelmatechina.Models.Document;
import tech.quadatec.travelmatechina.ViewHolders.DocumentWithProgressViewHolder;

public class UserDidTapOnDocumentEvent {
  private Document                    document;
  private DocumentWithProgressViewHolder viewHolder;

  public UserDidTapOnDocumentEvent(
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
