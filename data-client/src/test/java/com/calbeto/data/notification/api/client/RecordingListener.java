package com.calbeto.data.notification.api.client;

import com.calbeto.data.notification.api.objects.Notification;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Commits each batch and keeps what it was given, as "type method id" lines.
 */
class RecordingListener implements NotificationListener {
    final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    final BlockingQueue<Throwable> errors = new LinkedBlockingQueue<Throwable>();

    public void receiveNotifications(List<Notification> notifications, NotificationCommitter committer) {
        committer.commit();
        for (Notification notification : notifications) {
            received.add(notification.getObjectType() + " " + notification.getMethod() + " " + notification.getEntry().getId());
        }
    }

    public void onException(Throwable t) {
        errors.add(t);
    }

    /**
     * The next count notifications, waiting up to ten seconds for each.
     */
    List<String> take(int count) throws InterruptedException {
        List<String> taken = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            String next = received.poll(10, TimeUnit.SECONDS);
            if (next == null) {
                break;
            }
            taken.add(next);
        }
        return taken;
    }

    /**
     * True when nothing more arrives within half a second.
     */
    boolean quiet() throws InterruptedException {
        return received.poll(500, TimeUnit.MILLISECONDS) == null;
    }
}
