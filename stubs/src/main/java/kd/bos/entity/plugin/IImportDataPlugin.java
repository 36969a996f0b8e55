// Stand-in of the host platform: a plug-in that imports rows of an uploaded workbook.
package kd.bos.entity.plugin;

public interface IImportDataPlugin {
}
