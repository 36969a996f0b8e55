// Stand-in of the host platform: the rule-engine control of a rule's results.
package kd.bos.ext.hr.ruleengine.controls;

public class RuleResult extends RuleControl {
}
