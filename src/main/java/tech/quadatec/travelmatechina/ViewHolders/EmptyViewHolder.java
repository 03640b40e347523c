/*
 * Holder for a row that binds no data and only wraps the given item view.
 */
package tech.quadatec.travelmatechina.ViewHolders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class EmptyViewHolder extends RecyclerView.ViewHolder {
    public EmptyViewHolder(@NonNull View itemView) {
        super(itemView);

    }
}
