package kd.hr.brm.formplugin.util;

import kd.bos.form.IFormView;

/**
 * 记录编辑互斥锁
 */
public class RuleMutexUtil {

    public static boolean requireMutex(IFormView view, String id, String flagKey) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void releaseMutex(IFormView view, String id, String flagKey) {
        throw new UnsupportedOperationException("TODO");
    }
}
