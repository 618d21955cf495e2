/*
 * Holds the station catalogue, parsed from a raw JSON resource as categories each with a stations
 * array, and which station is current, by its category's array and index. Lookups by parent id
 * serve browsing, with "root" giving the categories; every change of station goes through select,
 * which pushes the new station's title, subtitle, cover, rating and available actions to
 * RTService. Ratings live in memory only, keyed by station id. The catalogue is read on first use,
 * and that read makes the first station of the first category current.
 */
package com.elvoro.radiotemplate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// The station catalogue (res/raw/stations.json) and the current station.
public class RTPlayerModel
{
    /**
     * One browse entry: playable when its JSON has a url, and showing its children as a grid when
     * "grid" is true.
     */
    public static class Item
    {
        public String id;
        public String title;
        public String subtitle;
        public Bitmap cover;
        public boolean isPlayable;
        public boolean isGridChilds;
    }

    protected RTService m_service;
    protected JSONArray m_categories = null;
    protected JSONArray m_stations = null;      // the current station's category
    protected int m_current = 0;
    /**
     * true means liked, false disliked; a null or missing value means neither.
     */
    protected Map<String, Boolean> m_ratings = new HashMap<>();

    public RTPlayerModel(RTService service)
    {
        m_service = service;
    }

    // Loaded on first use: the service has no context when it creates the model.
    protected JSONArray categories()
    {
        if (m_categories == null) {
            try (InputStream in = m_service.getResources().openRawResource(R.raw.stations)) {
                m_categories = new JSONArray(new String(in.readAllBytes(), "UTF-8"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Runs after m_categories is set because select reaches categories() again through
            // current(); a resource that fails to read or parse throws IllegalStateException
            // instead.
            select(stations(0), 0);
        }
        return m_categories;
    }

    protected JSONArray stations(int category)
    {
        return categories().optJSONObject(category).optJSONArray("stations");
    }

    protected JSONArray children(String parentId)
    {
        // An unknown parent id gives an empty array, so countById returns 0 for it.
        if (parentId.equals("root"))
            return categories();
        for (int i = 0; i < categories().length(); ++i) {
            if (parentId.equals(m_categories.optJSONObject(i).optString("id")))
                return stations(i);
        }
        return new JSONArray();
    }

    public int countById(String parentId)
    {
        return children(parentId).length();
    }

    public Item itemByParentId(String parentId, int index)
    {
        JSONObject o = children(parentId).optJSONObject(index);
        Item item = new Item();
        item.id = o.optString("id");
        item.title = o.optString("title");
        item.subtitle = o.optString("subtitle");
        item.cover = cover(coverId(o));
        item.isPlayable = o.has("url");
        item.isGridChilds = o.optBoolean("grid");
        return item;
    }

    protected int coverId(JSONObject o)
    {
        // getIdentifier returns 0 when no drawable has that name, which cover() turns into no
        // bitmap and select into no cover URL.
        return m_service.getResources().getIdentifier(o.optString("cover"), "drawable", m_service.getPackageName());
    }

    protected Bitmap cover(int id)
    {
        return id == 0 ? null : BitmapFactory.decodeResource(m_service.getResources(), id);
    }

    protected JSONArray siblings()
    {
        // Called for its effect: the first catalogue load sets m_stations.
        categories();
        return m_stations;
    }

    protected JSONObject current()
    {
        return siblings().optJSONObject(m_current);
    }

    // Makes a station current and shows it in the session.
    protected void select(JSONArray stations, int index)
    {
        m_stations = stations;
        m_current = index;
        int cover = coverId(current());
        m_service.updateMetaTitle(title());
        m_service.updateMetaSubTitle(subtitle());
        m_service.updateMetaCover(cover(cover));
        m_service.updateMetaCoverUrl(cover == 0 ? null : "android.resource://" + m_service.getPackageName() + "/" + cover);
        m_service.updateMetaRating(isLiked(), isDisliked());
        m_service.updatePlaybackActions(hasNextTrack(), hasPrevTrack(), hasLikeFeature(), hasDislikeFeature());
    }

    // Makes current the first station with the given id or whose title holds the given lower-case text.
    protected void find(String id, String text)
    {
        for (int i = 0; i < categories().length(); ++i) {
            for (int j = 0; j < stations(i).length(); ++j) {
                JSONObject o = stations(i).optJSONObject(j);
                // A search passes a null id, which no id equals; a lookup by id passes null text
                // and skips the title test. The first match, by category then station order, wins;
                // no match changes nothing.
                if (o.optString("id").equals(id) || (text != null && o.optString("title").toLowerCase().contains(text))) {
                    select(stations(i), j);
                    return;
                }
            }
        }
    }

    public void selectById(String id)
    {
        find(id, null);
    }

    // An empty text keeps the current station.
    public void selectBySearch(String query)
    {
        if (query != null && !query.isEmpty())
            find(null, query.toLowerCase());
    }

    public void next()
    {
        // Moves stay within the current category: with 3 stations and m_current 2, 2 + 1 < 3 fails
        // and nothing changes.
        if (hasNextTrack())
            select(m_stations, m_current + 1);
    }

    public void prev()
    {
        if (hasPrevTrack())
            select(m_stations, m_current - 1);
    }

    // A thumb up (true) likes, a thumb down (false) dislikes, null clears both.
    public void rate(Boolean thumbUp)
    {
        // The rating is stored against the current station's id, so it stays with that station
        // after moving away.
        m_ratings.put(id(), thumbUp);
        m_service.updateMetaRating(isLiked(), isDisliked());
    }

    protected String id()
    {
        return current().optString("id");
    }

    public String url()
    {
        return current().optString("url");
    }

    public String title()
    {
        return current().optString("title");
    }

    public String subtitle()
    {
        return current().optString("subtitle");
    }

    public boolean hasNextTrack()
    {
        return m_current + 1 < siblings().length();
    }

    public boolean hasPrevTrack()
    {
        return m_current > 0;
    }

    public boolean hasLikeFeature()
    {
        return current().optBoolean("like");
    }

    public boolean hasDislikeFeature()
    {
        return current().optBoolean("dislike");
    }

    public boolean isLiked()
    {
        // A missing or null entry equals neither TRUE nor FALSE, so both checks give false.
        return Boolean.TRUE.equals(m_ratings.get(id()));
    }

    public boolean isDisliked()
    {
        return Boolean.FALSE.equals(m_ratings.get(id()));
    }
}
