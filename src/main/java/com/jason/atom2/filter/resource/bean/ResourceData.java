package com.jason.atom2.filter.resource.bean;

/**
 * One sticker resource: its name, the zip it came from (under the app's assets) and the folder it
 * was unzipped to, relative to ResourceHelper.getResourceDirectory.
 */
public class ResourceData {

    public String name;
    public String zipPath;
    public String unzipFolder;

    public ResourceData(String name, String zipPath, String unzipFolder) {
        this.name = name;
        this.zipPath = zipPath;
        this.unzipFolder = unzipFolder;
    }
}
