/*
 * Lists the user's documents grouped by folder, and lets them unlock more documents with a secure
 * code and download, open or delete each one. onCreateView calls fetchDocumentsData, which reads
 * folders from the local repository and either shows the empty layout, asks
 * DocumentsNetworkManager for fresh data, or builds the list offline. Network results come back as
 * EventBus events: a validated code triggers another fetch, and fetched documents trigger
 * setupRecyclerView. Taps on rows arrive as events and open a details dialog. Running downloads
 * are kept in MainActivity's documentDownloadTasksSparseArray, keyed by document id, so the dialog
 * and rebound view holders can find them.
 */
package tech.quadatec.travelmatechina.Fragments.Documents;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.rey.material.app.Dialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pub.devrel.easypermissions.EasyPermissions;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Adapters.Documents.DocumentsAdapter;
import tech.quadatec.travelmatechina.Events.Documents.DocumentViewHolderWasBindedEvent;
import tech.quadatec.travelmatechina.Events.Documents.DocumentsWereFetchedEvent;
import tech.quadatec.travelmatechina.Events.Documents.SecureCodeWasValidatedEvent;
import tech.quadatec.travelmatechina.Events.Documents.UserDidTapOnDocumentEvent;
import tech.quadatec.travelmatechina.Libraries.Boast;
import tech.quadatec.travelmatechina.Models.Document;
import tech.quadatec.travelmatechina.Models.DocumentsFolder;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.DocumentRepository;
import tech.quadatec.travelmatechina.Repositories.DocumentsFolderRepository;
import tech.quadatec.travelmatechina.Tasks.DocumentDownloadTask;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Network.DocumentsNetworkManager;
import tech.quadatec.travelmatechina.ViewHolders.DocumentWithProgressViewHolder;

public class DocumentsFragment extends Fragment implements EasyPermissions.PermissionCallbacks {

    RelativeLayout documentsLayout;
    LinearLayout missingDocumentsLayout;
    RecyclerView documentsRecyclerView;
    LinearLayout bottomSectionContainer;

    /**
     * A single HUD is reused across the code-validation and fetch steps; toggleNetworkHUD(true)
     * opens a new one only when none is showing, and onStop uses its visibility to decide whether
     * to keep listening for events.
     */
    private KProgressHUD pendingNetworkOperationHUD;
    private DocumentsAdapter documentsAdapter;

    /**
     * Holds a download that is waiting for storage permission; onPermissionsGranted registers and
     * executes it once the user grants access.
     */
    private DocumentDownloadTask pendingDownloadTask;

    /**
     * Request code handed to EasyPermissions, which passes it back to the permission callbacks.
     */
    private final int     MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Replaced wholesale on every repository read in fetchDocumentsData and setupRecyclerView, so
     * it always reflects the latest read.
     */
    List<DocumentsFolder> documentsFolders = new ArrayList<>();

    public DocumentsFragment() {
        // Required empty public constructor
    }

