// Stand-in for the host platform (plain; see README).
package com.intellij.notification.impl

object NotificationsManagerImpl {
  /** Client property of a notification balloon's content. */
  @JvmField val NOTIFICATION_BALLOON_FLAG = "NotificationsManagerImpl.notificationBalloon"
}
