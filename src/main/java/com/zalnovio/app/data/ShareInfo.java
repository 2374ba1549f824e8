package com.zalnovio.app.data;

/**
 * Share texts of an item, as SocialInfo reads them.
 */
public interface ShareInfo {
    /**
     * The share dialog, email, Twitter and Facebook each read their own getters.
     */
    String getTitle();
    String getShortDescription();
    String getDialogTitle();
    String getUrl();
    String getEmailSubject();
    String getEmailBody();
    String getTwitterTitle();
    String getTwitterFrom();
    String getFacebookDescription();
}
