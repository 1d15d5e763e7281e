/*
 * Subclass adding nothing; all behavior comes from `NotificationViewFragment`.
 */
package com.velbevik.view.fragment.travel.notification;

public class NotificationTravelViewFragment extends NotificationViewFragment {

}
