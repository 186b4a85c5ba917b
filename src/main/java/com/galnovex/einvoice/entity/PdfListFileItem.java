/*
 * Wraps one File shown in the browser list together with a mutable selected flag, which starts
 * false and which the browsing adapter toggles and clears.
 */
package com.galnovex.einvoice.entity;

import java.io.File;

/**
 * 文件浏览列表中的一项：文件夹或PDF文件，PDF可被选中
 */
public class PdfListFileItem {
    private File file;
    /**
     * 是否已选中（只对PDF文件有意义）
     */
    private boolean selected;

    public PdfListFileItem(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
