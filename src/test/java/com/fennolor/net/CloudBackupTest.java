/*
 * Round-trips health records through the cloud service that CloudRule runs. Records go up through
 * MyHttpClient, come back from a GetHealthParamServlet query, and are parsed by the AnalyseXML2*
 * parsers. setUp puts a logged-in user into the static MainActivity.userInfo, which query reads
 * through getUserID, and tearDown clears it again. Each reply has its first two characters cut off
 * before it reaches a parser.
 */
package com.fennolor.net;

import com.fennolor.Health.CloudRule;
import com.fennolor.Health.MainActivity;
import com.fennolor.constant.BaseData;
import com.fennolor.tools.AnalyseXML2ECG;
import com.fennolor.tools.AnalyseXML2GLU;
import com.fennolor.tools.AnalyseXML2NIBP;
import com.fennolor.tools.AnalyseXML2SPO_C;
import com.fennolor.tools.AnalyseXML2SPO_S;
import com.fennolor.tools.AnalyseXML2TEMP;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Backups through MyHttpClient, read back the way UserBackUpCenter does, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    /**
     * Gives each test its own server state, plus the temporary folder used here for record files
     * and downloads.
     */
    @Rule
    public CloudRule cloud = new CloudRule();

    @Before
    public void setUp() throws Exception {
        MainActivity.userInfo = cloud.loggedIn("13900000001", "abcd");
    }

    @After
    public void tearDown() {
        // The static field outlives the test, so it is cleared and a later test starts logged out.
        MainActivity.userInfo = null;
    }

    /**
     * Asks for one month, in "yyyy-MM" form, of one record type and returns the raw reply. The
     * tests pair the type indices with parsers as 0 NIBP, 1 SPO_S, 2 TEMP, 3 GLU, 4 SPO_C and 5
     * ECG.
     */
    private String query(String month, int type) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", MainActivity.getUserID());
        map.put("TIME", month);
        map.put("TYPE", BaseData.getTypeString(type));
        return OKNetUtil.getInstance().synPostStr("http://health.vendor.example/GetHealthParamServlet", map);
    }

    @Test
    public void uploadedSpotRecordComesBackForItsMonth() throws Exception {
        BaseData.NIBP nibp = new BaseData.NIBP();
        nibp.SYS = 128;
        nibp.DIA = 84;
        nibp.PR = 71;
        nibp.RANK = 2;
        nibp.TIME = "2024-05-06 07:08:09";
        // One NIBP record is sent as type 0, and the upload is expected to report a count of 1.
        assertEquals(1, MyHttpClient.backUpsSpot(Collections.singletonList(nibp), 0));

        List<BaseData.NIBP> back = AnalyseXML2NIBP.getNIBPList(query("2024-05", 0).substring(2));
        assertEquals(1, back.size());
        assertEquals(128, back.get(0).SYS);
        assertEquals("2024-05-06 07:08:09", back.get(0).TIME);
        // A June query must give an empty list, not null: the record is filed only under the month
        // of its TIME.
        assertEquals(0, AnalyseXML2NIBP.getNIBPList(query("2024-06", 0).substring(2)).size());
    }

    @Test
    public void uploadedEcgFileDownloadsUnderItsLocalName() throws Exception {
        // The record folder is named after its time with ':' written as '_', and it holds one data
        // file called "1".
        File record = cloud.folder.newFolder("2024-05-06 07_08_09");
        // 200 does not fit a signed byte (it is stored as -56), so the round trip also checks
        // bytes above 127.
        byte[] bytes = {1, 2, 3, (byte) 200};
        Files.write(new File(record, "1").toPath(), bytes);
        BaseData.ECG ecg = new BaseData.ECG();
        ecg.path = record.getPath();
        ecg.TIME = "2024-05-06 07:08:09";
        ecg.RANK = 3;
        ecg.from = "Android";
        assertEquals(1, MyHttpClient.backUpsECG(Collections.singletonList(ecg)));

        BaseData.ECG back = AnalyseXML2ECG.getECGList(query("2024-05", 5).substring(2)).get(0);
        assertEquals(ecg.TIME, back.TIME);
        assertEquals(3, back.RANK);
        // The local file name is the second '_'-separated part of the returned path, without that
        // part's first character.
        String local = back.path.split("_")[1].substring(1);
        File target = new File(cloud.folder.getRoot(), "down/" + local);
        // A return of 1 marks a finished download, and the saved bytes must equal those uploaded.
        assertEquals(1, MyDownLoadManager.downLoadFileToSave(back.path, target.getPath()));
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
    }

    /** Each parser answers a reply of another type with null, not with what its last reply of its own type gave. */
    @Test
    public void replyOfAnotherTypeGivesNoList() throws Exception {
        // June holds no records, so each parser given its own type's reply yields an empty list.
        String[] replies = new String[6];
        for (int type = 0; type < 6; type++) {
            replies[type] = query("2024-06", type).substring(2);
        }
        // Each parser reads its own reply first and then the next type's reply, which must give
        // null. ECG wraps round to reply 0.
        assertEquals(0, AnalyseXML2NIBP.getNIBPList(replies[0]).size());
        assertNull(AnalyseXML2NIBP.getNIBPList(replies[1]));
        assertEquals(0, AnalyseXML2SPO_S.getSPO_SList(replies[1]).size());
        assertNull(AnalyseXML2SPO_S.getSPO_SList(replies[2]));
        assertEquals(0, AnalyseXML2TEMP.getTEMPPList(replies[2]).size());
        assertNull(AnalyseXML2TEMP.getTEMPPList(replies[3]));
        assertEquals(0, AnalyseXML2GLU.getGLUPList(replies[3]).size());
        assertNull(AnalyseXML2GLU.getGLUPList(replies[4]));
        assertEquals(0, AnalyseXML2SPO_C.getSPO_CList(replies[4]).size());
        assertNull(AnalyseXML2SPO_C.getSPO_CList(replies[5]));
        assertEquals(0, AnalyseXML2ECG.getECGList(replies[5]).size());
        assertNull(AnalyseXML2ECG.getECGList(replies[0]));
    }
}
