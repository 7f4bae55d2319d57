/*
 * Moves a user's measurement data between XML files, recording folders and the local database.
 * exportData serialises a list of readings for the current user into one XML file.
 * importDataFromXML accepts a file only when the text between <USER> and </USER> equals
 * MainActivity.getUserID(); it then parses the file by measurement type and inserts each reading.
 * improtFromDir checks the user in a folder's single config file, copies the folder's other files
 * into the user's ECG or SpO2 directory, and then inserts one record built from the config. Both
 * imports return 1 on success and 0 on any rejection or failure.
 */
package com.fennolor.database;

import android.app.Activity;
import android.content.Context;

import com.fennolor.Health.MainActivity;
import com.fennolor.constant.BaseData;
import com.fennolor.constant.BaseData.ECG;
import com.fennolor.constant.BaseData.GLU;
import com.fennolor.constant.BaseData.NIBP;
import com.fennolor.constant.BaseData.SPO2_S;
import com.fennolor.constant.BaseData.TMP;
import com.fennolor.tools.AnalyseXML2GLU;
import com.fennolor.tools.AnalyseXML2NIBP;
import com.fennolor.tools.AnalyseXML2SPO_S;
import com.fennolor.tools.AnalyseXML2TEMP;
import com.fennolor.tools.FileHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

public class UserDataOperation {

    /**
     * Names the file after the type string of flag inside userInfo.otherPath. Returns 0 when the
     * file cannot be created, and otherwise returns whatever writeFileFromString returns.
     */
    public static int exportData(List<? extends BaseData> target, int flag, Activity at) {
        File targetXml = FileHelper.createFile(MainActivity.userInfo.otherPath + "/" + BaseData.getTypeString(flag) + ".xml");
        if (targetXml == null) return 0;

        return FileHelper.writeFileFromString( targetXml, BaseData.fBaseData2XML(target, flag, MainActivity.getUserID()));
    }

    /**
     * Returns 0 for an empty file, a user mismatch or a parser that returns null. A flag outside 0
     * to 3 passes the user check, inserts nothing and still returns 1.
     */
    public static int importDataFromXML(Context context, String file, int flag) {
        SQLManager sqlManger = SQLManager.getSQLManger(context);
        String xml = FileHelper.readFile2String(file);
        if(xml==null || xml.equals(""))  return 0;
        // If "<USER>" is absent, indexOf gives -1, and the start becomes -1 plus 6, which is 5. An
        // end before the start ("</USER>" absent) is not a user file.
        int startIndex = xml.indexOf("<USER>")+"<USER>".length();
        int endIndex = xml.indexOf("</USER>");
        if(endIndex < startIndex)
            return 0;
        // Unlike the folder import, the id is not trimmed, so "<USER> 12 </USER>" yields " 12 ",
        // which fails to match "12".
        String userId = xml.substring(startIndex,endIndex);
        if(!userId.equals(MainActivity.getUserID()))
            return 0;

        // 0: NIBP, 2: temperature, 3: glucose, 1: SpO2
        if(flag == 0)
        {
            List<NIBP> nibps = AnalyseXML2NIBP.getNIBPList(xml);
            if(nibps == null)
                return 0;
            // Each reading is inserted under the current user id, one call per item.
            for(NIBP item : nibps)
                sqlManger.insertNIBPData(item,MainActivity.getUserID());
        }
        else if(flag == 2)
        {
            List<TMP> temps = AnalyseXML2TEMP.getTEMPPList(xml);
            if(temps == null)
                return 0;
            for(TMP item : temps)
                sqlManger.insertTEMPData(item,MainActivity.getUserID());
        }
        else if(flag == 3)
        {
            List<GLU> gluls = AnalyseXML2GLU.getGLUPList(xml);
            if(gluls == null)
                return 0;
            for(GLU item : gluls)
                sqlManger.insertGLUData(item,MainActivity.getUserID());
        }
        else if(flag == 1)
        {
            List<SPO2_S> spo_ss = AnalyseXML2SPO_S.getSPO_SList(xml);
            if(spo_ss == null)
                return 0;
            for(SPO2_S item : spo_ss)
                sqlManger.insertSPOData(item,MainActivity.getUserID());
        }
        return 1;
    }

