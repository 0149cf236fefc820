// Stand-in for com.quinny898.library.persistentsearch.SearchBox (a modified fork of the
// PersistentSearch library, never released to a registry). Written from its callers: a search bar
// with a text field, a clear button and a result list below it. Opening shows the field with the
// keyboard; typing reports onSearchTermChanged; the keyboard's search key or a tap on a result
// reports onSearch and closes the search. Closing reports onSearchClosing, then onSearchClosed.
// There is no reveal animation: revealFromMenuItem and hideCircularly show and hide at once.
package com.quinny898.library.persistentsearch;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchBox extends LinearLayout {

    public interface SearchListener {
        void onSearchOpened();

        void onSearchClosed();

        void onSearchCleared();

        void onSearchClosing();

        void onSearchTermChanged();

        void onSearch(String searchTerm);
    }

    private final TextView logo;
    private final EditText search;
    private final ImageButton clear;
    private final ListView resultsList;
    private final ResultsAdapter resultsAdapter = new ResultsAdapter();
    private ArrayList<SearchResult> searchables = new ArrayList<>();
    private SearchListener listener;
    private boolean searchOpen;
    private boolean settingText;
    private int historyIconResId;
    private int webIconResId;

    public SearchBox(Context context) {
        this(context, null);
    }

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(pad, 0, 0, 0);
        logo = new TextView(context);
        bar.addView(logo, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        search = new EditText(context);
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setVisibility(GONE);
        bar.addView(search, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        clear = new ImageButton(context);
        clear.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clear.setBackground(null);
        clear.setVisibility(GONE);
        bar.addView(clear, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        resultsList = new ListView(context);
        resultsList.setAdapter(resultsAdapter);
        resultsList.setVisibility(GONE);
        addView(resultsList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!settingText && searchOpen && listener != null) {
                    listener.onSearchTermChanged();
                }
            }
        });
        search.setOnEditorActionListener((v, actionId, event) -> {
            // The search key, or a hardware enter reported once on its key-down
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                search(getSearchText());
            }
            return true;
        });
        clear.setOnClickListener(v -> {
            setSearchString("");
            if (listener != null) {
                listener.onSearchCleared();
            }
        });
        logo.setOnClickListener(v -> toggleSearch());
        resultsList.setOnItemClickListener((parent, view, position, id) -> {
            String title = searchables.get(position).title;
            setSearchString(title);
            search(title);
        });
    }

    public void setSearchListener(SearchListener listener) {
        this.listener = listener;
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    /** Shows the box and opens the search; the anchor view is not animated from. */
    public void revealFromMenuItem(int id, Activity activity) {
        // Both arguments go unused here; PersistentSearch uses the id to find the menu item's view
        // in the activity and reveals the box from it.
        show();
    }

    /** Hides the box; an open search is closed without reporting it. */
    public void hideCircularly(Activity activity) {
        if (searchOpen) {
            setOpen(false);
        }
        // The activity argument goes unused; the box simply disappears.
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
        if (!searchOpen) {
            openSearch();
        }
    }

    public void toggleSearch() {
        if (searchOpen) {
            closeSearch();
        } else {
            openSearch();
        }
    }

    public void toggleSearchIfOpened() {
        if (searchOpen) {
            toggleSearch();
        }
    }

    public void clearSearchable() {
        searchables.clear();
    }

    public ArrayList<SearchResult> getSearchables() {
        return searchables;
    }

    public void setSearchables(ArrayList<SearchResult> searchables) {
        this.searchables = searchables;
    }

    public void setInitialResults(ArrayList<SearchResult> results) {
        setSearchables(results);
        updateResults();
    }

    public void updateResults() {
        resultsAdapter.notifyDataSetChanged();
        resultsList.setVisibility(searchOpen && !searchables.isEmpty() ? VISIBLE : GONE);
    }

    public void setLogoText(String text) {
        logo.setText(text);
    }

    public String getSearchText() {
        return search.getText().toString();
    }

    /** Sets the field's text without reporting a term change. */
    public void setSearchString(String text) {
        settingText = true;
        try {
            search.setText(text);
            search.setSelection(search.getText().length());
        } finally {
            settingText = false;
        }
    }

    public void setSuggestionHistoryIconResId(int resId) {
        historyIconResId = resId;
        resultsAdapter.notifyDataSetChanged();
    }

    public void setSuggestionWebIconResId(int resId) {
        webIconResId = resId;
        resultsAdapter.notifyDataSetChanged();
    }

    @Override
    public void clearFocus() {
        super.clearFocus();
        showKeyboard(false);
    }

    private void openSearch() {
        setOpen(true);
        search.requestFocus();
        showKeyboard(true);
        if (listener != null) {
            listener.onSearchOpened();
        }
    }

    private void closeSearch() {
        setOpen(false);
        if (listener != null) {
            listener.onSearchClosing();
        }
        if (listener != null) {
            listener.onSearchClosed();
        }
    }

    private void search(String text) {
        if (listener != null) {
            listener.onSearch(text);
        }
        if (searchOpen) {
            closeSearch();
        }
    }

    private void setOpen(boolean open) {
        searchOpen = open;
        logo.setVisibility(open ? GONE : VISIBLE);
        search.setVisibility(open ? VISIBLE : GONE);
        clear.setVisibility(open ? VISIBLE : GONE);
        if (!open) {
            showKeyboard(false);
        }
        updateResults();
    }

    private void showKeyboard(boolean show) {
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (show) {
            imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    private class ResultsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return searchables.size();
        }

        @Override
        public SearchResult getItem(int position) {
            return searchables.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = convertView instanceof TextView ? (TextView) convertView
                    : new TextView(parent.getContext());
            int pad = Math.round(12 * getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad, pad, pad);
            row.setCompoundDrawablePadding(pad);
            SearchResult result = getItem(position);
            row.setText(result.title);
            row.setCompoundDrawablesWithIntrinsicBounds(
                    result.fromHistory ? historyIconResId : webIconResId, 0, 0, 0);
            return row;
        }
    }
}
