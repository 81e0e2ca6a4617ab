package cn.obvolor.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogFilesTest extends AgentHarness {

    @Test
    public void agentServiceAndCrashLogGoToTheLogDir() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        TestAgent agent = new TestAgent();
        agent.setLogDir("applogs");
        // the first init writes the log dir and finds no service; the service created after it reads it
        assertEquals(0, agent.init(app));
        waitFor(() -> !agent.inits.isEmpty());
        startService();
        assertEquals(0, agent.init(app));
        waitFor(() -> agent.inits.size() == 2);
        assertEquals(List.of(-1, 0), agent.inits);

        File dir = new File(Environment.getExternalStorageDirectory(), "applogs/auth");
        String agentLog = Files.readString(new File(dir, "cn.obvolor.jmeetingsdkagent.log").toPath());
        assertTrue(agentLog.contains("AuthenticationAgent: bindService from threadid"));
        String serviceLog = Files.readString(new File(dir, "cn.obvolor.authenticationservice.log").toPath());
        assertTrue(serviceLog.contains("AuthenticationService: onCreate"));
        assertTrue(serviceLog.contains("AuthenticationService: AuthenticationService onBind"));

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash for the report");
        });
        crashing.start();
        crashing.join();
        String report = Files.readString(new File(dir, "cn.obvolor.authentication-crash.log").toPath());
        assertTrue(report.contains("java.lang.IllegalStateException: crash for the report"));
        assertEquals("crash for the report", handedOn.get(0).getMessage());
    }
}
