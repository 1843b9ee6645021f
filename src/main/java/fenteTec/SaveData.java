/*
 * Persists game data in three MIDP record stores, opening and closing the store on every call. The
 * "save" store is accessed through readRecord/writeRecord, which serialise int arrays followed by
 * UTF strings into fixed record ids. "Settings" is a linear list of key/value records searched by
 * getSetting and setSetting. payStoreName holds one int through storageDate and restoreDate. The
 * constructor loads the top scores at once, so topScores mirrors record 2. Most failures are
 * printed or swallowed, and callers get default values instead.
 */
package fenteTec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The "save" store uses fixed ids: 1 holds the music flag and 2 holds the top scores. "Settings"
 * holds key/value pairs, and payStoreName holds a single int.
 */
public final class SaveData {

    int status;
    int count;
    int mode;
    int level;
    int stage;
    /**
     * Two strings written after the ints of records 1 and 2 and overwritten by each readRecord;
     * they start as "" because DataOutputStream.writeUTF throws on null.
     */
    public String readString[];
    int score;
    int total;
    int index;
    int step;
    int value;
    int records[];
    /**
     * Number of filled top-score slots, capped at 5 and stored as the sixth int of record 2.
     */
    int topScoreCount = 0;
    public int topScores[];
    String payStoreName;

    public SaveData() {
        count = 0;
        status = 0;
        payStoreName = "PayRecord";
        readString = new String[2];
        readString[0] = "";
        readString[1] = "";
        records = new int[5];
        topScores = new int[5];
        // Must run after topScores is allocated, since loadTopScores sizes its buffer from
        // topScores.length.
        loadTopScores();
    }

    public int restoreDate() {
        // Stays -1 when the store has no records or any error occurs.
        int i1 = -1;
        try {
            RecordStore recordstore = RecordStore.openRecordStore(payStoreName, true);
            if (recordstore.getNumRecords() > 0) {
                byte abyte0[] = recordstore.getRecord(1);
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
                java.io.DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                i1 = datainputstream.readInt();
                datainputstream.close();
                bytearrayinputstream.close();
            }
            if (recordstore != null) {
                recordstore.closeRecordStore();
            }
        } catch (RecordStoreNotOpenException recordstorenotopenexception) {
            recordstorenotopenexception.printStackTrace();
        } catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        return i1;
    }

    public boolean isMusicOn() {
        int ai[] = new int[2];
        readRecord(1, ai, readString);
        // When record 1 is missing, ai stays all zeros, so music defaults to on; only the exact
        // pair 11,11 turns it off.
        if (ai[0] == 11 && ai[1] == 11) {
            return false;
        }
        return true;
    }

    public void storageDate(int i1) {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        java.io.DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            dataoutputstream.writeInt(i1);
            dataoutputstream.flush();
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            RecordStore recordstore = RecordStore.openRecordStore(payStoreName, true);
            // In a fresh store the first addRecord gets id 1, so later calls reach it through
            // setRecord(1).
            if (recordstore.getNumRecords() > 0) {
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            } else {
                recordstore.addRecord(abyte0, 0, abyte0.length);
            }
            bytearrayoutputstream.close();
            dataoutputstream.close();
            recordstore.closeRecordStore();
        } catch (RecordStoreNotOpenException recordstorenotopenexception) {
            recordstorenotopenexception.printStackTrace();
        } catch (InvalidRecordIDException invalidrecordidexception) {
            invalidrecordidexception.printStackTrace();
        } catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    /**
     * true writes 0,0 and false writes 11,11. readString is appended so the layout matches what
     * isMusicOn reads.
     */
    public void storageMusicOn(boolean flag) {
        int ai[] = new int[2];
        if (!flag) {
            ai[0] = 11;
            ai[1] = 11;
        }
        writeRecord(1, ai, readString);
    }

