package app.contenttype;

public class ContentTypeInfo {
    private String uti;
    private String description;
    private String mimeType;
    private String extension;
    private String parentUti;
    private int fileType;
    public ContentTypeInfo (String appleContentType, String desc, String mimeType, String ext, String parentContentType, int fileType){
        this.uti = appleContentType;
        this.description = desc;
        this.mimeType = mimeType;
        this.extension = ext;
        this.parentUti = parentContentType;
        this.setFileType(fileType);
    }
    public String getUti () {
        return uti;
    }

    public void setUti (String appleContentType) {
        this.uti = appleContentType;
    }

    public String getDescription () {
        return description;
    }

    public void setDescription (String desc) {
        this.description = desc;
    }

    public String getMimeType () {
        return mimeType;
    }

    public void setMimeType (String mimeType) {
        this.mimeType = mimeType;
    }

    public String getExtension () {
        return extension;
    }

    public void setExtension (String ext) {
        this.extension = ext;
    }

    public String getParentUti () {
        return parentUti;
    }

    public void setParentUti (String parentContentType) {
        this.parentUti = parentContentType;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    @Override
    public String toString () {
        return description;
    }
}
