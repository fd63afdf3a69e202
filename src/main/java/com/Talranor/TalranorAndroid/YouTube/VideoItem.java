package com.Talranor.TalranorAndroid.YouTube;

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
}
