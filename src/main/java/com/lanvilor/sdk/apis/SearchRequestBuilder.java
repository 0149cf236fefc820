package com.lanvilor.sdk.apis;

import com.lanvilor.sdk.client.HttpParameters;
import com.lanvilor.sdk.client.RequestExecutor;
import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.models.Sdk4AlikeFiles;
import com.lanvilor.sdk.models.Sdk4File;
import com.lanvilor.sdk.models.Sdk4FileArray;
import com.lanvilor.sdk.models.Sdk4Suggestion;

/**
 * Allows to search for files and folder by name.
 *
 */
public class SearchRequestBuilder extends RequestBuilder {
    private static final String REQUEST_PARAM_QUERY = "query";

    private static final String REQUEST_PARAM_CATEGORY = "category";
    private static final String REQUEST_PARAM_TYPE = "type";
    private static final String REQUEST_PARAM_GENRE = "genre";

    private static final String REQUEST_PARAM_HISTORY_HASH = "historyHash";

    static private final String URL_SEARCH = "files";
    static private final String URL_ALIKE = "files/%s/alike";
    static private final String URL_RELATED = "files/%s/related";

    /**
     * Response wrapper for suggestion lists; also used by SuggestionsRequestBuilder.
     */
    protected static class Sdk4SuggestionsArray {
        Sdk4Suggestion[] suggestions;
    }

    public enum CategorySearch {
        /**
         * USER maps to an empty value and is rejected by searchBase, so it can never reach a
         * request.
         */
        USER(""),
        /**
         * NONE is never sent as a category parameter; searchBase omits it.
         */
        NONE("0"),
        MUSIC("1"),
        VIDEO("2"),
        PHOTO("3"),
        ARCHIVES("4"),
        BOOKS_OFFICE("5"),
        PROGRAMS("6"),
        WEB("7"),
        MOBILE("8");
        private String mValue = "";

