package com.lanvilor.sdk.upload;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.lanvilor.sdk.client.GsonFactory;
import com.lanvilor.sdk.client.MD5Utils;
import com.lanvilor.sdk.models.Sdk4File;
import com.lanvilor.sdk.utils.Utils;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.EnumSet;

public class UploadInfo implements Parcelable, Cloneable {

    public static final String FILE_UPLOAD_TYPE = "file";

    /**
     * Everything not finished successfully or cancelled, including ERROR, which also appears in
     * FINISHED_STATUS.
     */
    public static final EnumSet<UploadInfo.UploadStatus> ACTIVE_UPLOADS =
            EnumSet.of(UploadStatus.ERROR
                    , UploadStatus.IN_QUEUE
                    , UploadStatus.IN_WORK
                    , UploadStatus.PAUSED
                    , UploadStatus.STARTING
                    , UploadStatus.WAIT_CONNECT);

    public static final EnumSet<UploadInfo.UploadStatus> RECENTLY_UPLOADS =
            EnumSet.of(UploadStatus.COMPLETED);

    public enum UploadStatus {
        IN_QUEUE
        , STARTING
        , IN_WORK
        , WAIT_CONNECT
        , COMPLETED
        , CANCEL
        , ERROR
        , PAUSED;

        /**
         * Statuses an upload may be left in while being worked on; PAUSED and IN_QUEUE are not
         * included.
         */
        public static final EnumSet<UploadInfo.UploadStatus> ELIGIBLE_FOR_RESTART_STATUS =
                EnumSet.of(UploadInfo.UploadStatus.STARTING
                        , UploadInfo.UploadStatus.IN_WORK
                        , UploadInfo.UploadStatus.WAIT_CONNECT);

        // Status which will be returned as upload in progress
        public static final EnumSet<UploadInfo.UploadStatus> ACTIVE_STATUS =
                EnumSet.of(UploadInfo.UploadStatus.IN_QUEUE
                        , UploadInfo.UploadStatus.STARTING
                        , UploadInfo.UploadStatus.IN_WORK
                        , UploadInfo.UploadStatus.WAIT_CONNECT);

        // Status which will be returned as finished upload
        public static final EnumSet<UploadInfo.UploadStatus> FINISHED_STATUS =
                EnumSet.of(UploadInfo.UploadStatus.COMPLETED
                        , UploadInfo.UploadStatus.CANCEL
                        , UploadInfo.UploadStatus.ERROR);

        // Status which may be restarted
        public static final EnumSet<UploadInfo.UploadStatus> MAY_RESUME_STATUS =
                EnumSet.of(UploadInfo.UploadStatus.ERROR
                        , UploadInfo.UploadStatus.PAUSED);

        // Status which may be canceled
        public static final EnumSet<UploadInfo.UploadStatus> MAY_CANCEL_STATUS =
                EnumSet.of(UploadInfo.UploadStatus.IN_QUEUE
                        , UploadInfo.UploadStatus.STARTING
                        , UploadInfo.UploadStatus.IN_WORK
                        , UploadInfo.UploadStatus.WAIT_CONNECT
                        , UploadInfo.UploadStatus.ERROR
                        , UploadInfo.UploadStatus.PAUSED);

        public static UploadStatus fromInt(int code) {
            // The code is the ordinal, so reordering or inserting constants changes how existing
            // parcels are read; a value outside 0..7 throws ArrayIndexOutOfBoundsException.
            return values()[code];
        }
    }

    public static final Parcelable.Creator<UploadInfo> CREATOR = new Parcelable.Creator<UploadInfo>() {
        public UploadInfo createFromParcel(final Parcel from) {
            return new UploadInfo(from);
        }

        public UploadInfo[] newArray(final int size) {
            return new UploadInfo[size];
        }
    };

