/*
 * Contract for item views with a favourite button: setting its state with extra flags, attaching a
 * FavouriteButton callback and changing its visibility.
 */
package com.zalnelia.views.items;

import com.zalnelia.views.FavouriteButton;

public interface IFavoriteItem {
    void setFavourite(boolean favourite, boolean savePosition);

    void setFavourite(boolean favourite, boolean savePosition, boolean makeNavigation);

    void setFavouriteButtonCallback(FavouriteButton.Callback callback);

    void setFavouritesButtonVisible(boolean visible);
}