        CategorySearch(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    public enum CategorySearchEx {
        /**
         * NONE is the fallback for unknown strings and is skipped when building parameters.
         */
        NONE(""),
        /**
         * The value doubles as the request parameter name, so "type" matches REQUEST_PARAM_TYPE.
         */
        TYPE("type"),
        GENRE("genre");

        private String mValue = "";

        CategorySearchEx(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Matching is exact and case-sensitive; null or unrecognised text yields NONE instead of
         * failing.
         */
        public static CategorySearchEx fromString(String text) {
            for (final CategorySearchEx categorySearchEx : CategorySearchEx.values()) {
                if (categorySearchEx.getValue().equals(text)) {
                    return categorySearchEx;
                }
            }
            return NONE;
        }
    }

    /**
     * Pairs an extended category with its value; the category's value becomes the parameter name.
     */
    public static class CategorySearchExParam {
        private CategorySearchEx categorySearchEx;
        private String  paramValue;

        public CategorySearchExParam(CategorySearchEx categorySearchEx, String paramValue) {
            this.categorySearchEx = categorySearchEx;
            this.paramValue = paramValue;
        }

        public CategorySearchExParam(String categorySearchExValue, String paramValue) {
            this.categorySearchEx = CategorySearchEx.fromString(categorySearchExValue);
            this.paramValue = paramValue;
        }

        public CategorySearchEx getCategorySearchEx() { return categorySearchEx; }

        public String getParamValue() { return  paramValue; }
    }

    static private String ALIKE(final String id) { return String.format(URL_ALIKE, id); }

    static private String RELATED(final String id) { return String.format(URL_RELATED, id); }

    static private String SEARCH() {
        return URL_SEARCH;
    }

    public SearchRequestBuilder(RequestExecutor requestExecutor) {
        super(requestExecutor);
    }

    /**
     * Search for files and folders by name with certain CategorySearch.
     *
     * @param query - search query
     * @param categorySearch - category of searching resource
     * @param offset - offset from result start
     * @param limit - max result count
     * @return - list of files
     * @throws ForsharedSdkException
     *             exception
     */
    private Sdk4File[] searchBase(final String query, final CategorySearch categorySearch,
                                  final int offset, final int limit) throws ForsharedSdkException {
        return searchBase(query, categorySearch, null, offset, limit);
    }

    private Sdk4File[] searchBase(final String query, final CategorySearch categorySearch, final CategorySearchExParam[] categorySearchExParams,
                                  final int offset, final int limit) throws ForsharedSdkException {

        // Checked before query validation, so USER throws even when the query is empty.
        if (categorySearch == CategorySearch.USER) {
            throw new IllegalArgumentException("USER category cannot be used for request");
        }

        // An empty, null or too long query, or an offset of 1000 or more, returns an empty array
        // without a request.
        if (!isValidQuery(query) || !isValidOffset(offset)) {
            return new Sdk4File[0];
        }

        final HttpParameters params = new HttpParameters();
        // Limit is still checked here and throws if outside 1..100, even after the offset passed.
        addLimitOffsetToParams(params, limit, offset);

        // Requests extra metadata fields so results carry EXIF, ID3, APK and description data.
        FilesRequestBuilder.setRequestParamAddFields(params, new FilesRequestBuilder.AddField[]{
                FilesRequestBuilder.AddField.EXIF, FilesRequestBuilder.AddField.ID3,
                FilesRequestBuilder.AddField.APK_INFO, FilesRequestBuilder.AddField.DESCRIPTION});

        params.put(REQUEST_PARAM_QUERY, query);

        if (categorySearch != CategorySearch.NONE) {
            params.put(REQUEST_PARAM_CATEGORY, categorySearch.getValue());
        }

        if (categorySearchExParams != null && categorySearchExParams.length > 0) {
            // Elements are assumed non-null; later entries with the same category overwrite
            // earlier ones.
            for (CategorySearchExParam categorySearchExParam: categorySearchExParams) {
                if (categorySearchExParam.getCategorySearchEx() != CategorySearchEx.NONE) {
                    params.put(categorySearchExParam.getCategorySearchEx().getValue(), categorySearchExParam.getParamValue());
                }
            }
        }

        return execute(SEARCH(), RequestExecutor.Method.GET,
                params, !getRequestExecutor().getOptions().isAuthPublicRequests(), Sdk4FileArray.class).getFiles();
    }

    /**
     * Search for files and folders by name.
     *
     * @param query - search query
     * @param offset - offset from result start
     * @param limit - max result count
     * @return - list of files
     * @throws ForsharedSdkException
     *             exception
     */
    public Sdk4File[] search(final String query, final int offset, final int limit) throws ForsharedSdkException {
        return searchBase(query, CategorySearch.NONE, offset, limit);
    }

    /**
     * Search for files and folders by name with certain CategorySearch.
     *
     * @param query - search query
     * @param categorySearch - category of searching resource
     * @param offset - offset from result start
     * @param limit - max result count
     * @return - list of files
     * @throws ForsharedSdkException
     *             exception
     */
    public Sdk4File[] searchCategory(final String query, final CategorySearch categorySearch,
                                     final int offset, final int limit) throws ForsharedSdkException {
        return searchBase(query, categorySearch, offset, limit);
    }

    /**
     * Search for files and folders by name with certain CategorySearchEx.
     *
     * @param query - search query
     * @param categorySearchExParams - category of searching resource
     * @param offset - offset from result start
     * @param limit - max result count
     * @return - list of files
     * @throws ForsharedSdkException
     *             exception
     */
    public Sdk4File[] searchCategory(final String query, final CategorySearch categorySearch, final CategorySearchExParam[] categorySearchExParams,
                                     final int offset, final int limit) throws ForsharedSdkException {
        return searchBase(query, categorySearch, categorySearchExParams, offset, limit);
    }

    /**
     * Return similar files.
     *
     * @param hash - history hash
     * @param offset - offset from result start
     * @param limit - max result count
     * @param fileId - id of file
     * @return - similar files
     * @throws ForsharedSdkException
     *             exception
     */
    public Sdk4AlikeFiles alike(final String fileId, int offset, int limit, String hash) throws ForsharedSdkException {
        final HttpParameters params = new HttpParameters();

        // Unlike search, there is no query or offset-range check here, only limit and offset
        // bounds.
        addLimitOffsetToParams(params, limit, offset);

        FilesRequestBuilder.setRequestParamAddFields(params,
                new FilesRequestBuilder.AddField[]{FilesRequestBuilder.AddField.ID3});

        // The hash is put even when null.
        params.put(REQUEST_PARAM_HISTORY_HASH, hash);

        return execute(ALIKE(fileId), RequestExecutor.Method.GET,
                params, !getRequestExecutor().getOptions().isAuthPublicRequests(), Sdk4AlikeFiles.class);
    }

    /**
     * Return related files.
     *
     * @param offset - offset from result start
     * @param limit - max result count
     * @param fileId - id of file
     * @return - related files
     * @throws ForsharedSdkException
     *             exception
     */
    public Sdk4AlikeFiles related(final String fileId, int offset, int limit) throws ForsharedSdkException {
        final HttpParameters params = new HttpParameters();

        addLimitOffsetToParams(params, limit, offset);

        return execute(RELATED(fileId), RequestExecutor.Method.GET,
                params, !getRequestExecutor().getOptions().isAuthPublicRequests(), Sdk4AlikeFiles.class);
    }
}
