/*
 * Base for the Robolectric tests. Before each test it signs the app, clears both user center
 * addresses and starts UserCenterStub from an accounts file. After each test it destroys every
 * created service, stops the stub and restores the default uncaught exception handler.
 * startService builds AuthenticationService and registers its binder, so that a bind to the
 * agent's explicit intent reaches it. connect and login drive an agent through init and
 * authenticate, and waitFor keeps running the main looper until the callbacks have arrived.
 */
package cn.obvolor.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import cn.obvolor.authentication.agent.AuthenticationAgent;
import cn.obvolor.authentication.server.AuthenticateInfo;
import cn.obvolor.authentication.server.AuthenticationService;
import cn.obvolor.datacenter.config.ConstConfig;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import usercenter.UserCenterStub;

/** The host's part: creates the service, hands its binder to the agent's bind, and runs the main looper. */
public abstract class AgentHarness {

    static final String ACTION = "android.intent.action.AuthenticationService";
    static final String IMEI = "860000000000001";

    Application app;
    UserCenterStub userCenter;
    private final List<ServiceController<AuthenticationService>> services = new ArrayList<>();
    private Thread.UncaughtExceptionHandler savedHandler;

    /**
     * Records every onInit and onAuthenticate call in arrival order. Tests compare list sizes to
     * tell whether a new callback has come in.
     */
    static class TestAgent extends AuthenticationAgent {
        final List<Integer> inits = new ArrayList<>();
        final List<Integer> statuses = new ArrayList<>();
        final List<AuthenticateInfo> infos = new ArrayList<>();

        @Override
        public void onInit(int status) {
            inits.add(status);
        }

        @Override
        public void onAuthenticate(int status, AuthenticateInfo info) {
            statuses.add(status);
            infos.add(info);
        }
    }

    @Before
    public void startUserCenter() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Gives the app's own package a signature so it differs from otherApp, which is installed
        // with another one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a")};
        // Saved here and restored in stopAll, so a handler installed during one test does not
        // outlive it.
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        // ConstConfig's fields are static and persist across tests in the same JVM, so they are
        // reset before each test.
        ConstConfig.personalUserCenterWebDomain = "";
        ConstConfig.slavePersonalUserCenterWebDomain = "";
        userCenter = new UserCenterStub(0, Paths.get("stubs/usercenter/accounts.txt"));
    }

    @After
    public void stopAll() {
        for (ServiceController<AuthenticationService> service : services) {
            // Every service created during the test is destroyed, not just the first.
            service.destroy();
        }
        userCenter.stop();
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    /** Another installed app, signed with another key. */
    Context otherApp() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        other.signatures = new Signature[] {new Signature("0b")};
        shadowOf(app.getPackageManager()).installPackage(other);
        return app.createPackageContext(other.packageName, 0);
    }

    static String url(int port) {
        return "http://127.0.0.1:" + port + "/";
    }

    void startService() {
        ServiceController<AuthenticationService> service =
                Robolectric.buildService(AuthenticationService.class, new Intent(ACTION)).create();
        services.add(service);
        // The binder is registered for the same explicit intent the agent resolves, so the agent's
        // bind receives this service's onBind result.
        Intent intent = AuthenticationAgent.getExplicitIntent(app, new Intent(ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.get().onBind(intent));
    }

    TestAgent connect() {
        // Only the first connect creates a service. Later agents share it, which is how a test
        // gets two agents on one service.
        if (services.isEmpty()) {
            startService();
        }
        TestAgent agent = new TestAgent();
        // init returns 0 at once and reports the real outcome later through onInit; waitFor runs
        // the looper until that has happened.
        assertEquals(0, agent.init(app));
        waitFor(() -> !agent.inits.isEmpty());
        assertEquals(List.of(0), agent.inits);
        return agent;
    }

    /** authenticate by account and password, waits for its onAuthenticate and returns that info. */
    AuthenticateInfo login(TestAgent agent, String token, String account, String password) {
        // Counted before the call so that an earlier callback is not mistaken for this login's
        // answer.
        int before = agent.statuses.size();
        assertEquals(0, agent.authenticate(token, IMEI, "appKey", account, password, "product", "app", "phone"));
        waitFor(() -> agent.statuses.size() > before);
        // Returns the newest info, which belongs to this call as long as nothing else
        // authenticated in the meantime.
        return agent.infos.get(agent.infos.size() - 1);
    }

    /**
     * Up to 1000 rounds of about 10 ms each, roughly ten seconds, before failing with "timed out".
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * The main looper runs both before and after the sleep, so work posted by background threads
     * during the sleep is handled before returning.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
