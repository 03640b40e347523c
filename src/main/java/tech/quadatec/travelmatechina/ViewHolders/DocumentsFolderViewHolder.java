/*
 * Shows a documents folder as a single text row, formatting its title with one of two string
 * resources depending on whether the folder has a code.
 */
package tech.quadatec.travelmatechina.ViewHolders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import tech.quadatec.travelmatechina.Models.DocumentsFolder;
import tech.quadatec.travelmatechina.R;

public class DocumentsFolderViewHolder extends RecyclerView.ViewHolder {

    private TextView txtDocumentsFolderTitle;

    public DocumentsFolderViewHolder(@NonNull View itemView) {
        super(itemView);
        txtDocumentsFolderTitle = itemView.findViewById(R.id.txtDocumentsFolderTitle);
    }

    public void bind(DocumentsFolder folder){
        // An empty code selects the format that takes only the title; otherwise the format gets
        // the code first, then the title. A null code would throw here, so folders need an empty
        // string instead.
        if(folder.getCode().equals("")){
            // no code is associated to this folder
            txtDocumentsFolderTitle.setText(itemView.getResources().getString(R.string.documents_document_folder_title_without_code, folder.getTitle()));
        } else {
            txtDocumentsFolderTitle.setText(itemView.getResources().getString(R.string.documents_document_folder_title_with_code,folder.getCode(),folder.getTitle()));
        }
    }
}
