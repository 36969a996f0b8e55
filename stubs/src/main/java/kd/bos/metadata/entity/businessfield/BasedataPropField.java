// Stand-in of the host platform: a field that shows a property of a referenced basedata.
package kd.bos.metadata.entity.businessfield;

public class BasedataPropField {
}
