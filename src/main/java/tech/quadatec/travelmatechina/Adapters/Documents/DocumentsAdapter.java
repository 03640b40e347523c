/*
 * Shows a list that mixes folder rows and document rows, picking a layout and view holder for each
 * row from the row's own type. updateDocuments swaps in a new list and redraws everything.
 * getItemViewType reads each row's type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder hands the row's folder or document to that holder. A row of any other type gets
 * an empty placeholder view that is never bound.
 */
package tech.quadatec.travelmatechina.Adapters.Documents;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tech.quadatec.travelmatechina.Fragments.Documents.DocumentAdapterRow;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.ViewHolders.DocumentWithProgressViewHolder;
import tech.quadatec.travelmatechina.ViewHolders.DocumentsFolderViewHolder;
import tech.quadatec.travelmatechina.ViewHolders.EmptyViewHolder;

public class DocumentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty so getItemCount reports zero until updateDocuments is first called.
     */
    private List<DocumentAdapterRow> documents = new ArrayList<>();

    /**
     * Keeps the given list by reference and redraws every row at once, so there are no per-item
     * change animations.
     */
    public void updateDocuments(List<DocumentAdapterRow> documents) {
        this.documents = documents;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        DocumentAdapterRow row = documents.get(position);
        return row.getRowType();
    }
    @Override
    public int getItemCount() {
        return documents.size();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // 0 = folder row, 1 = document row
        switch (viewType) {
            case DocumentAdapterRow.DOCUMENTS_FOLDER:
                viewHolder = new DocumentsFolderViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.documents_folder_item, parent, false)
                );
                break;
            case DocumentAdapterRow.DOCUMENT:
                viewHolder = new DocumentWithProgressViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.document_item, parent, false)
                );
                break;
            // Unknown types still get a holder, because RecyclerView needs one for every position.
            // onBindViewHolder has no branch for them, so the placeholder stays as inflated.
            default:
                viewHolder = new EmptyViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_view, parent, false)
                );
                break;
        }
        return viewHolder;
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's type matches the row type at this position because RecyclerView only reuses
        // holders of the requested type, so each cast below fits the row it reads.
        int type = holder.getItemViewType();
        switch (type) {
            case DocumentAdapterRow.DOCUMENTS_FOLDER:
                ((DocumentsFolderViewHolder) holder).bind(documents.get(position).getDocumentsFolder());
                break;
            case DocumentAdapterRow.DOCUMENT:
                ((DocumentWithProgressViewHolder) holder).bind(documents.get(position).getDocument());
                break;
        }
    }

}
