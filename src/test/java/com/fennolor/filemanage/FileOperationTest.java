/*
 * Checks the file conversions. A device transfer vector is parsed into an ECGFile, written as a
 * page file and read back field by field, and an SPO record is written and read back. A bad
 * checksum is refused with IllegalArgumentException, and a page that is cut short or read as the
 * wrong kind gives null. Files go under a JUnit temporary folder that is removed after each test.
 */
package com.fennolor.filemanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileOperationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A PC-80B transfer of 3 samples taken on 2024-03-05 07:08:09, result 2, HR 72, gain 1, smoothing on. */
    private static Vector<Integer> deviceFile() {
        // The vector starts with the three letters as ints, then the fields listed above and three
        // samples of two bytes each, high byte first.
        Vector<Integer> v = new Vector<Integer>(Arrays.asList('S' + 0, 'C' + 0, 'P' + 0,
                24, 3, 5, 7, 8, 9, 2, 72, 1, 1, 0, 3, 0x08, 0x00, 0x0F, 0xFF, 0x00, 0x10));
        // The checksum is the sum of every value before it, kept to its low 8 bits.
        int sum = 0;
        for (int b : v) sum += b;
        v.add(sum & 0xff);
        return v;
    }

    private static Vector<Integer> read(File f) throws Exception {
        Vector<Integer> v = new Vector<Integer>();
        // Bytes are masked to 0..255 so they compare with the parser's unsigned values.
        for (byte b : Files.readAllBytes(f.toPath())) v.add(b & 0xff);
        return v;
    }

    @Test
    public void deviceFileIsStoredAsPageAndReadBack() throws Exception {
        // wave points queued before the file reach the parser as nulls
        Vector<Integer> queued = deviceFile();
        queued.add(0, null);
        ECGFile scp = FileOperation.AnalyseSCPFile(queued);
        assertEquals("2024-03-05 07:08:09", scp.time);
        // The time, with its colons replaced by underscores, names the directory.
        String dir = new File(tmp.getRoot(), scp.time.replace(":", "_")).getPath();
        FileOperation.PackECGFile(scp, dir);

        // Pages are named by number; this one transfer gives a single page, 1.
        File page = new File(dir, "1.ecg");
        ECGFile back = FileOperation.AnalyseECGFile(read(page));
        assertEquals(scp.time, back.time);
        // Samples read high byte first: 0x08 0x00 is 2048, 0x0F 0xFF is 4095 and 0x00 0x10 is 16.
        assertEquals(Arrays.asList(2048, 4095, 16), back.ecgData);
        assertEquals(2, back.nAnalysis);
        assertEquals(72, back.nAverageHR);
        assertEquals(1, back.nSmoothingMode);
        assertEquals(1, back.unitType);
    }

    @Test
    public void spoFileRoundTrip() throws Exception {
        SPOFile f = new SPOFile();
        f.nIndex = 2;
        f.time = "2024-03-05 07:00:00";
        f.data.put("spo", Arrays.asList(98, 97));
        f.data.put("PR", Arrays.asList(60, 130));
        f.data.put("PI", Arrays.asList(45, 300));
        String dir = tmp.getRoot().getPath() + "/rec";
        // The file is named after nIndex, so index 2 gives 2.spo.
        FileOperation.PackSPOFile(f, dir);

        SPOFile back = FileOperation.AnalyseSPOFile(read(new File(dir, "2.spo")));
        assertEquals(f.time, back.time);
        assertEquals(2, back.nIndex);
        // The values include 130 and 300, so the round trip must keep values above one byte.
        assertEquals(f.data, back.data);
    }

    @Test(expected = IllegalArgumentException.class)
    public void deviceFileWithBadChecksumIsRefused() {
        Vector<Integer> v = deviceFile();
        // Index 16 is the low byte of the first sample; changing it while the checksum stays must
        // make the parse fail.
        v.set(16, 0x0E);
        FileOperation.AnalyseSCPFile(v);
    }

    @Test
    public void truncatedOrForeignPagesGiveNull() throws Exception {
        ECGFile f = FileOperation.AnalyseSCPFile(deviceFile());
        FileOperation.PackECGFile(f, tmp.getRoot().getPath());
        Vector<Integer> bytes = read(new File(tmp.getRoot(), "1.ecg"));
        // Dropping only the last byte is enough for the page to be refused.
        List<Integer> cut = bytes.subList(0, bytes.size() - 1);
        assertNull(FileOperation.AnalyseECGFile(new Vector<Integer>(cut)));
        // The whole page is valid ECG data, yet read as an SPO file it gives null.
        assertNull(FileOperation.AnalyseSPOFile(bytes));
    }
}
