/*
 * Checks MainActivity's start: a progress dialog shows and the login form stays hidden until the
 * local service is found. While the screen is stopped it does not pick up a newly created service;
 * after it restarts and resumes, it shows the form and the service's status text and dismisses the
 * progress dialog.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelrelio.iristeachercontrol.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startShowsProgressUntilTheServiceIsReadyThenTheLoginForm() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        // Without a service, setup leaves the progress dialog showing and the mail field
        // invisible.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mail).getVisibility());

        // A stopped screen stops looking for the service; its resume looks again
        controller.pause().stop();
        final LocalService service = createService();
        // A second of idling while stopped must not reveal the form, even though the service now
        // exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mail).getVisibility());
        controller.restart().resume();
        waitFor(() -> activity.findViewById(R.id.mail).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pass).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button1).getVisibility());
        // The status line shows the service's own status text.
        assertEquals(service.getStatusText(), ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        assertTrue(!progress.isShowing());
        controller.pause().stop().destroy();
    }
}
