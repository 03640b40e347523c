/*
 * Talks to the document endpoints. One call checks a secure code and stores the folder it unlocks,
 * and the other downloads the documents for a list of stored folders and replaces the local
 * copies. Both build a form POST with the device language, enqueue it on the inherited client, and
 * parse the JSON reply with Gson using the date format yyyy-MM-dd HH:mm:ss. They then write
 * through the document repositories and end by posting an event carrying success, a message and
 * any data. An error flag set by the server yields the server's message, while network or parse
 * failures yield the generic localized error string.
 */
package tech.quadatec.travelmatechina.Utils.Network;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import tech.quadatec.travelmatechina.Events.Documents.DocumentsWereFetchedEvent;
import tech.quadatec.travelmatechina.Events.Documents.SecureCodeWasValidatedEvent;
import tech.quadatec.travelmatechina.Mappings.FetchDocumentsResponse;
import tech.quadatec.travelmatechina.Mappings.ValidateSecureCodeResponse;
import tech.quadatec.travelmatechina.Models.Document;
import tech.quadatec.travelmatechina.Models.DocumentsFolder;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.DocumentRepository;
import tech.quadatec.travelmatechina.Repositories.DocumentsFolderRepository;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;

public class DocumentsNetworkManager extends NetworkManager {
    /**
     * Asynchronous: the outcome is a SecureCodeWasValidatedEvent whose third argument holds the
     * unlocked folder only on success. The code is sent as the form field secure_code.
     */
    public void validateSecureCode(String secureCode){
        Support.notifyBugsnag("DocumentsNetworkManager", "validateSecureCode()");

        Logger.debug("DocumentsNetworkManager: Attempting network call for validate secure code.");

        Map<String, String> data = new HashMap<>();

        data.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));
        data.put("secure_code", secureCode);

        client
                .newCall(getPostRequest((data), getValidateSecureCodeRoute()))
                .enqueue(new Callback() {
                    // Failure to reach the server posts the generic localized error with no
                    // folder.
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Support.notifyBugsnag("DocumentsNetworkManager", "validateSecureCode() - onFailure()");

                        Logger.debug("DocumentsNetworkManager: validate secure code network call failure.");
                        e.printStackTrace();

                        EventBus.getDefault().post(new SecureCodeWasValidatedEvent(false, MainApplication.getContext().getString(R.string.generic_error_message), null));
                    }

                    // The HTTP status is not checked and any body is parsed, so a reply that is
                    // not the expected JSON ends in the catch below with the generic error.
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Support.notifyBugsnag("DocumentsNetworkManager", "validateSecureCode() - success");

                        try{
                            ValidateSecureCodeResponse validateSecureCodeResponse = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().fromJson(response.body().charStream(), ValidateSecureCodeResponse.class);

                            // The server signals refusal through the error flag in the body, and
                            // its msg text is passed on to subscribers.
                            if(validateSecureCodeResponse.getError()){
                                EventBus.getDefault().post(new SecureCodeWasValidatedEvent(false, validateSecureCodeResponse.getMsg(), null));
                            }
                            else{
                                DocumentsFolderRepository documentsFolderRepository = new DocumentsFolderRepository();
                                // The folder is stored before the event is posted, so subscribers
                                // can already read it from the repository when they react.
                                documentsFolderRepository.createDocumentsFolder(validateSecureCodeResponse.getData());

                                EventBus.getDefault().post(new SecureCodeWasValidatedEvent(true, "", validateSecureCodeResponse.getData()));
                            }
                        } catch (Exception e){
                            e.printStackTrace();

                            EventBus.getDefault().post(new SecureCodeWasValidatedEvent(false, MainApplication.getContext().getString(R.string.generic_error_message), null));
                        }

                        response.close();
                    }
                });


    }

    /**
     * Sends the pin of each given folder and, on success, rebuilds both local tables from the
     * reply, reporting through a DocumentsWereFetchedEvent. An empty list still sends a request,
     * with an empty folders array.
     */
    public void fetchDocuments(List<DocumentsFolder> documentsFolders){
        Support.notifyBugsnag("DocumentsNetworkManager", "fetchDocuments()");

        Logger.debug("DocumentsNetworkManager: Attempting network call for fetch documents.");

        JSONArray jsonArray = new JSONArray();
        JSONObject formData = new JSONObject();

        // Builds the nested payload, which for two folders with pins A and B is
        // {"folders":[{"pin":"A"},{"pin":"B"}]}. It is later sent as a JSON string inside the form
        // field data.
        try{
            for(DocumentsFolder documentsFolder : documentsFolders){
                JSONObject folderJson = new JSONObject();

                folderJson.put("pin", documentsFolder.getPin());

                jsonArray.put(folderJson);
            }

            formData.put("folders", jsonArray);
        } catch (Exception e){
            e.printStackTrace();

            // Returning here posts no event, so a subscriber waiting for DocumentsWereFetchedEvent
            // hears nothing when the payload cannot be built.
            return;
        }

        Map<String, String> data = new HashMap<>();

        data.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));
        data.put("data", formData.toString());

        client
                .newCall(getPostRequest((data), getFetchDocumentsRoute()))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Support.notifyBugsnag("DocumentsNetworkManager", "fetchDocuments() - onFailure()");

                        Logger.debug("DocumentsNetworkManager: fetch documents network call failure.");
                        e.printStackTrace();

                        EventBus.getDefault().post(new DocumentsWereFetchedEvent(false, MainApplication.getContext().getString(R.string.generic_error_message), null));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Support.notifyBugsnag("DocumentsNetworkManager", "fetchDocuments() - success");

                        try{
                            FetchDocumentsResponse fetchDocumentsResponse = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().fromJson(response.body().charStream(), FetchDocumentsResponse.class);

                            if(fetchDocumentsResponse.getError()){
                                EventBus.getDefault().post(new DocumentsWereFetchedEvent(false, fetchDocumentsResponse.getMsg(), null));
                            }
                            else{
                                DocumentsFolderRepository documentsFolderRepository = new DocumentsFolderRepository();
                                DocumentRepository documentRepository = new DocumentRepository();

                                // Both tables are cleared before inserting, so folders and
                                // documents absent from the reply are dropped locally. If an
                                // insert throws afterwards, the tables hold only the rows written
                                // so far and a failure event is posted.
                                documentsFolderRepository.truncateTable();
                                documentRepository.truncateTable();

                                for(DocumentsFolder responseDocumentsFolder : fetchDocumentsResponse.getData().getFolders()){
                                    documentsFolderRepository.createDocumentsFolder(responseDocumentsFolder);

                                    // Documents come nested inside each folder of the reply and
                                    // are saved folder by folder.
                                    for(Document responseDocument : responseDocumentsFolder.getDocuments()){
                                        documentRepository.createDocument(responseDocument);
                                    }
                                }

                                // Subscribers receive the folders as parsed from the reply, with
                                // their nested documents.
                                EventBus.getDefault().post(new DocumentsWereFetchedEvent(true, "", fetchDocumentsResponse.getData().getFolders()));
                            }
                        } catch (Exception e){
                            e.printStackTrace();

                            EventBus.getDefault().post(new DocumentsWereFetchedEvent(false, MainApplication.getContext().getString(R.string.generic_error_message), null));
                        }

                        response.close();
                    }
                });
    }
}
