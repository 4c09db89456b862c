package com.velvazo.skazka.sharlperro;

import android.content.Context;

/**
 * The story list that Player builds with the application context; Player calls nothing else of it.
 */
public class SongsList {

    public SongsList(Context context) {
    }
}
