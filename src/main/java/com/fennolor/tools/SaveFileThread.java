/*
 * Buffers ECG and blood-oxygen samples handed in by other threads and writes them to files in a
 * background loop, recording each new file path in the database through SQLManager. Producers add
 * samples with addECGData or addSPOData and metadata with addPara, then raise a request with
 * save_ECG or save_SPO. Every 2.5 seconds run checks those flags and FileHelper.isCanSave before
 * calling saveSPOData and saveECGData. ECG is saved either as one analysed device file or as
 * successive 4500-sample wave chunks under one path, chosen by dataType. The other save methods
 * insert single measurements straight into the database.
 */
package com.fennolor.tools;

import android.content.Context;
import android.util.Log;

import com.fennolor.Health.MainActivity;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.filemanage.ECGFile;
import com.fennolor.filemanage.FileOperation;
import com.fennolor.filemanage.SPOFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SaveFileThread extends BaseThread {
    public static final String TAG = "frf";
    /**
     * Chunk number within the current ECG path; getECGFile wraps it after 120 and starts a new
     * path.
     */
    public int fileIndex_ECG = 0;
    public int fileIndex_SPO = 0;
    public String prePath_ECG = null; // 上一标志，用于保存存在一个文件
    public String prePath_SPO = null; // 上一标志，用于保存存在一个文件

    private boolean saveFlag_ECG = false; // ECG是否保存标志
    private boolean saveFlag_SPO = false; // SPO是否保存标志
    private boolean isECGEnd = false; // ECG是否结束，即ECG在设备上是否显示完毕

    /**
     * Sample count under any single SPO key at which addSPOData raises the save request.
     */
    private int spoDataMax = 3600; // 设置内存中血氧数据的最大值
    /**
     * Set by cleanSPO so that the next SPO write also resets the index and path, making later data
     * start a new file.
     */
    private boolean isCleanSPO = false; // 当清除内存中的血氧数据时启用

    /**
     * Set by callers before save_ECG; saveECGData resets it to DATATYPE_NORMAL, and a request made
     * while it is NORMAL just clears the flag.
     */
    public int dataType = 0; // 保存的ECG数据是文件分析值，还是ECG波形数据
    public final int DATATYPE_NORMAL = 0; // 不是文件或者波形，不进行处理
    public final int DATATYPE_ECGFILE = 1; // 这是ECG文件分析完毕数据
    public final int DATATYPE_ECGWAVE = 2; // 这是ECG波形数据（4500个）

    /**
     * Each entry holds one sample under the key ecgFile or ecgwave, depending on dataType; changes
     * are synchronized on the list itself.
     */
    private List<HashMap<String, Integer>> srcData_ECG = new ArrayList<HashMap<String, Integer>>(); // 数据源数组
    /**
     * Key to sample list; only the spo key decides whether a file is written, but every key is
     * copied into it.
     */
    private Map<String, List<Integer>> srcData_SPO = new HashMap<String, List<Integer>>(); // 数据源map

    /**
     * Values for getECGFile, kept across chunks until cleanECG.
     */
    private HashMap<String, String> paraData = new HashMap<String, String>(); // 保存文件的附加数据

    private SQLManager sqlMangManager;

    public SaveFileThread(Context mContext) {
        setName("saveFileThread");
        sqlMangManager = SQLManager.getSQLManger(mContext);
    }

    @Override
    public void run() {
        // stop comes from BaseThread; a request raised just after a pass waits up to one
        // 2.5-second sleep. SPO is written before ECG in each pass.
        while (!stop) { // 如果没有停止
            if (saveFlag_SPO && FileHelper.isCanSave()) { // 如果保存血氧标志位真
                saveSPOData(); // 保存血氧
            }
            if (saveFlag_ECG && FileHelper.isCanSave()) { // 如果保存ECG标志位真
                saveECGData(); // 保存ecg
            }
            try {
                // An interrupt is only printed and the loop continues, so the loop ends only
                // through stop.
                Thread.sleep(2500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // After the loop, buffered ECG samples are dropped without writing, while cleanSPO(true)
        // still writes SPO data when more than 60 samples remain.
        cleanECG(); // 清理掉多余的ECG数据
        cleanSPO(true); // 清除多余的SPO数据
    }

    // 保存ecg数据文件
    private void saveECGData() {
        // Returning here leaves saveFlag_ECG set, so the save is retried on every pass until a
        // user ID exists.
        if (MainActivity.getUserID() == null) { // 用户第一次使用时未生成用户文件夹，故停止写ECG文件
            return;
        }
        String savePath = MainActivity.userInfo.ecgPath + "/";
        if (dataType == DATATYPE_ECGFILE) { // 保存分析完毕的ecg数据
            // An analysed device file always starts a fresh path with index 1, ending any running
            // wave chunk sequence.
            fileIndex_ECG = 1;
            prePath_ECG = null;
            // Values are copied under the lock and analysed outside it, so producers can keep
            // adding samples meanwhile.
            Vector<Integer> ecgList = new Vector<Integer>();
            synchronized (srcData_ECG) {
                for (int i = 0; i < srcData_ECG.size(); i++) {
                    ecgList.add(srcData_ECG.get(i).get("ecgFile"));
                }
            }
            try {
                ECGFile file = FileOperation.AnalyseSCPFile(ecgList);
                // Colons in the analysed time become underscores in the file name, e.g. 12:05:30
                // becomes 12_05_30. The database row is inserted before the file is packed.
                String path = savePath + file.time.replace(":", "_");
                BaseData.ECG ecg = new BaseData.ECG();
                ecg.from="Android";
                ecg.path = path;
                ecg.RANK = file.nAnalysis;
                ecg.TIME = file.time;
                sqlMangManager.insertECGRecord(ecg, MainActivity.getUserID());
                FileOperation.PackECGFile(file, path);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                synchronized (srcData_ECG) {
                    // Only the copied count is removed from the front: with 100 copied and 20
                    // added during analysis, 100 go and 20 stay, which also happens when analysis
                    // throws.
                    srcData_ECG.subList(0, Math.min(ecgList.size(), srcData_ECG.size())).clear(); // 清空已使用的数据
                }
            }
        } else if (dataType == DATATYPE_ECGWAVE) { // 保存ecg波形的数据
            // The first chunk of a sequence creates the path and its database row; later chunks
            // reuse prePath_ECG until getECGFile wraps the index or an end request clears the
            // path.
            ECGFile file = getECGFile();
            String path = prePath_ECG;
            if (path == null) {
                path = savePath + file.time.replace(":", "_");
                prePath_ECG = path;
                BaseData.ECG ecg = new BaseData.ECG();
                ecg.from="Android";
                ecg.path = path;
                ecg.RANK = file.nAnalysis;
                ecg.TIME = file.time;
                sqlMangManager.insertECGRecord(ecg, MainActivity.getUserID());
            }
            try {
                FileOperation.PackECGFile(file, path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        synchronized (srcData_ECG) {
            // A device file that arrived during the save stays queued, with its save request, for
            // the next pass.
            if (dataType == DATATYPE_ECGFILE && !srcData_ECG.isEmpty()) {
                return;
            }
            if (isECGEnd) { // 如果波形显示完毕则清除所有数据
                cleanECG();
            }
            // Reached for wave saves and for file saves with nothing left queued; the request is
            // consumed even when packing threw.
            saveFlag_ECG = false; // 保存后标志为false
            dataType = DATATYPE_NORMAL; // 保存完毕后数据类型为0
        }
    }

    // 保存血氧的数据文件
    private void saveSPOData() {
        // As in the ECG case, the save flag stays set so the write is retried on the next pass.
        if (MainActivity.getUserID() == null) { // 用户第一次使用时未生成用户文件夹，故停止写血氧文件
            return;
        }
        String savePath = MainActivity.userInfo.spoPath + "/";
        // Nothing is written while no "spo" key exists, for example after the buffer was cleared or
        // when data arrived under other keys only.
        if (srcData_SPO.containsKey("spo") && srcData_SPO.get("spo").size() > 0) { // 只有当spo数据是>0时才保存数据
            SPOFile file = getSPOFile();
            String path = prePath_SPO;
            if (path == null) {
                path = savePath + file.time.replace(":", "_");
                prePath_SPO = path;
                // Only the first file of a sequence inserts a database row; later files reuse
                // prePath_SPO.
                sqlMangManager.insertSPORecord(path, MainActivity.getUserID());
            }
            FileOperation.PackSPOFile(file, path);
            if (isCleanSPO) { // 清除血氧数据的标志
                fileIndex_SPO = 0;
                prePath_SPO = null;
                isCleanSPO = false;
            }
            // Cleared only after a write; without spo samples the flag stays set for later passes.
            saveFlag_SPO = false; // 保存后标志为false
        }
    }

    /**
     * 暂停
     */
    @Override
    public void Pause() {
        super.Pause();
    }

    /**
     * 继续
     */
    @Override
    public synchronized void Continue() {
        super.Continue();
    }

    /**
     * 添加保存的ECG数据
     */
    public void addECGData(HashMap<String, Integer> hashMap) {
        // saveECGData reads and clears the list under the same lock. The null check cannot fail
        // because the field is initialised and already used as the lock.
        synchronized (srcData_ECG) {
            if (srcData_ECG != null) {
                srcData_ECG.add(hashMap);
            }
        }
    }

    /**
     * Same locking as the single-entry overload; entries are appended in list order.
     */
    public void addECGData(List<HashMap<String, Integer>> data) {
        synchronized (srcData_ECG) {
            if (srcData_ECG != null) {
                srcData_ECG.addAll(data);
            }
        }
    }

    /**
     * 添加保存的血氧数据
     */
    public void addSPOData(int data, String key) {
        synchronized (srcData_SPO) {
            if (srcData_SPO != null) {
                if (srcData_SPO.containsKey(key)) {
                    srcData_SPO.get(key).add(data);
                } else {
                    List<Integer> list = new ArrayList<Integer>();
                    list.add(data);
                    srcData_SPO.put(key, list);
                }
                // Worked example: the 3600th value under any key raises save_SPO, and values keep
                // accumulating until the loop writes them on its next pass.
                if (srcData_SPO.get(key).size() >= spoDataMax) {
                    save_SPO();
                }
            }
        }
    }

    /**
     * 向数据库中保存spo数据
     */
    public void saveSPO(BaseData.SPO2_S spo, String usrId) {
        // Each of these database helpers does nothing when the manager, the record or the user ID
        // is null, and runs on the caller's thread rather than in the save loop.
        if (sqlMangManager != null && spo != null && usrId != null) {
            sqlMangManager.insertSPOData(spo, usrId);
        }
    }

    /**
     * 保存血压数据
     */
    public void saveNIBP(BaseData.NIBP nibp, String usrId) {
        if (sqlMangManager != null && nibp != null && usrId != null) {
            sqlMangManager.insertNIBPData(nibp, usrId);
        }
    }

    /**
     * 保存体温数据
     */
    public void saveTEP(BaseData.TMP tmp, String usrId) {
        if (sqlMangManager != null && tmp != null && usrId != null) {
            sqlMangManager.insertTEMPData(tmp, usrId);
        }
    }

    /**
     * 保存血糖数据到数据库
     */
    public void saveGLU(BaseData.GLU glu, String userId) {
        if (sqlMangManager != null && glu != null && userId != null) {
            sqlMangManager.insertGLUData(glu, userId);
        }
    }

    /**
     * 保存血尿酸数据到数据库
     */
    public void saveUA(BaseData.UA ua, String userId) {
        if (sqlMangManager != null && ua != null && userId != null) {
            sqlMangManager.insertUAData(ua, userId);
        }
    }

    /**
     * 保存胆固醇数据到数据库
     */
    public void saveCHOL(BaseData.CHOL chol, String userId) {
        if (sqlMangManager != null && chol != null && userId != null) {
            sqlMangManager.insertCHOLData(chol, userId);
        }
    }

    /**
     * 获得ECG数据的size大小
     */
    public int getECGSrcDataSize() {
        // Reads the size without taking the list lock.
        if (srcData_ECG != null) {
            return srcData_ECG.size();
        }
        return 0;
    }

    /**
     * 获得SPO数据的size的大小
     */
    public int getSPOSrcDataSize() {
        // A map without a "spo" key counts as empty.
        if (srcData_SPO != null && srcData_SPO.containsKey("spo")) {
            return srcData_SPO.get("spo").size();
        }
        return 0;
    }

    /**
     * 生成ECG文件
     */
    private ECGFile getECGFile() {
        ECGFile file;
        file = new ECGFile();
        synchronized (srcData_ECG) {
            // Worked example: chunks get indexes 1 to 120 on one path; the call after index 120
            // resets to 0 and clears the path, so that chunk gets index 1 with a new file and
            // database row.
            if (fileIndex_ECG > 119) { // 如果过大则重新从新开始生成文件
                fileIndex_ECG = 0;
                prePath_ECG = null;
            }
            fileIndex_ECG++; // 编辑文件的index

            // Any value other than null, empty or the text null is parsed as an integer; absent
            // keys leave ECGFile's defaults.
            String para = paraData.get("nAnalysis");
            if (para != null && !para.equals("") && !para.equals("null")) {
                file.nAnalysis = Integer.valueOf(para);
            }
            file.nIndex = fileIndex_ECG; // index
            para = paraData.get("nAverageHR");
            if (para != null && !para.equals("") && !para.equals("null")) {
                file.nAverageHR = Integer.valueOf(para);
            }
            para = paraData.get("nGain");
            if (para != null && !para.equals("") && !para.equals("null")) {
                file.nGain = Integer.valueOf(para);
            }
            para = paraData.get("nMeasureMode");
            if (para != null && !para.equals("") && !para.equals("null")) {
                file.nMeasureMode = Integer.valueOf(para);
            }
            para = paraData.get("nSmoothingMode");
            if (para != null && !para.equals("") && !para.equals("null")) {
                file.nSmoothingMode = Integer.valueOf(para);
            }
            para = paraData.get("unitType");
            if (para != null && !para.equals("") && !para.equals("null")) {
                file.unitType = Integer.valueOf(para);
            }
            para = paraData.get("time");
            if (para != null && !para.equals("") && !para.equals("null")) {
                file.time = para;
            } else {
                // Without a stored time, the time at which the chunk is taken becomes its time and
                // names any new path.
                file.time = BaseData.getTime();
            }

            // Short buffers are padded with 2048 so every chunk holds exactly 4500 samples. Worked
            // example: with 3000 buffered, 1500 padding entries are added and all 4500 are taken;
            // with 5000 buffered, 500 stay for the next chunk.
            while (srcData_ECG.size() < 4500) {
                HashMap<String, Integer> temp = new HashMap<String, Integer>();
                temp.put("ecgwave",2048);
                srcData_ECG.add(temp);
            }
            for (int i = 0; i < 4500; i++) {
                file.ecgData.add(srcData_ECG.remove(0).get("ecgwave")); // 数据一次性添加4500个
            }
        }
        return file;
    }

    /**
     * 获得ecg文件的数据源
     */
    public List<HashMap<String, Integer>> getECGSrcData() {
        // Returns the live buffer, not a copy; this class locks on it for each change.
        return srcData_ECG;
    }

    /**
     * 获得spo文件的数据源
     */
    public Map<String, List<Integer>> getSPOSrcData() {
        return srcData_SPO;
    }

    /**
     * 生成血氧文件
     */
    private SPOFile getSPOFile() {
        SPOFile file;
        file = new SPOFile();
        // Worked example: files on one path get indexes 1 to 9; the next call resets to 0 and
        // clears the path, so a new path and database row follow.
        if (fileIndex_SPO > 8) { // 防止过大
            fileIndex_SPO = 0;
            prePath_SPO = null;
        }
        fileIndex_SPO++;
        file.nIndex = fileIndex_SPO;
        file.nMeasureMode = 0;
        synchronized (srcData_SPO) {
            // The start time is the current time moved back by the spo sample count, as
            // BaseData.minusTime interprets it; a null result keeps SPOFile's default time.
            String time = BaseData.minusTime(BaseData.getTime(), srcData_SPO.get("spo").size());
            if (time != null) {
                file.time = time;
            }
            // putAll copies the key-to-list entries, so the sample lists move into the file and
            // clear only empties the map.
            file.data.putAll(srcData_SPO); // 数据一次性添加完毕
            srcData_SPO.clear(); // 清空已使用的数据
        }
        return file;
    }

    /**
     * 清空ECG相关数据
     */
    public void cleanECG() {
        // Takes no lock itself; run calls it after the loop ends and saveECGData calls it inside
        // the list lock.
        fileIndex_ECG = 0;
        prePath_ECG = null;
        isECGEnd = false;
        srcData_ECG.clear();
        paraData.clear();
    }

    /**
     * 清空血氧相关数据
     *
     * @param clean 是否强制数据写完文件再清除,true是，false ，则忽略写文件直接清除
     */
    public void cleanSPO(boolean clean) {
        Log.i(TAG, "getSPOSrcDataSize():" + getSPOSrcDataSize());
        // Worked example: 61 spo samples are written first, while 60 or fewer are dropped. This
        // write skips the FileHelper.isCanSave check made in run.
        if (clean && getSPOSrcDataSize() > 60) { // 如果强制写然后清除，则把数据写完再清除
            isCleanSPO = true; // 开启清除血氧数据
            saveSPOData(); // 写血氧文件
        }
        // These resets run in both cases, so the next SPO data always starts a new path.
        fileIndex_SPO = 0;
        prePath_SPO = null;
        srcData_SPO.clear();
    }

    // 添加保存时的其他参数
    public void addPara(String key, String value) {
        // Null or empty values are ignored, so a value stored earlier for the key stays in effect.
        if (value == null || value.equals("")) {
            return;
        }
        if (!paraData.containsKey(key) || !paraData.get(key).equals(value)) {
            paraData.put(key, value);
        }
    }

    /**
     * 改变保存ECG标志位
     *
     * @param isECGEnd 是否观察完毕退出
     */
    public void save_ECG(boolean isECGEnd) {
        // Only raises the request; the write happens on the next loop pass, and a true isECGEnd
        // makes that pass clear all ECG buffers and parameters afterwards.
        saveFlag_ECG = true;
        this.isECGEnd = isECGEnd;
    }

    /**
     * 改变保存SPO标志位
     */
    public void save_SPO() {
        // Only raises the request; saveSPOData clears it after writing.
        saveFlag_SPO = true;
    }
}
