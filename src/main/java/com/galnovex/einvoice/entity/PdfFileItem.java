/*
 * Describes one found PDF by its name and absolute path, both taken from the File at construction;
 * there are no setters, so both stay fixed.
 */
package com.galnovex.einvoice.entity;

import java.io.File;

/**
 * 检索到的PDF文件。只保存字符串，缓存时可用Gson来回转换
 */
public class PdfFileItem {
    /**
     * 文件名
     */
    private String fileName;
    /**
     * 文件绝对路径
     */
    private String srcPath;

    public PdfFileItem(File file) {
        this.fileName = file.getName();
        this.srcPath = file.getAbsolutePath();
    }

    public String getFileName() {
        return fileName;
    }

    public String getSrcPath() {
        return srcPath;
    }
}
