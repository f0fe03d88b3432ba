/*
 * Checks the parsing of schedule sections. A full login against the console server must write
 * calendar, timetable and slot files into the app's files directory and add a quick-access group.
 * Direct ScheduleParser.parseAll calls cover section boundaries, blank lines, unknown markers and
 * a bad number.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelrelio.teacher.http.ScheduleParser;
import com.pelrelio.teacher.model.ServerStatus;
import com.pelrelio.teacher.storage.GroupStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ScheduleTest extends AppTestBase {
    private List<String> file(String name) throws Exception {
        return Files.readAllLines(new File(context.getFilesDir(), name).toPath());
    }

    @Test
    public void loginReplySectionsAreStoredAndAddQuickAccessGroups() throws Exception {
        final LocalService service = createService();
        GroupStore.clearGroups();
        MainActivity2 screen = org.robolectric.Robolectric.buildActivity(MainActivity2.class).create().get();
        AppPrefs.getInstance(context).setUsername("ana@school.example");
        AppPrefs.getInstance(context).setPincode("1234");
        // Login gets empty strings, with the e-mail and PIN stored in AppPrefs just before; the
        // test then polls isLoggedIn.
        service.login("", "", screen, index -> { });
        waitFor(service::isLoggedIn);

        assertEquals(Arrays.asList("1", "2026-2027", "Ana Garcia", "School calendar", "First term", "2026-12-24", "2026-12-25"),
                file(".calendarteacher"));
        List<String> schedule = file(".scheduleteacher");
        assertEquals(Arrays.asList("1", "Timetable", "2026-2027"), schedule.subList(0, 3));
        assertTrue(schedule.containsAll(Arrays.asList("1;2;MAT;S3", "3;1;MAT;S3")));
        assertEquals(Arrays.asList("school", "0", "1A", "08:00-09:00", "09:00-10:00"), file(".slotsteacher"));

        // The group at index 2 must carry the MAT subject and section S3 seen in the timetable
        // lines, as "Maths (3C)" named "3C_MAT" of kind 4.
        ServerStatus quick = GroupStore.getGroupAt(2);
        assertEquals("Maths (3C)", quick.title);
        assertEquals("3C_MAT", quick.name);
        assertEquals("S3", quick.sectionId);
        assertEquals(4, quick.kind);
    }

    @Test
    public void sectionsEndAtTheNextMarkerSkipBlankLinesAndUnknownSections() {
        GroupStore.init(context);
        // Trace: "ignored" and the UNKNOWN section's "A@@x" are skipped, and the indented
        // SECTIONLIST marker still counts, so A maps only to "First". "K@@Subject" has no second
        // part, which becomes an empty string. The SLOTS lines only need to parse without error.
        ArrayList<String> lines = new ArrayList<>(Arrays.asList("ignored", "####----####UNKNOWN", "A@@x",
                "  ####----####SECTIONLIST  ", "", "A@@First", "####----####SUBJECTLIST", "K@@Subject", "",
                "####----####SLOTS", "f", "", "2", "g", "s1"));
        ScheduleParser.parseAll(context, lines, 0);
        assertEquals(1, GroupStore.groupNamesById.size());
        assertEquals("First", GroupStore.groupNamesById.get("A"));
        assertEquals("Subject", GroupStore.groupsByKey.get("K").first);
        assertEquals("", GroupStore.groupsByKey.get("K").second);
    }

    @Test
    public void aNonNumericIndexStopsTheParse() {
        GroupStore.init(context);
        ArrayList<String> lines = new ArrayList<>(Arrays.asList("####----####HOLIDAYS", "term", "first"));
        // A non-numeric line where the holidays section expects a number makes parseAll throw, and
        // no .calendarteacher file may be left behind.
        assertThrows(NumberFormatException.class, () -> ScheduleParser.parseAll(context, lines, 0));
        assertEquals(false, new File(context.getFilesDir(), ".calendarteacher").exists());
    }
}
