/*
 * Runs four independent sync steps per job: member notifications for logged-in users, device
 * registration, app alerts, and news for each selected category. Each step has its own try block,
 * so one failure does not skip the rest. Any failure except device sync sets needsRetry, which is
 * handed to jobFinished so the system retries with backoff. One nextPushId counter, seeded from
 * the clock, is shared by every step, so notifications posted in one run get distinct IDs.
 */
package com.sysalin.gbsonkale.notify;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.sysalin.gbsonkale.model.AppAlert;
import com.sysalin.gbsonkale.model.MemberNotification;
import com.sysalin.gbsonkale.model.NewsItem;
import com.sysalin.gbsonkale.net.AppAlertRepository;
import com.sysalin.gbsonkale.net.DeviceRepository;
import com.sysalin.gbsonkale.net.MemberNotificationRepository;
import com.sysalin.gbsonkale.net.NewsRepository;
import com.sysalin.gbsonkale.prefs.AppPrefs;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewsJobService extends JobService {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public boolean onStartJob(JobParameters params) {
        executor.execute(() -> {
            boolean needsRetry = false;
            try {
                // Masking with 0x7fffffff clears the sign bit, so the seed is never negative.
                int nextPushId = (int) (System.currentTimeMillis() & 0x7fffffff);
                if (AppPrefs.isLoggedIn(this)) {
                    try {
                        long lastMemberNoticeId = AppPrefs.lastMemberNotificationId(this);
                        MemberNotificationRepository.Result memberResult = MemberNotificationRepository.fetch(
                                AppPrefs.memberToken(this),
                                lastMemberNoticeId,
                                100
                        );
                        AppPrefs.cacheMemberNotifications(this, memberResult.items, memberResult.unreadCount);
                        long maxMemberNoticeId = lastMemberNoticeId;
                        int shownMemberNotices = 0;
                        for (MemberNotification item : memberResult.items) {
                            // The high-water mark advances over every fetched item, including read
                            // or skipped ones, so none of them is fetched again.
                            maxMemberNoticeId = Math.max(maxMemberNoticeId, item.id);
                            // A notice is not posted when no ID was stored yet (the first run),
                            // when it is already read, or after five have been shown.
                            if (lastMemberNoticeId <= 0 || item.read || shownMemberNotices >= 5) continue;
                            if (NotificationHelper.showMemberNotification(
                                    this,
                                    item,
                                    memberResult.unreadCount,
                                    nextPushId++
                            )) shownMemberNotices++;
                        }
                        if (maxMemberNoticeId > lastMemberNoticeId) {
                            AppPrefs.setLastMemberNotificationId(this, maxMemberNoticeId);
                        }
                        AppPrefs.setMemberUnreadCount(this, memberResult.unreadCount);
                        NotificationHelper.updateMemberBadge(this, memberResult.unreadCount);
                    } catch (Exception ignored) {
                        needsRetry = true;
                    }
                }

                try {
                    DeviceRepository.sync(this);
                } catch (Exception ignored) {
                    // Sync failures are ignored.
                }
                try {
                    long lastAlertId = AppPrefs.lastAppAlertId(this);
                    List<AppAlert> alerts = AppAlertRepository.fetchAfter(this, lastAlertId);
                    AppPrefs.cacheAlerts(this, alerts);
                    long maxAlertId = lastAlertId;
                    for (AppAlert alert : alerts) {
                        // The loop stops at the first alert that could not be shown, and
                        // maxAlertId covers only shown alerts, so the rest are fetched again on
                        // the next run.
                        if (!NotificationHelper.showAlert(this, alert, nextPushId++)) break;
                        maxAlertId = Math.max(maxAlertId, alert.id);
                    }
                    if (maxAlertId > lastAlertId) AppPrefs.setLastAppAlertId(this, maxAlertId);
                    // The badge combines unread member notices with unread cached alerts.
                    NotificationHelper.updateMemberBadge(this,
                            AppPrefs.memberUnreadCount(this)
                                    + AppPrefs.unreadAlertCount(this));
                } catch (Exception ignored) {
                    needsRetry = true;
                }

                Set<String> selected = AppPrefs.selectedSlugs(this);
                for (String slug : selected) {
                    try {
                        List<NewsItem> items = NewsRepository.fetchCategory(slug);
                        if (items.isEmpty()) continue;
                        String last = AppPrefs.lastSeen(this, slug);
                        // The first item is taken as the newest, so the list is expected in
                        // newest-first order.
                        String newest = items.get(0).url;
                        // With no stored URL the category is only bookmarked, without
                        // notifications, so a newly selected category does not post its backlog.
                        if (last.isEmpty()) {
                            AppPrefs.setLastSeen(this, slug, newest);
                            continue;
                        }
                        if (newest.equals(last)) continue;
                        int shown = 0;
                        for (NewsItem item : items) {
                            // Posts at most three items, stopping at the last seen URL; if that
                            // URL has dropped out of the list, the top three are shown.
                            if (item.url.equals(last) || shown >= 3) break;
                            NotificationHelper.show(this, item, nextPushId++);
                            shown++;
                        }
                        // The bookmark moves to the newest URL even when more than three items
                        // were new, so the extra items are never notified.
                        AppPrefs.setLastSeen(this, slug, newest);
                    } catch (Exception ignored) {
                        needsRetry = true;
                    }
                }
            } finally {
                jobFinished(params, needsRetry);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule a job it interrupted.
        return true;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }
}
