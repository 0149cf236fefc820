/*
 * Base fragment contract for handling back presses and reporting whether a search button is shown.
 */
package com.zalnelia.fragments;

public interface IFragment {
    boolean onBackPressed();

    boolean hasSearchButton();
}
