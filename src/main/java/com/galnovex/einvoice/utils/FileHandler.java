/*
 * Copies a file into its own directory under a new name. The constructor chooses that name: the
 * given one, or "demo.ofd" for a source ending in .ofd, or "demo.pdf" otherwise. getCopyFileName
 * swaps the last path segment for that name and stores the result in newFile; setCopyFile calls it
 * first, then copies the bytes in 1 KB chunks.
 */
package com.galnovex.einvoice.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class FileHandler {

    //原来的文件
    private String oldFile;
    //新的文件
    private String newFile;
    //文件名字
    private String filename;

    /**
     * Example: oldFile "/sdcard/a/inv.pdf" with filename "x.pdf" splits into "", "sdcard", "a",
     * "inv.pdf"; the last part is replaced and the parts are joined to "/sdcard/a/x.pdf". A path
     * with no slash gives just the filename.
     */
    public String getCopyFileName() {
        //需要复制的文件的名字（得到包含文件类型）
        String[] split = oldFile.split("/");

        //拼接成路径的字符串  也就是替換掉原文件獲得的
        split[split.length-1] = filename;

        String copyFileName = "";

        for(int i = 0; i < split.length; i++){
            if(i != split.length - 1){
                copyFileName = copyFileName + split[i] + "/";
            } else {
                copyFileName = copyFileName + split[i];
            }
        }

        newFile=copyFileName;

        return copyFileName;
    }

    public FileHandler(String oldName, String filename){
        oldFile = oldName;
        newFile = null;
        this.filename = getFileName(oldName, filename);
    }

    /**
     * filename must not be null. The suffix checks are case sensitive and need at least one
     * character before the dot, so "A.OFD" falls through to "demo.pdf".
     */
    private String getFileName(String oldName, String filename) {
        if (!filename.isEmpty()) {
            return filename;
        }
        else if (Pattern.matches(".+\\.pdf$", oldName)) {
            return "demo" + ".pdf";
        }
        else if (Pattern.matches(".+\\.ofd$", oldName)) {
            return "demo" + ".ofd";
        }
        else {
            return "demo" + ".pdf";
        }
    }

    /**
     * Returns the copy, the source itself when the new name is its own, or null when the copy
     * failed.
     */
    public File setCopyFile() {
        getCopyFileName();
        File out = new File(newFile);
        File in = new File(oldFile);
        // Opening a FileOutputStream on the source would truncate it before reading, so an
        // unchanged name returns the source untouched.
        if (out.getAbsoluteFile().equals(in.getAbsoluteFile())) {
            return in;
        }
        try (InputStream fis = new FileInputStream(in);
             OutputStream fos = new FileOutputStream(out)) {
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop; each chunk writes only the
            // len bytes actually read.
            while ((len = fis.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return out;
    }

    /**
     * A missing file is a no-op, and the result of delete() is not checked.
     */
    public static void delFile(String filename){
        File file = new File(filename);
        if(file.exists()){
            file.delete();
        }
    }

}
