/*
 * Walks the login flow end to end and prints each screen as indented text lines. describe flattens
 * the visible view tree, and print frames it with the activity's class name and title. next waits
 * for and takes the intent each screen starts, which launch then opens as the following activity.
 */
package com.pelrelio.teacher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.iristeachercontrol.R;
import com.pelrelio.teacher.ui.MenuFragment;
import com.pelrelio.teacher.ui.SelectGroupFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start: Robolectric hosts the app, Android's part creates LocalService, and the
 * console stand-in answers from stubs/console.txt. Prints what each screen shows while a teacher
 * logs in, picks a group and confirms its students.
 */
public class StartApp extends AppTestBase {
    /**
     * Hidden subtrees are skipped. ListView is tested before ViewGroup because a list is a group
     * too, and here rows come from its adapter rather than from laid-out children. Each row is
     * flattened to one line, so a row showing Mari and news.example prints as "- Mari |
     * news.example". An empty text shows its hint in parentheses, and a CheckBox, itself a
     * TextView, is prefixed [x] or [ ].
     */
    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                StringBuilder row = new StringBuilder();
                describe(list.getAdapter().getView(i, null, list), row);
                out.append("\n  - ").append(row.toString().trim().replace("\n  ", " | "));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            out.append("\n  ").append(view instanceof CheckBox ? "[" + (((CheckBox) view).isChecked() ? "x" : " ") + "] " : "").append(shown);
        }
    }

    private static void print(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        // Starting from android.R.id.content limits the dump to the activity's own layout, without
        // the window decor.
        describe(activity.getWindow().getDecorView().findViewById(android.R.id.content), out);
        System.out.println(out);
    }

    private Intent next(Activity activity) throws Exception {
        // peek leaves the intent queued while polling; getNextStartedActivity then removes it, so
        // the following call waits for a new one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void start() throws Exception {
        final MainActivity main = launch(MainActivity.class, null);
        // The progress dialog is read before createService runs; the login button turning visible
        // then shows the screen is ready.
        System.out.println("== MainActivity: progress \"" + shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage() + "\"");
        createService();
        waitFor(() -> main.findViewById(R.id.button1).getVisibility() == View.VISIBLE);
        print(main);

        ((EditText) main.findViewById(R.id.mail)).setText("ana@school.example");
        ((EditText) main.findViewById(R.id.pass)).setText("secret");
        ((CheckBox) main.findViewById(R.id.checkBox1)).setChecked(true);
        print(main);
        main.findViewById(R.id.button1).performClick();

        final MainActivity2 groups = launch(MainActivity2.class, next(main));
        waitFor(() -> shown(groups) instanceof SelectGroupFragment);
        print(groups);

        pick(groups, 0);
        StudentsActivity students = launch(StudentsActivity.class, next(groups));
        print(students);
        students.findViewById(R.id.imDone).performClick();
        waitFor(() -> shown(groups) instanceof MenuFragment);
        print(groups);
        System.out.println("== class session started; students' devices may connect: " + LocalService.getInstance().getSocketServer().isRunning());
    }
}
