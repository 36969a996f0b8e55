/*
 * Keeps one edit lock row per record in brm_mutex, tagged with the page that took it, and mirrors
 * the outcome in the page cache under flagKey. A page calls requireMutex to take the lock and
 * releaseMutex to give it up. A release from a page that never held the lock deletes no row but
 * still clears that page's flag.
 */
package kd.hr.brm.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 记录编辑互斥锁：锁表 brm_mutex 每行记下被锁记录（objid）和持锁页面（pageid）。
 * 页面缓存 flagKey 记下本页是否持锁（"true"/"false"）。
 */
public class RuleMutexUtil {

    private static final HRBaseServiceHelper MUTEX_HELPER = new HRBaseServiceHelper("brm_mutex");

    /**
     * 为本页申请记录 id 的编辑锁：未被锁或本页已持锁时得锁，被其他页面持有时返回 false
     */
    public static boolean requireMutex(IFormView view, String id, String flagKey) {
        DynamicObject mutex = MUTEX_HELPER.queryOne("pageid", new QFilter[]{new QFilter("objid", "=", id)});
        // True when no row exists or this page already owns it. When another page holds the row,
        // the result is false and no row is written.
        boolean locked = mutex == null || view.getPageId().equals(mutex.getString("pageid"));
        if (mutex == null) {
            DynamicObject newMutex = MUTEX_HELPER.generateEmptyDynamicObject();
            newMutex.set("objid", id);
            newMutex.set("pageid", view.getPageId());
            MUTEX_HELPER.saveOne(newMutex);
        }
        view.getPageCache().put(flagKey, String.valueOf(locked));
        return locked;
    }

    /**
     * 释放记录 id 的编辑锁，只有持锁页面能释放
     */
    public static void releaseMutex(IFormView view, String id, String flagKey) {
        MUTEX_HELPER.deleteByFilter(new QFilter[]{new QFilter("objid", "=", id).and("pageid", "=", view.getPageId())});
        view.getPageCache().remove(flagKey);
    }
}
