package com.pelrelio.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.pelrelio.iristeachercontrol.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startShowsProgressUntilTheServiceIsReadyThenTheLoginForm() throws Exception {
        final MainActivity activity = launch(MainActivity.class, null);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mail).getVisibility());

        final LocalService service = createService();
        waitFor(() -> activity.findViewById(R.id.mail).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pass).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button1).getVisibility());
        assertEquals(service.getStatusText(), ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        assertTrue(!progress.isShowing());
    }
}