    private String uploadId;           // UUID на сервере для загрузки
    /**
     * -1 means the upload has no row in the local table yet.
     */
    private long localId = -1;           // Id в таблице локальной БД
    private String folderId;           // Идентификатор папки на сервере с папкой для заливки
    private String updateId;           // Идентификатор файла на сервере, который следует обновить
    private String name;               // Имя файла. Соотв. задаваемому пользователем имени в приложении.
    private String localFileName;      // Имя файла на устройстве, полное (с путем, напр., /mnt/sdcard/vbox/1.jpg)
    /**
     * Filled lazily by getLocalFileId and never parcelled, compared or hashed, so it is recomputed
     * after unparcelling.
     */
    private String localFileId;        // MD5 имени файла на устройстве
    private long size = 0;             // Размер файла
    private String uploadType = FILE_UPLOAD_TYPE; // Тип загрузки. Используется для объединения загрузок по типу
    private int priority = 0;     // Приоритет загрузки
    private UploadStatus status = UploadStatus.IN_QUEUE; // Состояние загрузки
    private Date starting;        // Дата начала загрузки
    private Date finished;        // Дата окончания загрузки
    private long progress = 0;         // Текущий прогресс загрузки
    private String localMD5;           // MD5 файла на устройстве
    private ErrorInfo errorInfo = new ErrorInfo();  // Информация об ошибке загрузки
    private long mediaFileId;          // Идентификатор медиа-файла на устройстве
    private Intent intent = null;      // Намерение (intent) для обработки нажатия на загрузку

    private Sdk4File uploadedFile = null;  // После загрузки - обновленный или загруженный на сервер файл

