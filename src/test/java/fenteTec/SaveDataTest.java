/*
 * Checks SaveData's static settings calls, its top-score table and its raw record reads and writes
 * against the MIDP record stores of one headless MIDlet, started once for the whole class. The
 * tests share those stores and use different keys and records; the record test deletes the "save"
 * store at its end.
 */
package fenteTec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** SaveData's public calls on the phone's record stores. */
public class SaveDataTest {

    @BeforeClass
    public static void phone() throws Exception {
        // Starts the MIDlet whose in-memory record stores every test here uses.
        Phone.start();
    }

    private static int settingRecords() throws Exception {
        // Opened and closed on each call, so the count is read fresh.
        RecordStore store = RecordStore.openRecordStore("Settings", true);
        int records = store.getNumRecords();
        store.closeRecordStore();
        return records;
    }

    @Test
    public void settingsKeepStringsIntsAndBooleansAndAnUpdateRewritesInPlace() throws Exception {
        SaveData.setSetting("name", "阿蒙");
        SaveData.setIntSetting("best", 42);
        SaveData.setBooleanSetting("vibrate", true);
        // Setting two of the three keys again must not add records: an update rewrites the
        // existing record.
        int records = settingRecords();
        SaveData.setIntSetting("best", 7);
        SaveData.setBooleanSetting("vibrate", false);
        assertEquals(records, settingRecords());
        assertEquals("阿蒙", SaveData.getSetting("name"));
        assertEquals(7, SaveData.getIntSetting("best"));
        assertFalse(SaveData.getBooleanSetting("vibrate"));
        // A string such as "yes" under a boolean key reads false, and missing keys give "" and 0.
        SaveData.setSetting("vibrate", "yes");
        assertFalse(SaveData.getBooleanSetting("vibrate"));
        assertEquals("", SaveData.getSetting("missing"));
        assertEquals(0, SaveData.getIntSetting("missing"));
    }

    @Test
    public void topScoresStayInOrderAndKeepFiveAndATieWithTheLastDoesNotEnter() {
        SaveData data = new SaveData();
        // Scores are kept high to low with unused places 0; then 60 pushes out 30, 10 is too low,
        // 45 pushes out 35, and a second 35 ties the last place and must not enter.
        for (int score : new int[] {30, 50, 40, 35}) {
            data.addScore(score);
        }
        assertArrayEquals(new int[] {50, 40, 35, 30, 0}, data.topScores);
        data.addScore(60);
        data.addScore(10);
        data.addScore(45);
        data.addScore(35);
        assertArrayEquals(new int[] {60, 50, 45, 40, 35}, data.topScores);
        // A new SaveData must read the same five scores back from storage.
        SaveData reread = new SaveData();
        assertArrayEquals(data.topScores, reread.topScores);
        assertEquals(5, reread.topScoreCount);
    }

    @Test
    public void recordsReadBackAtTheLengthsWritten() throws Exception {
        // Record 4 must give back its ints and strings at the lengths written, an empty string
        // included; record 40 does not exist, so it reads as null and leaves the caller's array as
        // it was, with a null strings array accepted.
        SaveData.writeRecord(4, new int[] {7, -1}, new String[] {"电筒", ""});
        int[] ints = new int[2];
        String[] strings = new String[2];
        SaveData.readRecord(4, ints, strings);
        assertArrayEquals(new int[] {7, -1}, ints);
        assertArrayEquals(new String[] {"电筒", ""}, strings);
        assertNull(SaveData.readRecordBytes(40));
        int[] untouched = {3};
        SaveData.readRecord(40, untouched, null);
        assertEquals(3, untouched[0]);
        assertTrue(SaveData.readRecordBytes(4).length > 0);
        // A read past the last record closes the store too, so it can be deleted.
        assertNull(SaveData.readRecordBytes(40));
        RecordStore.deleteRecordStore("save");
    }
}