    /**
     * Adds an empty record and then fills it through writeSettingRecord at id j. Errors from
     * addRecord are dropped silently; errors from the write are printed.
     */
    private static void createSetting(String s, String s1, RecordStore recordstore, int j) {
        try {
            recordstore.addRecord(null, 0, 0);
            try {
                writeSettingRecord(s, s1, recordstore, j);
            } catch (Exception exception1) {
                exception1.printStackTrace();
            }
        } catch (RecordStoreNotOpenException recordstorenotopenexception) {
        } catch (RecordStoreException recordstoreexception) {
        }
    }

    /**
     * Ignores its argument and always returns "".
     */
    String getString(String s) {
        return "";
    }

    /**
     * Inserts the score before the first stored score it strictly exceeds and shifts the rest
     * down, dropping the fifth. For example, {50,40,30,0,0} plus 35 gives {50,40,35,30,0}. Scores
     * not above any entry change nothing and are not saved.
     */
    void addScore(int i1) {
        // Six ints: the five scores, then the count, in the layout loadTopScores reads back.
        int ai[] = new int[topScores.length + 1];
        for (int j1 = 0; j1 < 5; j1++) {
            if (i1 > topScores[j1]) {
                for (int k1 = 4; k1 > j1; k1--) {
                    topScores[k1] = topScores[k1 - 1];
                }
                topScores[j1] = i1;
                for (int l1 = 0; l1 < topScores.length; l1++) {
                    ai[l1] = topScores[l1];
                }
                topScoreCount++;
                if (topScoreCount > 5) {
                    topScoreCount = 5;
                }
                ai[ai.length - 1] = topScoreCount;
                writeRecord(2, ai, readString);
                return;
            }
        }
    }