    public UploadInfo() {    
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field must be done in both places or every later field is misread.
     */
    public UploadInfo(final Parcel prc) {
        localId = prc.readLong();
        uploadId = prc.readString();
        folderId = prc.readString();
        updateId = prc.readString();
        name = prc.readString();
        localFileName = prc.readString();
        size = prc.readLong();
        uploadType = prc.readString();
        priority = prc.readInt();
        status = UploadInfo.UploadStatus.fromInt(prc.readInt());
        // A time of 0 stands for "no date", so a Date at the epoch itself comes back as null.
        long time = prc.readLong();
        if (time != 0) {
            starting = new Date(time);
        }
        time = prc.readLong();
        if (time != 0) {
            finished = new Date(time);
        }
        progress = prc.readLong();
        localMD5 = prc.readString();
        // The ErrorInfo written by writeToParcel is read back here, so errorInfo may become null
        // if a null was written.
        errorInfo = prc.readParcelable(ErrorInfo.class.getClassLoader());
        mediaFileId = prc.readLong();

        // Intent
        String uri = prc.readString();
        // An empty or null string means no intent was stored; a string that fails to parse is
        // logged and also yields null rather than failing the whole parcel.
        if (!TextUtils.isEmpty(uri)) {
            try {
                intent = Intent.parseUri(uri, 0);
            } catch (URISyntaxException e) {
                Log.e(TAG, e.getMessage(), e);
                intent = null;
            }
        }

        // Sdk4File
        String file = prc.readString();
        // The uploaded file travels as JSON text; bad JSON is logged and leaves uploadedFile null.
        if (!TextUtils.isEmpty(file)) {
            try {
                uploadedFile = GsonFactory.getInstance().fromJson(file, Sdk4File.class);
            } catch (JsonSyntaxException e) {
                Log.e(TAG, e.getMessage(), e);
                uploadedFile = null;
            }
        }
    }

    /**
     * Папка на сервере и имя файла на устройстве
     *
     * @param folderId
     * @param localFileName
     * @param name
     */
    public UploadInfo(String folderId, String localFileName, String name) {
        this.setFolderId(folderId);
        this.setLocalFileName(localFileName);

        if (!TextUtils.isEmpty(name)) {
            this.setName(name);
        } else {
            // Отделить имя файла от полного пути
            this.setName(localFileName.substring(localFileName.lastIndexOf(File.separator) + 1,
                    localFileName.length()));
        }
    }

    /**
     * Field order here is the wire format read by the Parcel constructor; keep both in step.
     */
    @Override
    public void writeToParcel(final Parcel prc, final int flags) {
        prc.writeLong(localId);
        prc.writeString(uploadId);
        prc.writeString(folderId);
        prc.writeString(updateId);
        prc.writeString(name);
        prc.writeString(localFileName);
        prc.writeLong(size);
        prc.writeString(uploadType);
        prc.writeInt(priority);
        // Stored as the ordinal and decoded by UploadStatus.fromInt, so the enum order is part of
        // the format.
        prc.writeInt(status.ordinal());
        if (starting != null) {
            prc.writeLong(starting.getTime());
        } else {
            prc.writeLong(0);
        }
        if (finished != null) {
            prc.writeLong(finished.getTime());
        } else {
            prc.writeLong(0);
        }
        prc.writeLong(progress);
        prc.writeString(localMD5);
        prc.writeParcelable(errorInfo, flags);
        prc.writeLong(mediaFileId);
        // The intent is flattened to a URI string so it can be rebuilt with Intent.parseUri on the
        // other side.
        prc.writeString(intent == null ? null : intent.toUri(0));
        prc.writeString(uploadedFile != null ? GsonFactory.getInstance().toJson(uploadedFile) : null);
    }

    /**
     * Get upload identifier
     *
     * @return Identifier of the upload (string)
     */
    public String getUploadId() {
        return uploadId;
    }

    /**
     * Set unique upload identifier. Returns builder object
     *
     * @param uploadId
     * @return Builder object
     */
    public UploadInfo setUploadId(String uploadId) {
        this.uploadId = uploadId;
        return this;
    }

    /**
     * Get local ID for upload
     *
     * @return Local identifier for upload (long)
     */
    public long getLocalId() {
        return localId;
    }

    /**
     * Set local ID for upload
     */
    public UploadInfo setLocalId(long uploadId) {
        localId = uploadId;
        return this;
    }

    /**
     * Получить идентификатор папки для загрузки файла
     *
     * @return the folderId
     */
    public String getFolderId() {
        return folderId;
    }

    /**
     * Задать идентификатор папки для загрузки файла. Возвращает объект-строитель
     *
     * @param folderId the folderId to set
     * @return Объект-строитель
     */
    public UploadInfo setFolderId(String folderId) {
        this.folderId = folderId;
        return this;
    }

    /**
     * Получить идентификатор файла, который необходимо обновить при загрузке
     *
     * @return string of file to update
     */
    public String getUpdateId() {
        return updateId;
    }

    /**
     * setUpdateId
     *
     * @param updateId - Идентификатор файла, который необходимо обновить. Null в случае, если это не требуется.
     * @return Объект-строитель
     */
    public UploadInfo setUpdateId(String updateId) {
        this.updateId = updateId;
        return this;
    }

    /**
     * Get file name for upload
     *
     * @return Name of the file for upload (string)
     */
    public String getName() {
        return name;
    }

    /**
     * setName
     *
     * @param name - имя загружаемого файла
     * @return Объект-строитель
     */
    public UploadInfo setName(String name) {
        // The stored name is the result of Utils.getValidWebName, so getName may differ from what
        // was passed in.
        this.name = Utils.getValidWebName(name);
        return this;
    }

    /**
     * Получить имя файла (с полным путем) на устройстве
     *
     * @return string Имя файла
     */
    public String getLocalFileName() {
        return localFileName;
    }

    /**
     * setLocalFileName - задает имя файла для загрузки
     *
     * @param fileName - Полное имя файла на устройстве (путь+имя, напр., /mnt/sdcard/photo/vbox/1.jpg)
     * @return Объект-строитель
     */
    public UploadInfo setLocalFileName(String fileName) {
        localFileName = fileName;
        return this;
    }

    /**
     * getLocalFileId
     *
     * @return string - возвращает идентификатор файла на устройстве (его MD5 хэш)
     */
    public String getLocalFileId() {
        // Computed once from the current local file name and cached; changing localFileName
        // afterwards does not refresh it.
        if (localFileId == null) {
            localFileId = MD5Utils.toMD5(getLocalFileName());
        }
        return localFileId;
    }

    /**
     * getSize
     *
     * @return - полный размер загружаемого файла на устройстве
     */
    public long getSize() {
        return size;
    }

    /**
     * setSize
     *
     * @param size - Размер загружаемого файла
     * @return Объект-строитель
     */
    public UploadInfo setSize(long size) {
        this.size = size;
        return this;
    }

    /**
     * getUploadType
     *
     * @return - Тип загрузки.
     * Можно использовать для разделения процесса загрузки
     */
    public String getUploadType() {
        return uploadType;
    }

    /**
     * @param uploadType type of upload
     * @return Объект-строитель
     */
    public UploadInfo setUploadType(String uploadType) {
        this.uploadType = uploadType;
        return this;
    }

    /**
     * @return the priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @param priority the priority to set
     * @return Объект-строитель
     */
    public UploadInfo setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * @return the status
     */
    public UploadStatus getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     * @return Объект-строитель
     */
    public UploadInfo setStatus(UploadStatus status) {
        this.status = status;
        return this;
    }

    /**
     * @return the time of the start upload
     */
    public Date getStarting() {
        return starting;
    }

    /**
     * Set starting upload timestamp
     *
     * @param starting
     * @return Объект-строитель
     */
    public UploadInfo setStarting(Date starting) {
        this.starting = starting;
        return this;
    }

    /**
     * @return the time of the end of upload
     */
    public Date getFinished() {
        return finished;
    }

    /**
     * Set end upload timestamp
     *
     * @param finished
     * @return Объект-строитель
     */
    public UploadInfo setFinished(Date finished) {
        this.finished = finished;
        return this;
    }

    /**
     * @return the current progress in bytes for upload
     */
    public long getProgress() {
        return progress;
    }

    /**
     * Set current progress in bytes
     *
     * @param progress
     * @return Объект-строитель
     */
    public UploadInfo setProgress(long progress) {
        this.progress = progress;
        return this;
    }

    /**
     * @return the errorInfo
     */
    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    /**
     * Return MD5 of the local file
     *
     * @return MD5 of the file as string
     */
    public String getLocalMD5() {
        return localMD5;
    }

    /**
     * Set MD5 of the local file
     *
     * @param md5 File MD5 string
     * @return Объект-строитель
     */
    public UploadInfo setLocalMD5(String md5) {
        localMD5 = md5;
        return this;
    }

    public long getMediaFileId() {
        return mediaFileId;
    }

    /**
     * Set MediaStore file identificator
     *
     * @param mediaFileId
     * @return Объект-строитель
     */
    public UploadInfo setMediaFileId(long mediaFileId) {
        this.mediaFileId = mediaFileId;
        return this;
    }

    /**
     * Return Intent that should be executed then user click on the uploading
     *
     * @return Intent with action for click processing
     */
    public Intent getOnClickIntent() {
        return intent;
    }

    /**
     * Set the Intent that should be executed then user click on the uploading
     *
     * @param click Intent
     * @return Объект-строитель
     */
    public UploadInfo setOnClickIntent(Intent click) {
        this.intent = click;
        return this;
    }

    /**
     * Return object obtained from server as the result of the file update or upload.
     *
     * @return File updated or uploaded to server
     */
    public Sdk4File getUploadedFile() {
        return uploadedFile;
    }

    public void setUploadedFile(Sdk4File uploadedFile) {
        this.uploadedFile = uploadedFile;
    }

    /**
     * Compares every persisted field except uploadedFile and the cached localFileId, so two
     * uploads differing only in those are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof UploadInfo))
            return false;

        UploadInfo u = (UploadInfo) obj;

        if (localId != u.localId) {
            return false;
        }
        if (mediaFileId != u.mediaFileId) {
            return false;
        }
        if (priority != u.priority) {
            return false;
        }
        if (progress != u.progress) {
            return false;
        }
        if (size != u.size) {
            return false;
        }
        if (errorInfo != null ? !errorInfo.equals(u.errorInfo) : u.errorInfo != null) {
            return false;
        }
        if (finished != null ? !finished.equals(u.finished) : u.finished != null) {
            return false;
        }
        if (folderId != null ? !folderId.equals(u.folderId) : u.folderId != null) {
            return false;
        }
        if (intent != null ? !intent.equals(u.intent) : u.intent != null) {
            return false;
        }
        if (localFileName != null ? !localFileName.equals(u.localFileName) : u.localFileName != null) {
            return false;
        }
        if (localMD5 != null ? !localMD5.equals(u.localMD5) : u.localMD5 != null) {
            return false;
        }
        if (name != null ? !name.equals(u.name) : u.name != null) {
            return false;
        }
        if (starting != null ? !starting.equals(u.starting) : u.starting != null) {
            return false;
        }
        if (status != u.status) {
            return false;
        }
        if (updateId != null ? !updateId.equals(u.updateId) : u.updateId != null) {
            return false;
        }
        if (uploadId != null ? !uploadId.equals(u.uploadId) : u.uploadId != null) {
            return false;
        }
        if (uploadType != null ? !uploadType.equals(u.uploadType) : u.uploadType != null) {
            return false;
        }

        return true;
    }

    /**
     * Uses the same fields as equals, keeping equal objects at equal hashes; each long is folded
     * to an int by xor of its high and low halves.
     */
    @Override
    public int hashCode() {
        int result;
        result = (int) (localId ^ (localId >>> 32));
        result = 31 * result + (uploadId != null ? uploadId.hashCode() : 0);
        result = 31 * result + (folderId != null ? folderId.hashCode() : 0);
        result = 31 * result + (updateId != null ? updateId.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (localFileName != null ? localFileName.hashCode() : 0);
        result = 31 * result + (int) (size ^ (size >>> 32));
        result = 31 * result + (uploadType != null ? uploadType.hashCode() : 0);
        result = 31 * result + priority;
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (starting != null ? starting.hashCode() : 0);
        result = 31 * result + (finished != null ? finished.hashCode() : 0);
        result = 31 * result + (int) (progress ^ (progress >>> 32));
        result = 31 * result + (localMD5 != null ? localMD5.hashCode() : 0);
        result = 31 * result + (errorInfo != null ? errorInfo.hashCode() : 0);
        result = 31 * result + (int) (mediaFileId ^ (mediaFileId >>> 32));
        result = 31 * result + (intent != null ? intent.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "UploadInfo{" +
                "localId=" + localId +
                ", uploadId='" + uploadId + '\'' +
                ", folderId='" + folderId + '\'' +
                ", updateId='" + updateId + '\'' +
                ", name='" + name + '\'' +
                ", localFileName='" + localFileName + '\'' +
                ", size=" + size +
                ", uploadType='" + uploadType + '\'' +
                ", priority=" + priority +
                ", status=" + status +
                ", starting=" + starting +
                ", finished=" + finished +
                ", progress=" + progress +
                ", localMD5='" + localMD5 + '\'' +
                ", errorInfo=" + errorInfo +
                ", mediaFileId=" + mediaFileId +
                ", intent=" + intent +
                '}';
    }

    /**
     * Shallow copy: the clone shares errorInfo, intent, dates and uploadedFile with the original,
     * so changing one of those objects shows in both.
     */
    @Override
    protected UploadInfo clone() throws CloneNotSupportedException {
        return (UploadInfo) super.clone();
    }

    /**
     * Error details for an upload; both fields are nullable and parcelled in the order type, then
     * message.
     */
    public static class ErrorInfo implements Parcelable {
        public ErrorInfo() {
            // Empty constructor
        }

        public ErrorInfo(final Parcel prc) {
            errorType = prc.readString();
            errorMessage = prc.readString();
        }

        private String errorType;
        private String errorMessage;

        /**
         * Return type of the error as string. This type set by the server.
         *
         * @return String with error type.
         */
        public String getErrorType() {
            return errorType;
        }

        /**
         * Set the type of error.
         *
         * @param errorType
         * @return Builder object
         */
        public ErrorInfo setErrorType(String errorType) {
            this.errorType = errorType;
            return this;
        }

        /**
         * @return Return error message details.
         */
        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * Install error message description
         *
         * @param errorMessage
         * @return Builder object
         */
        public ErrorInfo setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        @Override
        public void writeToParcel(final Parcel prc, final int flags) {
            prc.writeString(errorType);
            prc.writeString(errorMessage);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof ErrorInfo))
                return false;
            ErrorInfo e = (ErrorInfo) obj;
            return TextUtils.equals(errorType, e.errorType)
                    && TextUtils.equals(errorMessage, e.errorMessage);
        }

        @Override
        public int hashCode() {
            int result = errorType != null ? errorType.hashCode() : 0;
            result = 31 * result + (errorMessage != null ? errorMessage.hashCode() : 0);
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<ErrorInfo> CREATOR = new Parcelable.Creator<ErrorInfo>() {
            public ErrorInfo createFromParcel(final Parcel from) {
                return new ErrorInfo(from);
            }

            public ErrorInfo[] newArray(final int size) {
                return new ErrorInfo[size];
            }
        };
    }

    private static final String TAG = UploadInfo.class.getSimpleName();

    @Override
    public int describeContents() {
        return 0;
    }
}
