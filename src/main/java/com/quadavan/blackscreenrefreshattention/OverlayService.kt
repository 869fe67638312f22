package com.quadavan.blackscreenrefreshattention

private const val CHANNEL_ID = "black_screen_overlay_channel"
/**
 * Action strings are package-qualified so they don't collide with other apps' intent actions;
 * callers must match them exactly.
 */
const val ACTION_SET_LOCKTIME = "com.quadavan.blackscreenrefreshattention.action.ACTION_SET_LOCKTIME"
/**
 * startForeground rejects an ID of zero, so this must stay non-zero.
 */
private const val NOTIFICATION_ID = 1
const val ACTION_TOGGLE_BLACK_OVERLAY = "com.quadavan.blackscreenrefreshattention.action.TOGGLE_BLACK_OVERLAY"
const val ACTION_STOP_SERVICE = "com.quadavan.blackscreenrefreshattention.action.STOP_SERVICE"
const val ACTION_HIDE_BLACK_OVERLAY = "com.quadavan.blackscreenrefreshattention.action.HIDE_BLACK_OVERLAY"
const val ACTION_SHOW_BLACK_OVERLAY = "com.quadavan.blackscreenrefreshattention.action.SHOW_BLACK_OVERLAY"
const val ACTION_TOGGLE_BUBBLE = "com.quadavan.blackscreenrefreshattention.action.TOGGLE_BUBBLE"
const val ACTION_TOGGLE_AUTO_SHOW_ON_UNLOCK = "com.quadavan.blackscreenrefreshattention.action.TOGGLE_AUTO_SHOW_ON_UNLOCK"
const val ACTION_TOGGLE_AUTO_HIDE_ON_LOCK = "com.quadavan.blackscreenrefreshattention.action.TOGGLE_AUTO_HIDE_ON_LOCK"
