/*
 * A Serializable value object for one theme, passed between components and carrying the URLs of
 * the background, avatar, accept and reject images and a video. The constructor sets every field
 * except completeFlag, and none of them has a setter. completeFlag is the only state that changes.
 */
package com.welvelio.callshow.bean;

import java.io.Serializable;

/** A call-screen theme. completeFlag: 1 once its background is downloaded, -1 while downloading or after a failure. */
public class ThemeBean implements Serializable {
    /**
     * Used by ThemeManager to name the theme's file, for example theme_7.
     */
    private int themeId;
    private String userName;
    private String backgroundUrl;
    private String avatarUrl;
    private String acceptPhoneImg;
    private String rejectPhoneImg;
    private String videoUrl;
    private int completeFlag;

    /**
     * completeFlag isn't a parameter, so every new bean starts at 0, which is neither of the two
     * values described above.
     */
    public ThemeBean(int themeId, String userName, String backgroundUrl, String avatarUrl, String acceptPhoneImg,
                     String rejectPhoneImg, String videoUrl) {
        this.themeId = themeId;
        this.userName = userName;
        this.backgroundUrl = backgroundUrl;
        this.avatarUrl = avatarUrl;
        this.acceptPhoneImg = acceptPhoneImg;
        this.rejectPhoneImg = rejectPhoneImg;
        this.videoUrl = videoUrl;
    }

    public int getThemeId() {
        return themeId;
    }

    public String getUserName() {
        return userName;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getAcceptPhoneImg() {
        return acceptPhoneImg;
    }

    public String getRejectPhoneImg() {
        return rejectPhoneImg;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public int getCompleteFlag() {
        return completeFlag;
    }

    public void setCompleteFlag(int completeFlag) {
        this.completeFlag = completeFlag;
    }
}
