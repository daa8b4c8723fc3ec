/*
 * Drives the launcher activity under Robolectric by clicking its buttons and reading the result
 * text and colour, while a stub iqmsd process is started around it. startIqmsd launches the stub
 * and waits for its pid file. checkShows clicks Check and polls the main looper until a result
 * appears. endStarted kills every child process and removes the pid file after each test, so tests
 * stay independent.
 */
package com.raltelio.killiqmsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KilliqmsdActivityTest {

    /**
     * Fixed path the stub writes its pid to; every test shares it, so it is deleted after each
     * one.
     */
    private static final File PID = new File("/tmp/iqmsd.pid");
    private final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.raltelio.killiqmsd");
    private final KilliqmsdActivity activity = Robolectric.buildActivity(KilliqmsdActivity.class, launch).setup().get();

    @After
    public void endStarted() {
        ProcessHandle.current().children().forEach(ProcessHandle::destroy);
        PID.delete();
    }

    private void startIqmsd() throws Exception {
        Process p = new ProcessBuilder("stubs/iqmsd").start();
        while (!PID.exists() || !Files.readString(PID.toPath()).equals(p.pid() + "\n")) Thread.sleep(10);
    }

    private Button button(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only an exact Button is taken, since the text search may also return other views; get()
        // throws if none matches.
        return (Button) found.stream().filter(v -> v.getClass() == Button.class).findFirst().get();
    }

    private boolean checkShows(String text, int color) throws Exception {
        button("Check").performClick();
        TextView result = activity.findViewById(R.id.resultText);
        // Records whether the text was set straight after the click, before any queued main-thread
        // work ran.
        boolean atOnce = result.length() > 0;
        // Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper so results
        // posted from background work reach the view.
        for (int i = 0; i < 1000 && result.length() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(text, result.getText().toString());
        assertEquals(color, result.getCurrentTextColor());
        return atOnce;
    }

    @Test
    public void startShowsTheMainScreen() {
        assertEquals(KilliqmsdActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void checkTellsWhetherIqmsdRuns() throws Exception {
        checkShows("Carrier IQ process (iqmsd) not active.  No further action to be taken.  You may exit this application.",
                Color.GREEN);
        startIqmsd();
        checkShows(activity.getString(R.string.CIQ_ACTIVE), Color.RED);
    }

    @Test
    public void checkWithCheckTermDeactivatesIqmsd() throws Exception {
        startIqmsd();
        activity.findViewById(R.id.CheckTerm).performClick();
        assertFalse(checkShows(activity.getString(R.string.CIQ_NOT_ACTIVE), Color.GREEN)); // the kill waits off the UI thread
        assertEquals(activity.getString(R.string.CIQ_DEACTIVATED),
                ((TextView) activity.findViewById(R.id.iqKillText)).getText().toString());
    }

    @Test
    public void iqmsdThatSetpropLeavesRunningIsReported() throws Exception {
        startIqmsd();
        // The second start overwrites the pid file, so two processes run while the file names only
        // the second.
        startIqmsd();
        activity.findViewById(R.id.CheckTerm).performClick();
        checkShows(activity.getString(R.string.CIQ_ACTIVE_SU_ISSUE), Color.RED);
    }

    @Test
    public void exitFinishes() {
        button("Exit").performClick();
        assertTrue(activity.isFinishing());
    }
}
