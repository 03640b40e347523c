package tech.quadatec.travelmatechina.Utils.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import tech.quadatec.travelmatechina.BackendTestCase;
import tech.quadatec.travelmatechina.Events.Application.PinWasValidatedEvent;
import tech.quadatec.travelmatechina.Events.Authentication.LoginWasCompletedEvent;
import tech.quadatec.travelmatechina.Events.Authentication.RegistrationWasCompletedEvent;
import tech.quadatec.travelmatechina.Events.City.CityLocationsWereFetched;
import tech.quadatec.travelmatechina.Events.Documents.DocumentsWereFetchedEvent;
import tech.quadatec.travelmatechina.Events.Documents.SecureCodeWasValidatedEvent;
import tech.quadatec.travelmatechina.Models.DocumentsFolder;
import tech.quadatec.travelmatechina.Models.User;
import tech.quadatec.travelmatechina.Repositories.DocumentRepository;
import tech.quadatec.travelmatechina.Repositories.DocumentsFolderRepository;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;

/**
 * The app's network managers against the back end stand-in (stubs/server), started in-process on
 * a free port that the quadatec.server setting points at. Results arrive on EventBus from OkHttp's
 * threads and are queued here.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagersTest extends BackendTestCase {
    /**
     * A blocking queue: events are added from OkHttp's threads, and the test thread waits on it
     * with a timeout.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Before
    public void subscribe() {
        // Registered before each test and removed after it, so only this test's events reach the
        // queue.
        EventBus.getDefault().register(this);
    }

    @After
    public void unsubscribe() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Each subscriber only enqueues, so every event type the tests wait for needs its own method
     * here.
     */
    @Subscribe
    public void onLogin(LoginWasCompletedEvent event) { events.add(event); }

    @Subscribe
    public void onRegistration(RegistrationWasCompletedEvent event) { events.add(event); }

    @Subscribe
    public void onPin(PinWasValidatedEvent event) { events.add(event); }

    @Subscribe
    public void onSecureCode(SecureCodeWasValidatedEvent event) { events.add(event); }

    @Subscribe
    public void onDocuments(DocumentsWereFetchedEvent event) { events.add(event); }

    @Subscribe
    public void onCityLocations(CityLocationsWereFetched event) { events.add(event); }

    private <T> T next(Class<T> type) throws InterruptedException {
        // Waits up to 10 s for the oldest queued event. A timeout gives null, which fails with the
        // expected type's name.
        Object event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no " + type.getSimpleName(), event);
        // The cast throws if a different event arrived first, so calls must be awaited in the
        // order they were made.
        return type.cast(event);
    }

    /** Once the manager's calls have ended, each connection of its client is back in the pool, idle. */
    private static void assertConnectionsReturned(NetworkManager manager) throws InterruptedException {
        // Polls every 10 ms, up to 1000 times (about 10 s), until no call of the client is
        // running. The assert runs either way.
        for (int i = 0; i < 1000 && manager.client.dispatcher().runningCallsCount() > 0; i++) Thread.sleep(10);
        ConnectionPool pool = manager.client.connectionPool();
        // A connection held by a response that was not closed counts as in use, not idle, so the
        // two counts differ.
        assertEquals("connections in use", pool.connectionCount(), pool.idleConnectionCount());
    }

    /** The server gives this one reply to the registration, which the app then shows as a server error. */
    private void assertRegistrationFailsOn(int status, String body, Runnable registration) throws InterruptedException {
        // One reply, one registration, and one event, so calls of this helper can follow one
        // another in a test.
        server.replyOnce(status, body);
        registration.run();
        RegistrationWasCompletedEvent event = next(RegistrationWasCompletedEvent.class);
        assertFalse(event.getSuccess());
        // The server's reply is not passed on: every such case ends with the same reason.
        assertEquals("server_error", event.getReason());
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        AuthenticationNetworkManager auth = new AuthenticationNetworkManager();
        auth.login("test@example.com", "secret123", "en", 1, 0);
        LoginWasCompletedEvent right = next(LoginWasCompletedEvent.class);
        assertTrue(right.getSuccess());
        assertEquals("test@example.com", right.getUser().getEmail());
        // A successful login stores the returned JWT as the temporary token.
        assertEquals(right.getUser().getJWT(), PreferencesManager.getInstance().getTemporaryToken());

        auth.login("test@example.com", "wrong", "en", 1, 0);
        LoginWasCompletedEvent wrong = next(LoginWasCompletedEvent.class);
        assertFalse(wrong.getSuccess());
        // On failure the reason is the server's message as sent.
        assertEquals("These credentials do not match our records.", wrong.getReason());
    }

    @Test
    public void registeredUserLogsInAndTheEmailIsThenTaken() throws Exception {
        AuthenticationNetworkManager auth = new AuthenticationNetworkManager();
        auth.register(new User("Ann", "Lee", "ann@example.com", "pass123", "F", "en"), 2, 2);
        RegistrationWasCompletedEvent registered = next(RegistrationWasCompletedEvent.class);
        assertTrue(registered.getSuccess());

        auth.login("ann@example.com", "pass123", "en", 2, 2);
        // The login returns the same user id that the registration created.
        assertEquals(registered.getUser().getId(), next(LoginWasCompletedEvent.class).getUser().getId());

        auth.register(new User("Ann", "Lee", "ann@example.com", "other123", "F", "en"), 2, 2);
        RegistrationWasCompletedEvent taken = next(RegistrationWasCompletedEvent.class);
        assertFalse(taken.getSuccess());
        // A second registration with the same email fails with the server's message.
        assertEquals("The email has already been taken.", taken.getReason());
    }

    @Test
    public void guestRegistrationGivesAToken() throws Exception {
        new AuthenticationNetworkManager().guestRegister("en", "mi", 2, 2);
        RegistrationWasCompletedEvent guest = next(RegistrationWasCompletedEvent.class);
        assertTrue(guest.getSuccess());
        // The unit sent with the guest registration comes back on the user.
        assertEquals("mi", guest.getUser().getUnit());
        assertEquals(guest.getUser().getJWT(), PreferencesManager.getInstance().getTemporaryToken());
    }

    @Test
    public void pinValidationGivesTheTourOrTheServerMessage() throws Exception {
        ApplicationNetworkManager application = new ApplicationNetworkManager();
        application.validatePin("TOUR0001", "en");
        PinWasValidatedEvent valid = next(PinWasValidatedEvent.class);
        assertTrue(valid.getStatus());
        assertEquals(2, valid.getShopData().getId());
        // For this PIN, the shop data's id and shopId are both 2.
        assertEquals(2, valid.getShopData().getShopId());

        application.validatePin("NOPE0000", "en");
        PinWasValidatedEvent unknown = next(PinWasValidatedEvent.class);
        assertFalse(unknown.getStatus());
        assertEquals("The PIN is not valid.", unknown.getError());
    }

    @Test
    public void secureCodeUnlocksAFolderWhoseDocumentsAreFetched() throws Exception {
        DocumentsNetworkManager documents = new DocumentsNetworkManager();
        // The wrong code is tried first, then the valid one.
        documents.validateSecureCode("WRONG");
        SecureCodeWasValidatedEvent wrong = next(SecureCodeWasValidatedEvent.class);
        assertFalse(wrong.getStatus());
        assertEquals("The secure code is not valid.", wrong.getError());

        documents.validateSecureCode("SECURE42");
        assertTrue(next(SecureCodeWasValidatedEvent.class).getStatus());
        // The valid code stores its folder, which is read back from the database rather than from
        // the event.
        List<DocumentsFolder> folders = new DocumentsFolderRepository().getAllDocumentsFolders();
        assertEquals("FOLDER01", folders.get(0).getPin());

        documents.fetchDocuments(folders);
        assertTrue(next(DocumentsWereFetchedEvent.class).getStatus());
        // The fetched documents are stored under the first folder's id: two of them.
        assertEquals(2, new DocumentRepository().getDocuments(folders.get(0).getId()).size());
    }

    @Test
    public void registrationRepliesWithoutAUserAreServerErrors() throws Exception {
        AuthenticationNetworkManager auth = new AuthenticationNetworkManager();
        Runnable register = () -> auth.register(new User("Ann", "Lee", "ann@example.com", "pass123", "F", "en"), 2, 2);
        // A well-formed success reply that carries no user data.
        String noData = "{\"error\":false,\"msg\":\"\"}";
        // In order: an empty 422, an HTML 422, an empty 200, a 200 without data, and the same
        // reply to a guest registration. Each must end as a failed event.
        assertRegistrationFailsOn(422, "", register);
        assertRegistrationFailsOn(422, "<html>Unprocessable</html>", register);
        assertRegistrationFailsOn(200, "", register);
        assertRegistrationFailsOn(200, noData, register);
        assertRegistrationFailsOn(200, noData, () -> auth.guestRegister("en", "mi", 2, 2));
    }

    @Test
    public void cityLocationsGiveTheirConnectionBackOnAServerError() throws Exception {
        CityNetworkManager city = new CityNetworkManager();
        // The 500 reply carries an error JSON body.
        server.replyOnce(500, "{\"error\":true,\"msg\":\"Server error\"}");
        city.fetchCityLocations(1);
        // The manager reports the failure first. Only then is the pool checked.
        assertFalse(next(CityLocationsWereFetched.class).getStatus());
        assertConnectionsReturned(city);
    }

    @Test
    public void trackerAndDownloadReportsGiveTheirConnectionsBack() throws Exception {
        // Logs in first, so a token is stored before the user calls.
        new AuthenticationNetworkManager().login("test@example.com", "secret123", "en", 1, 0);
        assertTrue(next(LoginWasCompletedEvent.class).getSuccess());

        UserNetworkManager user = new UserNetworkManager();
        // No event is awaited for these calls. assertConnectionsReturned waits for them to end.
        user.updateTracker("en");
        assertConnectionsReturned(user);
        user.notifySuccessfulDownload(1011, "en");
        assertConnectionsReturned(user);
    }

    @Test
    public void syncsOfAnUnknownShopOrTourGiveTheirConnectionsBack() throws Exception {
        SyncronizerNetworkManager syncronizer = new SyncronizerNetworkManager();
        PreferencesManager.getInstance().setAppCurrentShopId(99);
        syncronizer.syncCustomerData("en");
        assertConnectionsReturned(syncronizer);

        PreferencesManager.getInstance().setAppCurrentTourId(99);
        syncronizer.sync("en");
        assertConnectionsReturned(syncronizer);
    }
}
