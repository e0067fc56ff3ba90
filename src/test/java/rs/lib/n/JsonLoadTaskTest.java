package rs.lib.n;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.u.TaskTest;

@RunWith(RobolectricTestRunner.class)
public class JsonLoadTaskTest {
    private HttpServer myServer;
    private String myBaseUrl;

    private static class TestLoadTask extends JsonLoadTask {
        Object json;
        boolean onMainThread;

        TestLoadTask(String url) {
            super(url);
        }

        @Override
        protected void doJsonComplete(Object json) {
            this.json = json;
            onMainThread = Thread.currentThread() == android.os.Looper.getMainLooper().getThread();
            // Without done the task never finishes, and idleUntilFinished fails after its roughly
            // five seconds.
            done();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the actual one is read back into myBaseUrl.
        myServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        myServer.createContext("/", exchange -> {
            boolean ok = exchange.getRequestURI().getPath().equals("/ok");
            byte[] body = (ok ? "{\"weather\":{\"$t\":\"fair\"}}" : "oops").getBytes("UTF-8");
            exchange.sendResponseHeaders(ok ? 200 : 500, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        myServer.start();
        myBaseUrl = "http://127.0.0.1:" + myServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        myServer.stop(0);
    }

    @Test
    public void loadsAndParsesTheBody() throws Exception {
        TestLoadTask task = new TestLoadTask(myBaseUrl + "/ok");
        task.start();
        TaskTest.idleUntilFinished(task);
        assertNull(task.getError());
        assertTrue(task.onMainThread);
        assertEquals("fair", ((JSONObject) task.json).getJSONObject("weather").getString("$t"));
        // getJson returns the same parsed object that doJsonComplete received.
        assertSame(task.json, task.getJson());
    }

    @Test
    public void httpFailureAndIoFailureBecomeErrors() throws Exception {
        TestLoadTask task = new TestLoadTask(myBaseUrl + "/fail");
        task.start();
        TaskTest.idleUntilFinished(task);
        // The 500 status becomes the error id "httpStatus", and doJsonComplete is never called, so
        // json stays null.
        assertEquals("httpStatus", task.getError().getId());
        assertNull(task.json);

        // Once the server is stopped the next connection is refused, and the error id is the
        // exception's class name.
        myServer.stop(0);
        task = new TestLoadTask(myBaseUrl + "/ok");
        task.start();
        TaskTest.idleUntilFinished(task);
        assertEquals("java.net.ConnectException", task.getError().getId());
    }
}
