package com.velsalin.rolo.businesscard;

/**
 * A photographed business card: its image (local path, uploaded S3 url), the state of its
 * upload and OCR, the OCR result with the name and company read from it, extra JSON data and the
 * notification status.
 */
public class BusinessCard {
    private long id;
    private int state;
    private int status;
    private String ocrResult;
    private String name;
    private String companyName;
    private String extraData;
    private String taskId;
    private String key;
    private int kind;
    private String detail;

    private String summary;
    private String url;
    private String value;
    private String label;
    private String path;
    private long timestamp;
    private int count;


    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public int getKind() {
        return kind;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPath() {
        return path;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BusinessCard that = (BusinessCard) o;

        return key.equals(that.key);

    }

    public String getDetail() {
        return detail;
    }


    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSummary() {
        return summary;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** Local path of the card's image (kept in path). */
    public String getImagePath() {
        return path;
    }

    public void setImagePath(String imagePath) {
        this.path = imagePath;
    }

    public void setLocalPath(String localPath) {
        this.path = localPath;
    }

    /** Url of the image uploaded to S3 (kept in url). */
    public String getS3Url() {
        return url;
    }

    public void setS3Url(String s3Url) {
        this.url = s3Url;
    }

    /** Where the card is in upload and OCR (2 = failed). */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** What the user has been told about the card (set as its notifications go out). */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getOcrResult() {
        return ocrResult;
    }

    public void setOcrResult(String ocrResult) {
        this.ocrResult = ocrResult;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
