// Stand-in of the host platform: the HR base of basedata edit-page plug-ins.
package kd.hr.hbp.formplugin.web;

public class HRBaseDataCommonEdit extends HRDataBaseEdit {
}
