package com.lanvilor.sdk.upload;

import java.util.EnumSet;

/**
 * Интерфейс для хранилища данных (БД) с данными о загрузках.
 */
public interface UploadProvider {

    // Специальные поля:
    // SIZE - Размер файла
    // PROGRESS - Текущий прогресс загрузки
    // STATUS - Текущий статус загрузки
    // MD5 - MD5 файла
    // UPLOAD_ID - UUID сессии загрузки
    // NAME - Имя файла
    // ERROR_INFO - Информация об ошибке
    public enum Field {
        /**
         * Fields that updateField and updateFields can write one at a time instead of the whole
         * record.
         */
        SIZE,
        PROGRESS,
        STATUS,
        MD5,
        UPLOAD_ID,
        NAME,
        ERROR_INFO,
    }

    /**
     * Выбор поддерживаемых типов загрузок
     *
     * @param statuses
     * @return
     */
    public String[] getUploadTypes(EnumSet<UploadInfo.UploadStatus> statuses);

    /**
     * Загрузить файл, который необходимо загрузить с устройства на сервер.
     * Новый элемент в таблице загрузок с указанными параметрами.
     * ВНИМАНИЕ: Возвращает положительное значение даже в том случае, если
     * загрузка с таким uploadId уже существует в таблице загрузок.
     *
     * @param u параметр загрузки
     * @return Идентификатор загрузки. -1 в случае ошибки
     */
    public long add(UploadInfo u);

    /**
     * Обновить информацию о загрузке UploadInfo. Не вносятся изменения в идентификатор загрузки.
     * Если запись с заданным идентификатором не существует, то новая не создается.
     *
     * @param u параметр загрузки
     */
    public void update(UploadInfo u);

    /**
     * Обновить заданное поле для данной загрузки
     *
     * @param u параметры загрузки
     * @param f поле
     */
    public void updateField(UploadInfo u, Field f);

    /**
     * Обновить несколько полей для данной загрузки
     *
     * @param u     загрузка для обновления
     * @param f     массив полей
     */
    void updateFields(UploadInfo u, Field[] f);

    /**
     * Обновление статуса всех загрузок заданного типа и их статуса
     */
    void updateStatus(String uploadType, EnumSet<UploadInfo.UploadStatus> statuses, UploadInfo.UploadStatus status);

    /**
     * Очистить список выполненных загрузок
     */
    void clear();

    /**
     * Выборка параметров загрузки согласно условиям
     * statuses - Список статусов загрузок
     * uploadType - Тип загрузок
     * count - Вернуть не более <= count элементов в списке
     *
     * @param statuses
     * @param uploadType
     * @param count
     * @return Массив найденных загрузок, удовлетворяющих условиям
     */
    UploadInfo[] query(EnumSet<UploadInfo.UploadStatus> statuses, String uploadType, int count);

    /**
     * Получить параметры загрузки по их локальному ID
     *
     * @param id
     */
    UploadInfo query(long id);

    /**
     * Looks up by the string identifier, as opposed to the local numeric id of the other overload.
     */
    UploadInfo query(String id);

    /**
     * Отмена всех соответствующих загрузок с заданным типом
     *
     * @param statuses
     * @param uploadType
     */
    public void cancel(EnumSet<UploadInfo.UploadStatus> statuses, String uploadType);

    /**
     * Отменить загрузку, используя локальный идентификатор записи
     *
     * @param localUploadId
     */
    public void cancel(long localUploadId);

    /**
     * Получить количество загрузок с заданным типом, которые удовлетворяют условиям статуса
     */
    int queryCount(EnumSet<UploadInfo.UploadStatus> statuses, String uploadType);
}
