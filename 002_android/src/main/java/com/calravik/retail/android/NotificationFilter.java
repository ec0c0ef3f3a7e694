package com.calravik.retail.android;

/**
 * Marks the app's notification filter service; MatchingService looks for the one declared in the
 * manifest.
 */
public interface NotificationFilter {
}
