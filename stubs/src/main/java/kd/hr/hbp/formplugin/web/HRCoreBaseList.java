// Stand-in of the host platform: the HR base of list-page plug-ins.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRCoreBaseList extends AbstractFormPlugin {
}
