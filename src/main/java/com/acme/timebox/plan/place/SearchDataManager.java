/*
 * Process-wide holder for a custom search type and a custom DataCity. SearchPlaceFragment shows
 * the stored city in onResume and clears it in onStop.
 */
package com.acme.timebox.plan.place;

import com.acme.timebox.protocol.data.DataCity;

public class SearchDataManager {
    private int mCustomSearchType;
    private DataCity mCustomDataCity;

    public final int getCustomSearchType() {
        return mCustomSearchType;
    }

    public final void setCustomSearchType(int customSearchType) {
        mCustomSearchType = customSearchType;
    }

    public final DataCity getCustomDataCity() {
        return mCustomDataCity;
    }

    public final void setCustomDataCity(DataCity customDataCity) {
        mCustomDataCity = customDataCity;
    }

    private SearchDataManager() {}

    private static SearchDataManager instance;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static SearchDataManager getInstance() {
        if (instance == null) {
            instance = new SearchDataManager();
        }
        return instance;
    }
}