    /**
     * Fills ints, then strings, from the record. If the record is missing, both arrays are left
     * untouched. A read past the end throws and is caught below, leaving the arrays partly filled.
     */
    public static void readRecord(int id, int ints[], String strings[]) {
        try {
            byte data[] = readRecordBytes(id);
            if (data == null) {
                return;
            }
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(data));
            if (ints != null) {
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = datainputstream.readInt();
                }
            }
            if (strings != null) {
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = datainputstream.readUTF();
                }
            }
            datainputstream.close();
        } catch (Exception exception) {
            System.out.println("load rms error");
        }
    }

    /**
     * Returns null unless the store holds more records than id. writeRecordBytes keeps that true
     * for every id it writes.
     */
    public static byte[] readRecordBytes(int id) {
        byte data[];
        try {
            RecordStore recordstore = RecordStore.openRecordStore("save", true);
            if (recordstore.getNumRecords() <= id) {
                recordstore.closeRecordStore();
                return null;
            }
            data = recordstore.getRecord(id);
            recordstore.closeRecordStore();
        } catch (Exception exception) {
            return null;
        }
        return data;
    }

    /**
     * Only the exact text "true" yields true; a missing key or any other text yields false.
     */
    public static boolean getBooleanSetting(String s) {
        String s1 = getSetting(s);
        if (s1.equals("")) {
            return false;
        }
        if (s1.equals("true")) {
            return true;
        }
        return false;
    }

    /**
     * A missing key gives 0. A stored value that is not an integer makes Integer.parseInt throw
     * NumberFormatException to the caller.
     */
    public static int getIntSetting(String s) {
        String s1 = getSetting(s);
        if (s1.equals("")) {
            return 0;
        }
        return Integer.parseInt(s1);
    }

    /**
     * Scans records 1..n in order and returns the value of the first record whose key matches. It
     * returns "" if no record matches or an error occurs.
     */
    public static String getSetting(String s) {
        RecordStore recordstore = null;
        String s1 = "";
        try {
            recordstore = RecordStore.openRecordStore("Settings", true);
            int i1 = recordstore.getNumRecords();
            for (int j1 = 1; j1 <= i1; j1++) {
                byte abyte0[] = recordstore.getRecord(j1);
                // MIDP returns null for a zero-length record, such as one createSetting added but
                // failed to fill, so such records are skipped.
                if (abyte0 == null) {
                    continue;
                }
                DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
                if (datainputstream.readUTF().equals(s)) {
                    s1 = datainputstream.readUTF();
                    break;
                }
                datainputstream = null;
            }

            recordstore.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (Exception exception1) {
                }
            }
        }
        return s1;
    }

    public void loadTopScores() {
        // If record 2 is absent, ai stays zero, so the scores and the count load as 0.
        int ai[] = new int[topScores.length + 1];
        readRecord(2, ai, readString);
        for (int j1 = 0; j1 < topScores.length; j1++) {
            topScores[j1] = ai[j1];
        }
        topScoreCount = ai[ai.length - 1];
    }

    /**
     * Serialises ints then UTF strings and stores them at id. Errors in either loop are swallowed
     * separately, so whatever bytes were written still get stored.
     */
    public static void writeRecord(int id, int ints[], String strings[]) {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            try {
                if (ints != null) {
                    for (int i = 0; i < ints.length; i++) {
                        dataoutputstream.writeInt(ints[i]);
                    }
                }
            } catch (Exception exception) {
            }
            try {
                if (strings != null) {
                    for (int i = 0; i < strings.length; i++) {
                        dataoutputstream.writeUTF(strings[i]);
                    }
                }
            } catch (Exception exception1) {
            }
            writeRecordBytes(id, bytearrayoutputstream.toByteArray());
            dataoutputstream.close();
            bytearrayoutputstream.close();
        } catch (Exception exception2) {
            System.out.println("save error " + exception2.getMessage());
        }
    }

    /**
     * Pads the store with empty records until it holds more records than id. For example, an empty
     * store written at id 2 gets ids 1-3, then id 2 is set.
     */
    public static void writeRecordBytes(int id, byte data[]) {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("save", true);
            int numRecords = recordstore.getNumRecords();
            if (numRecords <= id) {
                // Adds id - numRecords + 1 empty records, enough for id to exist before setRecord.
                for (int i = numRecords; i <= id; i++) {
                    recordstore.addRecord(null, 0, 0);
                }
            }
            recordstore.setRecord(id, data, 0, data.length);
            recordstore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * Stores "true" or "false", the strings getBooleanSetting compares against.
     */
    public static void setBooleanSetting(String s, boolean flag) {
        if (flag) {
            setSetting(s, "true");
        } else {
            setSetting(s, "false");
        }
    }

    public static void setIntSetting(String s, int i1) {
        setSetting(s, String.valueOf(i1));
    }

    /**
     * Overwrites the first record with a matching key in place. Otherwise it appends a new record,
     * so each key keeps a single record.
     */
    public static void setSetting(String s, String s1) {
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("Settings", true);
            int i1 = recordstore.getNumRecords();
            boolean flag = false;
            for (int j1 = 1; j1 <= i1; j1++) {
                byte abyte0[] = recordstore.getRecord(j1);
                if (abyte0 == null) {
                    continue;
                }
                DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
                if (datainputstream.readUTF().equals(s)) {
                    writeSettingRecord(s, s1, recordstore, j1);
                    flag = true;
                    break;
                }
                datainputstream = null;
            }

            if (!flag) {
                // i1 + 1 is the id after the last record scanned, where createSetting writes the
                // new pair.
                createSetting(s, s1, recordstore, i1 + 1);
            }
            recordstore.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (Exception exception1) {
                }
            }
        }
    }

    /**
     * Writes the key and then the value as two UTF strings, matching the two readUTF calls in
     * getSetting. The record id must already exist.
     */
    private static void writeSettingRecord(String s, String s1, RecordStore recordstore, int i1) throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException, IOException {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        dataoutputstream.writeUTF(s);
        dataoutputstream.writeUTF(s1);
        byte abyte0[] = bytearrayoutputstream.toByteArray();
        recordstore.setRecord(i1, abyte0, 0, abyte0.length);
        dataoutputstream.close();
        bytearrayoutputstream.close();
        dataoutputstream = null;
        bytearrayoutputstream = null;
    }
}