    /**
     * Type 5 copies into ecgPath and type 4 into spoPath. Any other type leaves basePath empty, so
     * the destination becomes "/" plus the folder name, and no record is inserted although 1 is
     * returned.
     */
    public static int improtFromDir(Context context,String dir, int type)
    {

        SQLManager sqlManger = SQLManager.getSQLManger(context);
        String basePath  = "";
        // 5: ECG records, 4: SpO2 records
        if (type == 5)
        {
            basePath = MainActivity.userInfo.ecgPath;
        }
        else if (type == 4)
        {
            basePath = MainActivity.userInfo.spoPath;
        }

        File base = new File(dir);
        // Matches any entry whose name contains "config". listFiles returns null when dir is not a
        // readable directory.
        File[] configArray = base.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if(pathname.getName().contains("config"))
                    return true;
                else
                    return false;
            }
        });

        // The import is refused unless exactly one config entry exists; zero or several matches
        // both return 0.
        if(configArray == null || configArray.length != 1)
            return 0;
        File config = configArray[0];
        String xml = FileHelper.readFile2String(config.getPath());
        // The 20-character minimum only rejects very short content; missing user tags are
        // refused below.
        if(xml == null || xml.length() < 20)
            return 0;
        int startIndex = xml.indexOf("<USER>")+"<USER>".length();
        int endIndex = xml.indexOf("</USER>");
        if(endIndex < startIndex)
            return 0;
        // Here the id is trimmed before the comparison, so whitespace inside the tags is
        // tolerated.
        String userId = xml.substring(startIndex,endIndex).trim();
        if(!userId.equals(MainActivity.getUserID()))
            return 0;

        // Every entry except the config is copied, subfolders included.
        File[] fileArray = base.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                if(f.getName().contains("config"))
                    return false;
                return true;
            }
        });
        if(fileArray == null || fileArray.length == 0)
            return 0;
        // A folder made here is removed again when the import fails, so no folder stays without its record.
        boolean isNewDir = !new File(basePath+"/"+base.getName()).exists();
        // The copy keeps the source folder's name, so importing "rec1" writes into basePath/rec1.
        File dest = FileHelper.createDir(basePath+"/"+base.getName());
        if(dest == null)
            return 0;
        for(File item : fileArray)
        {
            // The first failed copy stops the import, and no record is inserted.
            if(FileHelper.copyFile(item.getPath(),dest+"/"+item.getName(), true) ==0)
            {
                if (isNewDir)
                    FileHelper.delDir(dest.getPath());
                return 0;
            }
        }

        // Each value is the text between its tags in the config. A missing end tag gives an end of
        // -1, so substring throws IndexOutOfBoundsException, which the catch below handles.
        try
        {
            if (type == 5)
            {
                ECG ecg =new ECG();
                startIndex = xml.indexOf("<path>")+"<path>".length();
                endIndex = xml.indexOf("</path>");
                ecg.path = xml.substring(startIndex,endIndex).trim();
                startIndex = xml.indexOf("<RANK>")+"<RANK>".length();
                endIndex = xml.indexOf("</RANK>");
                // A missing tag or a RANK that is not an integer fails the import, as a failed
                // copy does.
                ecg.RANK = Integer.valueOf(xml.substring(startIndex,endIndex).trim());
                startIndex = xml.indexOf("<TIME>")+"<TIME>".length();
                endIndex = xml.indexOf("</TIME>");
                // Colons are replaced with underscores, so "10:25:30" is stored as "10_25_30".
                ecg.TIME = xml.substring(startIndex,endIndex).trim().replace(":", "_");
                startIndex = xml.indexOf("<from>")+"<from>".length();
                endIndex = xml.indexOf("</from>");
                ecg.from = xml.substring(startIndex,endIndex).trim();
                // The record is stored under the config's user id, which the earlier check has
                // already matched to the current user.
                sqlManger.insertECGRecord(ecg, userId);
            }
            else if (type == 4)
            {
                startIndex = xml.indexOf("<path>")+"<path>".length();
                endIndex = xml.indexOf("</path>");
                String filePath = xml.substring(startIndex,endIndex).trim();
                // An SpO2 record keeps only the path read from the config.
                sqlManger.insertSPORecord(filePath, userId);
            }
        }
        catch (IndexOutOfBoundsException | NumberFormatException e)
        {
            // A folder created by this call is deleted, but files copied into a folder that
            // already existed stay in place.
            if (isNewDir)
                FileHelper.delDir(dest.getPath());
            return 0;
        }
        // Reached only after every file has been copied and, for types 4 and 5, the record has
        // been inserted.
        return 1;
    }


}
