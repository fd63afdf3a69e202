package com.Talranor.TalranorAndroid.YouTube;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One video of a YouTube list: id, title, channel, description, thumbnail URL and duration in
 * seconds.
 */
public class VideoItem {
    private String mId;
    private String mTitle;
    private String mChannel;
    private String mDescription;
    private String mThumbnailURL;
    private int mDuration;

    public String getId() { return mId; }
    public void setId(String id) { mId = id; }

    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }

    public String getChannel() { return mChannel; }
    public void setChannel(String channel) { mChannel = channel; }

    public void setDescription(String description) { mDescription = description; }

    public String getThumbnailURL() { return mThumbnailURL; }
    public void setThumbnailURL(String thumbnailURL) { mThumbnailURL = thumbnailURL; }

    public int getDuration() { return mDuration; }
    public void setDuration(int duration) { mDuration = duration; }

    /**
     * Sets the duration from ISO 8601 text, e.g. "PT1H4M13S" for 3600+4*60+13 = 3853 seconds;
     * hours, minutes or seconds may each be missing, as in "PT45S" or "PT4M". Other text leaves
     * the duration as it was.
     */
    public void setDuration(String iso8601) {
        Matcher matcher = Pattern.compile("PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?").matcher(iso8601);
        if (matcher.find()) {
            int duration = 0;
            for (int group = 1; group <= 3; group++) {
                duration = duration * 60 + (matcher.group(group) == null ? 0 : Integer.parseInt(matcher.group(group)));
            }
            mDuration = duration;
        }
    }
}
