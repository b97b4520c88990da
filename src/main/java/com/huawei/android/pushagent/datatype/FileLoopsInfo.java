/*
 * Carries four settings for a group of files across Android Parcels: a count limit, a size limit,
 * a directory and a file name. writeToParcel writes them as int, long, string, string, and
 * createFromParcel reads them back in that same order, so the two methods must change together.
 */
package com.huawei.android.pushagent.datatype;

import android.os.Parcel;
import android.os.Parcelable;

public class FileLoopsInfo implements Parcelable {
    public static final Creator<FileLoopsInfo> CREATEOR = new Creator<FileLoopsInfo>() {
        public FileLoopsInfo createFromParcel(Parcel source) {
            FileLoopsInfo fileInfo = new FileLoopsInfo();
            fileInfo.maxFileNums = source.readInt();
            fileInfo.maxFileSize = source.readLong();
            fileInfo.storeDir = source.readString();
            fileInfo.fileName = source.readString();
            return fileInfo;
        }

        public FileLoopsInfo[] newArray(int size) {
            return new FileLoopsInfo[size];
        }
    };
    /**
     * Android finds a Parcelable's creator through the field named CREATOR; this field refers to
     * the same instance as CREATEOR.
     */
    public static final Creator<FileLoopsInfo> CREATOR = CREATEOR;
    public String fileName = "";
    public int maxFileNums = 10;
    public long maxFileSize = 1000000L;
    public String storeDir = "";

    public FileLoopsInfo() {
    }

    public FileLoopsInfo(int maxFileNums, long maxFileSize, String storeDir, String fileName) {
        this.maxFileNums = maxFileNums;
        this.maxFileSize = maxFileSize;
        this.storeDir = storeDir;
        this.fileName = fileName;
    }

    public String toString() {
        char endChar = ' ';
        char splitChar = ':';
        // With the defaults this gives "storeDir: fileName: maxFileSize:1000000 maxFileNums:10",
        // with no trailing space.
        return new StringBuffer().append("storeDir").append(splitChar).append(this.storeDir).append(endChar).append("fileName").append(splitChar).append(this.fileName).append(endChar).append("maxFileSize").append(splitChar).append(this.maxFileSize).append(endChar).append("maxFileNums").append(splitChar).append(this.maxFileNums).toString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.maxFileNums);
        dest.writeLong(this.maxFileSize);
        dest.writeString(this.storeDir);
        dest.writeString(this.fileName);
    }
}
