/*
 * Exercises AuthenticationAgent end to end on top of AgentHarness. Agents bind to the shared
 * service, log in against UserCenterStub and receive results only through callbacks. Each test
 * awaits those callbacks with waitFor before asserting on the recorded lists. The assertions pin
 * down the immediate return codes of each agent call, the statuses delivered later, token caching,
 * broadcast filtering, reconnection, cancellation, and the fallback between the main and slave
 * addresses.
 */
package cn.obvolor.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import cn.obvolor.authentication.agent.AuthenticationAgent;
import cn.obvolor.authentication.agent.OperationListener;
import cn.obvolor.authentication.server.AuthenticateInfo;
import cn.obvolor.authentication.server.AuthenticationService;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationAgentTest extends AgentHarness {

    /**
     * Action of the broadcast announcing changed authentication info; one test checks which
     * receivers get it and which senders are honoured.
     */
    static final String AUTH_INFO_CHANGED = "cn.obvolor.authentication.authinfochange";
    /**
     * Permission the test attaches when it sends that broadcast from the app itself.
     */
    static final String PERMISSION = "cn.obvolor.authentication.permission.AUTH";

    /**
     * Records each setAccountAttr outcome; each callback adds one entry, so the size tells how
     * many have arrived.
     */
    static class Calls implements OperationListener {
        final List<Integer> statuses = new ArrayList<>();
        final List<String> messages = new ArrayList<>();

        @Override
        public void operationCallBack(int status, String message) {
            statuses.add(status);
            messages.add(message);
        }
    }

    @Test
    public void initConnectsToTheServiceOnce() {
        TestAgent agent = connect();
        // A second init on an agent that is already connected returns -1 instead of binding again.
        assertEquals(-1, agent.init(app));

        // from a thread that already has a looper: init returns and onInit comes on that thread
        HandlerThread thread = new HandlerThread("caller");
        thread.start();
        TestAgent other = new TestAgent();
        // CopyOnWriteArrayList because init's return value is added on the caller thread and read
        // on the test thread.
        List<Integer> returned = new CopyOnWriteArrayList<>();
        new Handler(thread.getLooper()).post(() -> returned.add(other.init(app)));
        waitFor(() -> !other.inits.isEmpty());
        // quitSafely lets the looper finish the messages already queued before it stops.
        thread.quitSafely();
        assertEquals(List.of(0), returned);
        assertEquals(List.of(0), other.inits);
    }

    @Test
    public void initWithNoServiceToBindFails() {
        TestAgent agent = new TestAgent();
        // With no service registered by startService, init still returns 0, and the failure shows
        // only as onInit(-1).
        assertEquals(0, agent.init(app));
        waitFor(() -> !agent.inits.isEmpty());
        assertEquals(List.of(-1), agent.inits);

        // the host refuses the bind
        shadowOf(app).setThrowInBindService(new SecurityException("not allowed to bind"));
        // A SecurityException from bindService also ends in onInit(-1) rather than in an exception
        // from init.
        TestAgent refused = new TestAgent();
        assertEquals(0, refused.init(app));
        waitFor(() -> !refused.inits.isEmpty());
        assertEquals(List.of(-1), refused.inits);
    }

    @Test
    public void explicitIntentNamesTheAppsOwnService() throws Exception {
        ComponentName own = new ComponentName(app, "cn.obvolor.authentication.server.AuthenticationService");
        // With nothing else installed, the explicit intent names the service class in the app's
        // own package.
        assertEquals(own, AuthenticationAgent.getExplicitIntent(app, new Intent(ACTION)).getComponent());

        // another app's service, signed with another key, alone: not named
        ComponentName foreign = new ComponentName(otherApp(), own.getClassName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(foreign);
        shadowOf(app.getPackageManager()).addIntentFilterForService(foreign, new IntentFilter(ACTION));
        shadowOf(app.getPackageManager()).removeService(own);
        // When the only match belongs to a package with another signature, the intent is left
        // without a component instead of naming that match.
        assertNull(AuthenticationAgent.getExplicitIntent(app, new Intent(ACTION)).getComponent());

        Intent action = new Intent(ACTION);
        // The foreign package is listed first, so the assertion shows the app's own entry is
        // chosen even when it comes second.
        for (String pkg : new String[] {"com.other.app", app.getPackageName()}) {
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = pkg;
            info.serviceInfo.name = own.getClassName();
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(action, info);
        }
        assertEquals(own, AuthenticationAgent.getExplicitIntent(app, action).getComponent());
    }

    @Test
    public void loginByAccountAndPasswordWithTheStoredUserInfo() {
        // setUserInfo on an agent that never called init returns -1.
        assertEquals(-1, new TestAgent().setUserInfo(IMEI, "k", "60000001", "secret1", "p", "a", "d"));
        TestAgent agent = connect();
        // The eight-argument form also sets the user center URL. The later seven-argument call
        // keeps that URL, as the second successful login shows.
        assertEquals(0, agent.setUserInfo(url(userCenter.port()), IMEI, "k", "60000001", "secret1", "p", "a", "d"));
        assertEquals(0, agent.authenticate(null));
        waitFor(() -> !agent.statuses.isEmpty());
        AuthenticateInfo info = agent.infos.get(0);
        assertEquals(0, (int) agent.statuses.get(0));
        // The stub maps the issued token back to the account that logged in.
        assertEquals("60000001", userCenter.accountOf(info.getAccessToken()));
        assertEquals("13800000001", info.getMobile());
        assertEquals("Alice", info.getNickname());
        assertEquals(IMEI, info.getImei());

        // Logging in with the mobile number 13800000002 yields a token that the stub maps to
        // account 60000002.
        assertEquals(0, agent.setUserInfo(IMEI, "k", "13800000002", "secret2", "p", "a", "d"));
        assertEquals(0, agent.authenticate(null));
        waitFor(() -> agent.statuses.size() == 2);
        assertEquals("60000002", userCenter.accountOf(agent.infos.get(1).getAccessToken()));
    }

    @Test
    public void wrongPasswordGivesTheUserCentersStatusAndMessage() {
        TestAgent agent = connect();
        agent.setUserCenterUrl(url(userCenter.port()));
        AuthenticateInfo info = login(agent, null, "60000001", "wrong");
        // The user center's own status -3 and its message reach onAuthenticate unchanged, and the
        // agent's info keeps no token.
        assertEquals(-3, (int) agent.statuses.get(0));
        assertEquals("wrong password", info.getMessage());
        assertNull(agent.getAuthenticateInfo().getAccessToken());
    }

    @Test
    public void loginByDeviceImeiAlone() {
        TestAgent agent = connect();
        // With account, password and IMEI all null, authenticate fails locally with -1 and the
        // stub sees no login.
        assertEquals(0, agent.setUserInfo(url(userCenter.port()), null, "k", null, null, "p", "a", "d"));
        assertEquals(0, agent.authenticate(null));
        waitFor(() -> !agent.statuses.isEmpty());
        assertEquals(-1, (int) agent.statuses.get(0));
        assertEquals("帐号信息异常，请重新设置参数", agent.infos.get(0).getMessage());
        assertEquals(0, userCenter.logins());

        // The four-argument form logs in by IMEI. The issued token belongs to the returned
        // nubeNumber, and the deviceType "tv" comes back in the info.
        assertEquals(0, agent.authenticate(null, "k", IMEI, "tv"));
        waitFor(() -> agent.statuses.size() == 2);
        AuthenticateInfo info = agent.infos.get(1);
        assertEquals(0, info.getStatus());
        assertEquals(info.getNubeNumber(), userCenter.accountOf(info.getAccessToken()));
        assertEquals("tv", info.getDeviceType());
    }

    @Test
    public void validTokenIsAnsweredFromTheCacheUntilTheLoginDataChange() {
        TestAgent agent = connect();
        agent.setUserCenterUrl(url(userCenter.port()));
        String token = login(agent, null, "60000001", "secret1").getAccessToken();

        // Repeated logins with the same data, given no token or a different one, return the cached
        // token, and the stub counts a single login.
        assertEquals(token, login(agent, null, "60000001", "secret1").getAccessToken());
        assertEquals(token, login(agent, "an older token", "60000001", "secret1").getAccessToken());
        assertEquals(token, agent.getAuthenticateInfo().getAccessToken());
        assertEquals(1, userCenter.logins());

        // the app's own token given back means it failed: a new login
        assertNotEquals(token, login(agent, token, "60000001", "secret1").getAccessToken());
        // Changed login data also forces a request, which makes three logins in total.
        assertEquals("13800000002", login(agent, null, "13800000002", "secret2").getMobile());
        assertEquals(3, userCenter.logins());
    }

    @Test
    public void waitingAgentGetsTheTokenChangedBroadcast() throws Exception {
        TestAgent agent = connect();
        // Two agents share one service. Only agent logs in, yet waiting also gets onAuthenticate
        // carrying the same token.
        TestAgent waiting = connect();
        Context otherApp = otherApp();
        List<Intent> heardByOtherApp = new ArrayList<>();
        otherApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heardByOtherApp.add(intent);
            }
        }, new IntentFilter(AUTH_INFO_CHANGED), Context.RECEIVER_EXPORTED);
        agent.setUserCenterUrl(url(userCenter.port()));
        String token = login(agent, null, "60000001", "secret1").getAccessToken();
        waitFor(() -> !waiting.infos.isEmpty());
        assertEquals(0, (int) waiting.statuses.get(0));
        assertEquals(token, waiting.infos.get(0).getAccessToken());
        // The other app registered for the action but received nothing.
        assertTrue(heardByOtherApp.isEmpty());

        // another app's broadcast, and "token valid" while no login runs, are not passed on
        AuthenticateInfo forged = new AuthenticateInfo();
        forged.setAccessToken("forged");
        otherApp.sendBroadcast(new Intent(AUTH_INFO_CHANGED).putExtra("result", 0).putExtra("authinfo", forged));
        app.sendBroadcast(new Intent(AUTH_INFO_CHANGED).putExtra("result", -1), PERMISSION);
        // idle(50) gives both broadcasts time to be delivered; waiting still holds only its first
        // info afterwards.
        idle(50);
        assertEquals(1, waiting.infos.size());
    }

    @Test
    public void reconnectRunsALoginAskedMeanwhileOnce() {
        TestAgent agent = connect();
        agent.setUserCenterUrl(url(userCenter.port()));
        // Calling onServiceDisconnected directly simulates the service going away while the
        // binding itself stays registered.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        ComponentName service = AuthenticationAgent.getExplicitIntent(app, new Intent(ACTION)).getComponent();
        connection.onServiceDisconnected(service);
        // Requested while disconnected; the agent still completes it, as the token known to the
        // stub shows.
        agent.authenticate(null, IMEI, "appKey", "60000001", "secret1", "product", "app", "phone");
        waitFor(() -> !agent.statuses.isEmpty());
        assertNotNull(userCenter.accountOf(agent.infos.get(0).getAccessToken()));

        // A second disconnect must not replay that login: after 200 ms there is still only one
        // result.
        connection.onServiceDisconnected(service);
        idle(200);
        assertEquals(1, agent.statuses.size());
    }

    @Test
    public void setAccountAttrChangesTheNameAtTheUserCenter() {
        TestAgent agent = connect();
        agent.setUserCenterUrl(url(userCenter.port()));
        String token = login(agent, null, "60000001", "secret1").getAccessToken();
        Calls calls = new Calls();
        // A null token or a null listener is refused at once with -4, and no callback follows.
        assertEquals(-4, agent.setAccountAttr(null, "Carol", "http://h/c.png", calls));
        assertEquals(-4, agent.setAccountAttr(token, "Carol", "http://h/c.png", null));

        assertEquals(0, agent.setAccountAttr(token, "Carol", "http://h/c.png", calls));
        waitFor(() -> !calls.statuses.isEmpty());
        assertEquals(0, (int) calls.statuses.get(0));
        // The stub's reply message is passed through unchanged.
        assertEquals("account updated", calls.messages.get(0));
        // Passing back the current token forces a fresh login, as the cache test shows, so
        // nickname and headUrl here come from the user center rather than from the cache.
        AuthenticateInfo info = login(agent, token, "60000001", "secret1");
        assertEquals("Carol", info.getNickname());
        assertEquals("http://h/c.png", info.getHeadUrl());

        // An unknown token still returns 0 from the call itself; the stub's -4 arrives later
        // through the listener.
        assertEquals(0, agent.setAccountAttr("no such token", "Dave", "", calls));
        waitFor(() -> calls.statuses.size() == 2);
        assertEquals(-4, (int) calls.statuses.get(1));
    }

    @Test
    public void cancelSetAccountAttrStopsThePendingCall() throws Exception {
        TestAgent agent = connect();
        Calls calls = new Calls();
        // With nothing pending, cancel returns -2.
        assertEquals(-2, agent.cancelSetAccountAttr());
        // A server socket that accepts but never replies keeps the request pending; the 10 s
        // timeout only limits how long accept waits.
        try (ServerSocket silent = new ServerSocket(0)) {
            silent.setSoTimeout(10000);
            assertEquals(0, agent.setUserInfo(url(silent.getLocalPort()), IMEI, "k", null, null, "p", "a", "d"));
            assertEquals(0, agent.setAccountAttr("token", "Carol", "", calls));
            // accept returning proves the request is in flight before cancel is called.
            Socket pending = silent.accept();
            assertEquals(0, agent.cancelSetAccountAttr());
            // Closing the socket ends the request with an error, which must not reach the listener
            // after the cancel.
            pending.close();
        }
        idle(500);
        assertTrue(calls.statuses.isEmpty());
        // After a cancel nothing is pending, so a second cancel returns -2 again.
        assertEquals(-2, agent.cancelSetAccountAttr());
    }

    @Test
    public void loginGoesToTheConfiguredUserCenter() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            int dead = closed.getLocalPort();
            // The port is closed again so nothing listens on it, and connecting there is refused.
            closed.close();
            // The service's private static LogRootDir is read by reflection to locate
            // config/config.txt under external storage.
            Field rootDir = AuthenticationService.class.getDeclaredField("LogRootDir");
            rootDir.setAccessible(true);
            File config = new File(Environment.getExternalStorageDirectory(), rootDir.get(null) + "/config/config.txt");
            config.getParentFile().mkdirs();
            // One line naming the stub as the main address and the dead URL as the slave, joined
            // by '-'. The first login reaching the stub shows the service took the main address
            // from this line.
            Files.writeString(config.toPath(), "127.0.0.1:" + userCenter.port() + "/-" + url(dead) + "\n");
            TestAgent agent = connect();
            assertEquals(0, login(agent, null, "60000001", "secret1").getStatus());
            assertEquals(1, userCenter.logins());

            // the main address dead: a single failure, then the slave answers
            assertEquals(0, agent.setUserInfo(url(dead), IMEI, "k", "60000002", "secret2", "p", "a", "d"));
            assertEquals(0, agent.authenticate(null));
            waitFor(() -> agent.statuses.size() == 2);
            // The extra idle confirms that the failure is reported once, with no late second
            // callback.
            idle(200);
            assertEquals(2, agent.statuses.size());
            // The failure message carries the exception text, here a ConnectException from the
            // dead port.
            assertTrue(agent.infos.get(1).getMessage().contains("ConnectException"));
            // With a live slave set through the agent, the same login now succeeds. The stub's
            // count reaches only 2 because requests to the dead port never reach it.
            agent.setSlaveUserCenterUrl(url(userCenter.port()));
            assertEquals(0, agent.setUserInfo(url(dead), IMEI, "k", "60000002", "secret2", "p", "a", "d"));
            assertEquals(0, agent.authenticate(null));
            waitFor(() -> agent.statuses.size() == 3);
            assertEquals("60000002", userCenter.accountOf(agent.infos.get(2).getAccessToken()));
            assertEquals(2, userCenter.logins());
        }
    }

    @Test
    public void releaseUnbindsAndLaterCallsFail() {
        TestAgent agent = connect();
        // After release every call returns -1, getAuthenticateInfo gives null, and no service
        // binding remains.
        agent.release();
        assertEquals(-1, agent.authenticate(null));
        assertEquals(-1, agent.setUserInfo(IMEI, "k", "60000001", "secret1", "p", "a", "d"));
        assertEquals(-1, agent.setAccountAttr("token", "n", "h", new Calls()));
        assertNull(agent.getAuthenticateInfo());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
