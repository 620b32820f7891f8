/*
 * Checks that DebugPollJsonLogService writes each JSON it is given into debug/poll.json under the
 * app's external files directory. Each entry is framed by START and END lines around a timestamp
 * line. The writes happen off the test thread, so the test waits for each entry before logging the
 * next one.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jaldelor.hookt.util.DebugPollJsonLogService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** DebugPollJsonLogService appends each poll JSON it is given to its log file. */
@RunWith(RobolectricTestRunner.class)
public class DebugPollJsonLogTest {

    private final SystemDriver system = new SystemDriver(null);

    @After
    public void tearDown() {
        system.shutdown();
    }

    @Test
    public void eachPollJsonIsAppendedToTheLogFile() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final File log = new File(context.getExternalFilesDir(null), "debug/poll.json");

        DebugPollJsonLogService.log(context, new JSONObject("{\"sys\":[1]}"));
        awaitLog(log, "{\"sys\":[1]}");
        DebugPollJsonLogService.log(context, new JSONObject("{\"msg\":[2]}"));
        awaitLog(log, "{\"msg\":[2]}");

        final String text = read(log);
        // The whole file must match: two blocks in this order, each with a START line, a line that
        // begins with a yyyy-mm-dd date, the JSON, and an END line. Any third entry, or the two
        // entries swapped, fails the test.
        assertTrue(text, text.matches("(?s)\\s*\\*+ START \\*+\\s+\\d{4}-\\d\\d-\\d\\d [^\\n]*\\s+\\{\"sys\":\\[1\\]\\}\\s+\\*+ END \\*+"
                + "\\s+\\*+ START \\*+\\s+\\d{4}-\\d\\d-\\d\\d [^\\n]*\\s+\\{\"msg\":\\[2\\]\\}\\s+\\*+ END \\*+\\s*"));
    }

    /**
     * Polls until the file exists and contains the JSON.
     */
    private void awaitLog(final File log, final String json) {
        FeedSupport.await(system, "the log holds " + json, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return log.exists() && read(log).contains(json);
            }
        });
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