    public static DocumentsFragment newInstance() {
        return new DocumentsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View    view = inflater.inflate(R.layout.fragment_documents, container, false);
        Support.notifyBugsnag("DocumentsFragment", "DocumentsFragment loaded");
        Support.cleanupDownloadTasks();

        documentsLayout = view.findViewById(R.id.documentsLayout);
        missingDocumentsLayout = view.findViewById(R.id.missingDocumentsLayout);
        documentsRecyclerView = view.findViewById(R.id.documentsRecyclerView);
        bottomSectionContainer = view.findViewById(R.id.bottomSectionContainer);

        bottomSectionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displaySecureCodeDialog();
            }
        });

        // Reading local folders happens here on each view creation; afterValidation is false, so
        // an empty repository shows the missing-documents layout instead of calling the network.
        fetchDocumentsData(false);

        return view;
    }

    /**
     * The HUD is shown first and closed on each branch that finishes here; the network branch
     * leaves it open for onDocumentsWereFetchedEvent or a later event to close. Example: zero
     * folders with afterValidation false gives the empty layout; zero folders with afterValidation
     * true still reaches the network, so documents unlocked by a new code can load.
     */
    private void fetchDocumentsData(Boolean afterValidation) {
        toggleNetworkHUD(true);
        documentsFolders = new DocumentsFolderRepository().getAllDocumentsFolders();
        if (documentsFolders.size() <= 0 && !afterValidation) {
            displayMissingDocumentsLayout();
            toggleNetworkHUD(false);
        } else if (Support.isConnected()) {
            DocumentsNetworkManager networkManager = new DocumentsNetworkManager();
            networkManager.fetchDocuments(documentsFolders);
        } else {
            // Offline, the list is built straight from whatever the local repositories already
            // hold.
            setupRecyclerView();
            toggleNetworkHUD(false);
        }
    }

    private void displayMissingDocumentsLayout() {
        documentsLayout.setVisibility(View.GONE);
        missingDocumentsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a new adapter on each call, so a refetch replaces the whole list rather than merging
     * into it.
     */
    private void setupRecyclerView() {
        documentsRecyclerView.setHasFixedSize(true);
        documentsRecyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager     layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        documentsRecyclerView.setLayoutManager(layoutManager);
        documentsAdapter = new DocumentsAdapter();
        documentsRecyclerView.setAdapter(documentsAdapter);

        // Reads the folders again here instead of reusing the field, so the rows match whatever
        // the repository holds at this moment.
        documentsFolders = new DocumentsFolderRepository().getAllDocumentsFolders();
        List<DocumentAdapterRow> documentAdapterRows = new ArrayList<>();
        DocumentRepository documentRepository = new DocumentRepository();

        // Rows are flattened in order, with each folder header followed by its documents. Example:
        // folder A with documents a1, a2 and an empty folder B give the rows [A, a1, a2, B].
        for (DocumentsFolder folder : documentsFolders) {
            // Row type 0: folder header
            DocumentAdapterRow header = new DocumentAdapterRow(DocumentAdapterRow.DOCUMENTS_FOLDER);
            header.setDocumentsFolder(folder);
            documentAdapterRows.add(header);

            List<Document> documents = documentRepository.getDocuments(folder.getId());

            for (Document document : documents) {
                // Row type 1: document
                DocumentAdapterRow row = new DocumentAdapterRow(DocumentAdapterRow.DOCUMENT);
                row.setDocument(document);
                documentAdapterRows.add(row);
            }
        }

        documentsAdapter.updateDocuments(documentAdapterRows);

        // The visibility swap is posted to the UI thread, which lets this method also be called
        // from the event handlers.
        MainActivity.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                missingDocumentsLayout.setVisibility(View.GONE);
                documentsLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Nothing is shown if the fragment has no context, for example when it is detached.
     */
    private void displaySecureCodeDialog() {
        Context     context = getContext();
        if (context != null) {
            final Dialog mDialog = new Dialog(context);
            mDialog.contentView(R.layout.documents_secure_code_dialog)
                    .layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .cancelable(true);

            final RelativeLayout  secureCodeFieldLayout = mDialog.findViewById(R.id.secureCodeFieldLayout);
            final TextView        secureCodeHint = mDialog.findViewById(R.id.txtSecureCodeHint);
            final TextInputEditText   txtSecureCode = mDialog.findViewById(R.id.txtSecureCode);
            FancyButton  submitButton = mDialog.findViewById(R.id.btnSubmit);

            secureCodeHint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSoftKeyboard(v);
                }
            });

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSoftKeyboard(v);
                    // A non-empty code is sent only when online; otherwise the dialog stays open
                    // with a toast, so the user can retry without retyping.
                    if (txtSecureCode.getText() == null || !txtSecureCode.getText().toString().equals("")) {
                        if (Support.isConnected()) {
                            // The dialog is dismissed before validation starts, so the HUD from
                            // validateSecureCode is not hidden behind it.
                            mDialog.dismiss();
                            validateSecureCode(txtSecureCode.getText().toString());
                        } else {
                            Boast.makeText(MainActivity.mainActivity, getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // An empty code shakes the input field instead of sending a request.
                        Animation   animation = AnimationUtils.loadAnimation(getActivity(), R.anim.ios_shake);
                        secureCodeFieldLayout.startAnimation(animation);
                    }
                }
            });

            mDialog.show();
        }
    }

    /**
     * Only starts the request; the outcome arrives asynchronously in
     * onSecureCodeWasValidatedEvent, which closes the HUD or continues with
     * fetchDocumentsData(true).
     */
    private void validateSecureCode(String secureCode) {
        toggleNetworkHUD(true);
        DocumentsNetworkManager networkManager = new DocumentsNetworkManager();
        networkManager.validateSecureCode(secureCode);
    }

    /**
     * The viewHolder is passed to new download tasks and used for the row refresh after a delete,
     * so it must be the holder that currently shows this document.
     */
    private void displayDocumentDetailsDialog(final Document document, final DocumentWithProgressViewHolder viewHolder) {
        Support.cleanupDownloadTasks();
        Context     context = getContext();
        if (context != null) {
            final Dialog mDialog = new Dialog(context);
            mDialog.contentView(R.layout.document_details_dialog)
                    .layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .cancelable(true);

            ImageView           closeButton = mDialog.findViewById(R.id.imgCloseButton);
            TextView            name = mDialog.findViewById(R.id.txtDocumentName);
            TextView            size = mDialog.findViewById(R.id.txtDocumentSize);
            FancyButton         downloadButton = mDialog.findViewById(R.id.btnDownload);
            FancyButton         viewButton = mDialog.findViewById(R.id.btnView);
            FancyButton         deleteButton = mDialog.findViewById(R.id.btnDelete);

            name.setText(document.getFileName());
            size.setText(Support.humanReadableByteCount(document.getSize(), true));

            Boolean     isBeingDownloaded = false;
            // Checks whether a task for this document is already registered. Example: running
            // tasks keyed 4 and 9 and a document id of 9 give isBeingDownloaded true, which
            // disables the download button below.
            for (int i = 0; i < MainActivity.mainActivity.documentDownloadTasksSparseArray.size(); i++) {
                int downloadingDocumentId = MainActivity.mainActivity.documentDownloadTasksSparseArray.keyAt(i);
                if (downloadingDocumentId == document.getId()) {
                    isBeingDownloaded = true;
                }
            }

            // A local file offers view and delete; with no local file, download and view are
            // offered, and view falls back to the remote URL.
            if (Support.documentFileExists(document)) {
                viewButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.GONE);
            } else {
                downloadButton.setVisibility(View.VISIBLE);
                viewButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                if (isBeingDownloaded) {
                    downloadButton.setEnabled(false);
                }
            }


            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });

            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                    // Without storage permission the task is only stored in pendingDownloadTask,
                    // and askPermissions starts the request; onPermissionsGranted runs the task
                    // later.
                    if (!EasyPermissions.hasPermissions(MainActivity.mainActivity, perms)) {
                        pendingDownloadTask = new DocumentDownloadTask(document, viewHolder);
                        askPermissions();
                    } else {
                        DocumentDownloadTask task = new DocumentDownloadTask(document, viewHolder);
                        // The task is registered under the document id before it starts, so a
                        // reopened dialog disables the button and a rebound row gets reattached to
                        // it.
                        MainActivity.mainActivity.documentDownloadTasksSparseArray.put(document.getId(), task);
                        task.execute();
                    }

                    mDialog.dismiss();
                }
            });

            viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri documentUri = null;

                    String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    // A local copy is used only when storage permission is held and the file is
                    // found; each failed check leaves documentUri null.
                    if (EasyPermissions.hasPermissions(MainActivity.mainActivity, perms)
                            && Support.documentFileExists(document)) {
                        String documentPath = Support.getDocumentDirectoryPath(document);
                        // An empty directory path means no local location, so the code skips
                        // straight to the remote fallback.
                        if (!documentPath.equals("")) {
                            documentPath += "/" + document.getFileName();
                            File    file = new File(documentPath);
                            if (file.exists()) {
                                // The authority string has to match the FileProvider declared for
                                // the app, or getUriForFile throws.
                                documentUri = FileProvider.getUriForFile(MainActivity.mainActivity, "tech.quadatec.travelmatechina.provider", file);
                            }
                        }
                    }

                    // Fall back to the remote file when no local copy can be opened
                    if (documentUri == null) {
                        documentUri = Uri.parse(document.getFileUrl());
                    }

                    if (documentUri != null) {
                        Support.launchDocumentIntent(documentUri);
                    }

                    mDialog.dismiss();
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After a successful delete, the adapter is asked to rebind this row so it
                    // shows the document's new state; a failed delete only shows a generic error
                    // toast.
                    if (Support.deleteDocumentFile(document)) {
                        documentsAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
                    } else {
                        Toast.makeText(MainActivity.mainActivity, getString(R.string.generic_error_message), Toast.LENGTH_LONG).show();
                    }
                    mDialog.dismiss();
                }
            });

            mDialog.show();
        }
    }

    /**
     * Every HUD change is posted to the UI thread, so background callers may use it.
     */
    private void toggleNetworkHUD(final Boolean visibility) {
        MainActivity.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visibility) {
                    // If a HUD is already showing, nothing is created, so nested steps such as
                    // validation followed by a fetch share one spinner.
                    if (pendingNetworkOperationHUD == null || !pendingNetworkOperationHUD.isShowing()) {
                        pendingNetworkOperationHUD = KProgressHUD.create(MainActivity.mainActivity)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel(getString(R.string.generic_waiting_message))
                                .setCancellable(false)
                                .setAnimationSpeed(2)
                                .setDimAmount(0.5f)
                                .show();
                    }
                } else {
                    if (pendingNetworkOperationHUD.isShowing()) {
                        pendingNetworkOperationHUD.dismiss();
                    }
                }
            }
        });
    }

    private void askPermissions() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (!EasyPermissions.hasPermissions(MainActivity.mainActivity, perms)) {
            // The preference decides whether an explanation dialog comes first. While it is false
            // the dialog appears; choosing deny sets it to true, so the next attempt goes straight
            // to the system request.
            if (!PreferencesManager.getInstance().getWriteExternalFileStorage()) {
                new AlertDialog.Builder(MainActivity.mainActivity)
                        .setTitle(MainActivity.mainActivity.getString(R.string.permission_title))
                        .setMessage(MainActivity.mainActivity.getString(R.string.permission_write_external_storage))
                        .setPositiveButton(MainActivity.mainActivity.getString(R.string.permission_accept), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                EasyPermissions.requestPermissions(MainActivity.mainActivity, MainActivity.mainActivity.getString(R.string.permission_write_external_storage),
                                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, perms);
                            }
                        })
                        .setNegativeButton(MainActivity.mainActivity.getString(R.string.permission_deny), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                PreferencesManager.getInstance().setWriteExternalFileStorage(true);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } else {
                EasyPermissions.requestPermissions(MainActivity.mainActivity, MainActivity.mainActivity.getString(R.string.permission_write_external_storage),
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, perms);
            }
        }
    }

    private void hideSoftKeyboard(View view) {
        try {
            // getActivity() returns null when the fragment is detached; the resulting
            // NullPointerException is caught and only logged, so the tap still goes through.
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (java.lang.NullPointerException exception) {
            exception.printStackTrace();
        }
    }

    // EventBus Subscriptions

    @Override
    public void onStart() {
        super.onStart();
        // The check is needed because onStop may have kept the registration, and EventBus throws
        // if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // While stopped, the fragment receives no events, unless a secure code or document request
        // is still under way; onDestroy unregisters then.
        if (pendingNetworkOperationHUD == null || !pendingNetworkOperationHUD.isShowing()) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Removes a registration that onStop kept because a network operation was still running.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe
    public void onSecureCodeWasValidatedEvent(final SecureCodeWasValidatedEvent event) {
        // With the default EventBus thread mode, the handler runs on the thread that posted the
        // event, so UI work is moved to the main thread here.
        MainActivity.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.getStatus()) {
                    // A valid code leads to a fetch with afterValidation true, so the server is
                    // asked even if no folders were stored locally before.
                    fetchDocumentsData(true);
                } else {
                    toggleNetworkHUD(false);
                    Boast.makeText(MainActivity.mainActivity, event.getError(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Subscribe
    public void onDocumentsWereFetchedEvent(final DocumentsWereFetchedEvent event) {
        MainActivity.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The HUD is closed in both outcomes; only success rebuilds the list from the
                // repositories.
                if (event.getStatus()) {
                    toggleNetworkHUD(false);
                    setupRecyclerView();
                } else {
                    toggleNetworkHUD(false);
                    Boast.makeText(MainActivity.mainActivity, event.getError(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Subscribe
    public void onUserDidTapOnDocumentEvent(final UserDidTapOnDocumentEvent event) {
        MainActivity.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayDocumentDetailsDialog(event.getDocument(), event.getViewHolder());
            }
        });
    }

    @Subscribe
    public void onDocumentViewHolderWasBindedEvent(final DocumentViewHolderWasBindedEvent event) {
        // RecyclerView reuses holders, so a running task is pointed at the holder that now shows
        // its document. Example: if document 9 is rebound to a new holder, the task under key 9
        // gets that holder through updateListener.
        for (int i = 0; i < MainActivity.mainActivity.documentDownloadTasksSparseArray.size(); i++) {
            int downloadingDocumentId = MainActivity.mainActivity.documentDownloadTasksSparseArray.keyAt(i);
            DocumentDownloadTask task = MainActivity.mainActivity.documentDownloadTasksSparseArray.get(downloadingDocumentId);
            if (event.getDocument().getId() == task.getDocument().getId()) {
                task.updateListener(event.getViewHolder());
            }
        }
    }


    // EasyPermission Callbacks

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> permissions) {
        for (String permission : permissions) {
            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Support.notifyBugsnag("User", "accepted WRITE_EXTERNAL_STORAGE permission");
                PreferencesManager.getInstance().setWriteExternalFileStorage(true);
                // The stored task is registered and started the same way as a download that had
                // permission from the start.
                MainActivity.mainActivity.documentDownloadTasksSparseArray.put(pendingDownloadTask.getDocument().getId(), pendingDownloadTask);
                pendingDownloadTask.execute();
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> permissions) {
        for (String permission : permissions) {
            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Support.notifyBugsnag("User", "denied WRITE_EXTERNAL_STORAGE permission");
                // Setting the flag means later attempts skip the explanation dialog in
                // askPermissions and go straight to the system request.
                PreferencesManager.getInstance().setWriteExternalFileStorage(true);
            }
        }
    }
}
