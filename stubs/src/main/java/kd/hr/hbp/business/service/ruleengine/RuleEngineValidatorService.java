// Stand-in of the host platform: the rule engine's check of parameter codes: letters, digits and
// underscores, not starting with a digit.
package kd.hr.hbp.business.service.ruleengine;

public class RuleEngineValidatorService {
    public static boolean validateParamCode(String code) {
        return code != null && code.matches("[A-Za-z_][A-Za-z0-9_]*");
    }
}
