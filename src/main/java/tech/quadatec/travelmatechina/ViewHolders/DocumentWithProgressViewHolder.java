/*
 * Displays one document as a list row and also receives its download progress. bind fills in the
 * title and the date, and picks an icon by whether the document's file is already on disk. It then
 * posts an event carrying the document and this holder, so subscribers get a reference to an
 * object that implements the progress and completion callbacks. Taps are posted as a separate
 * event instead of being handled here. Progress callbacks reveal and fill the circular indicator.
 * The completion callback hides it, then swaps in the downloaded icon or shows a toast on the main
 * activity's UI thread.
 */
package tech.quadatec.travelmatechina.ViewHolders;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import org.greenrobot.eventbus.EventBus;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Events.Documents.DocumentViewHolderWasBindedEvent;
import tech.quadatec.travelmatechina.Events.Documents.UserDidTapOnDocumentEvent;
import tech.quadatec.travelmatechina.Interfaces.WaitingListener;
import tech.quadatec.travelmatechina.Models.Document;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Tasks.DocumentDownloadTask;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.Support;

public class DocumentWithProgressViewHolder extends RecyclerView.ViewHolder implements WaitingListener {

    /**
     * The document from the latest bind; a recycled holder overwrites it each time it is bound
     * again.
     */
    private Document document;

    private ImageView imgDocumentIcon;
    private CircularProgressIndicator documentDownloadProgressIndicator;
    private TextView txtDocumentDate, txtDocumentTitle;


    public DocumentWithProgressViewHolder(@NonNull View itemView) {
        super(itemView);

        imgDocumentIcon = itemView.findViewById(R.id.imgDocumentIcon);
        documentDownloadProgressIndicator = itemView.findViewById(R.id.documentDownloadProgressIndicator);
        txtDocumentDate = itemView.findViewById(R.id.txtDocumentDate);
        txtDocumentTitle = itemView.findViewById(R.id.txtDocumentTitle);

    }

    /**
     * Runs each time the holder is reused, so the icon is chosen on every call; otherwise a
     * recycled row could keep the previous document's icon.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    public void bind(Document document){
        this.document = document;
        txtDocumentTitle.setText(document.getTitle());
        txtDocumentDate.setText(this.document.getFormattedDate());

        if(Support.documentFileExists(document)){
            imgDocumentIcon.setImageDrawable(ContextCompat.getDrawable(MainApplication.getContext(),R.drawable.ic_document_downloaded));
        } else {
            imgDocumentIcon.setImageDrawable(ContextCompat.getDrawable(MainApplication.getContext(),R.drawable.ic_document));
        }

        // The listener is replaced on every bind and captures the parameter, so a tap reports the
        // document bound most recently rather than an older one.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new UserDidTapOnDocumentEvent(document,DocumentWithProgressViewHolder.this));
            }
        });
        // Posted after the views are filled, so subscribers receive a holder whose row is already
        // populated.
        EventBus.getDefault().post(new DocumentViewHolderWasBindedEvent(document, this));
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onProgressUpdated(int progress) {
        // show indicator if it is not visible
        if(documentDownloadProgressIndicator.getVisibility() != View.VISIBLE) documentDownloadProgressIndicator.setVisibility(View.VISIBLE);
        // update indicator
        documentDownloadProgressIndicator.setProgress(progress,100.0);
    }

    /**
     * Called once a download ends with one of the task's status codes; the indicator is hidden
     * whatever the outcome.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onCompletion(int status) {
        // hide progress indicator
        documentDownloadProgressIndicator.setVisibility(View.GONE);

        // show toast for errors
        MainActivity.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty message means no toast. Success leaves it empty, and so does any status
                // not matched by the switch.
                String message = "";
                switch (status){
                    case DocumentDownloadTask.STATUS_SUCCESS: //completed
                        // change icon
                        imgDocumentIcon.setImageDrawable(ContextCompat.getDrawable(MainApplication.getContext(),R.drawable.ic_document_downloaded));
                        break;

                    case DocumentDownloadTask.STATUS_FAILURE: //error from server
                        message = MainActivity.mainActivity.getString(R.string.server_error);
                        break;

                    case DocumentDownloadTask.STATUS_MISSING_NETWORK_CONNECTIVITY: //connectionIssues
                        message = MainActivity.mainActivity.getString(R.string.missing_network_connectivity);
                        break;

                    case DocumentDownloadTask.STATUS_NOT_ENOUGH_DISK_SPACE: //codeError
                        message = MainActivity.mainActivity.getString(R.string.server_error);
                        break;
                }
                if(! message.equals("")) {
                    // display toast
                    Toast.makeText(MainActivity.mainActivity,message,Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
