/*
 * Builds the adapter for the story list. The constructor reads the story_name and story_time
 * string arrays from resources and turns each index into a row map holding a 1-based number, the
 * name and the time. It then binds those three keys to the three text views of the item layout
 * through a SimpleAdapter, which getAdapter returns.
 */
package com.velvazo.skazka.sharlperro;

import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyListAdapter {
    private ArrayList<Map<String, Object>> data;
    private Map<String, Object> m;
    private String[] from;
    /**
     * Pairs position by position with from, so number, name and time each land in their matching
     * view.
     */
    private int[] to = {R.id.story_number, R.id.story_name, R.id.story_time};
    SimpleAdapter sAdapter = null;

    private String STORY_NUMBER = "number";
    private String STORY_NAME = "name";
    private String STORY_DES = "description";
    private String STORY_TIME = "time";

    Player context;

    public MyListAdapter(Player context) {
        this.context = context;
        prepareAdapter();
        sAdapter = new SimpleAdapter(context, data, R.layout.item, from, to);
    }

    private void prepareAdapter() {
        String[] story_name = context.getResources().getStringArray(R.array.story_name);
        String[] story_time = context.getResources().getStringArray(R.array.story_time);

        data = new ArrayList<Map<String, Object>>(story_name.length);
        for (int i = 0; i < story_name.length; i++) {
            m = new HashMap<String, Object>();
            // The number shown is 1-based, so index 0 displays as 1.
            m.put(STORY_NUMBER, i + 1);
            m.put(STORY_NAME, story_name[i]);
            // story_time is read with the same index, so it needs at least as many entries as
            // story_name.
            m.put(STORY_TIME, story_time[i]);

            data.add(m);
        }
        from = new String[]{STORY_NUMBER, STORY_NAME, STORY_TIME};
    }

    ListAdapter getAdapter() {
        return sAdapter;
    }

}
