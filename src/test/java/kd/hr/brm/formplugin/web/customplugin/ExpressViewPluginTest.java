/*
 * Opens brm_expressview with a conditions JSON and checks the HTML it writes to htmlap. Each
 * bracket group becomes one line, operators and logicals become captions, and display values are
 * HTML-escaped once.
 */
package kd.hr.brm.formplugin.web.customplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

/**
 * 条件表达式预览：括号组闭合处换行，值只转义一次
 */
class ExpressViewPluginTest {

    /**
     * The first two conditions form one bracket group; the logical " or" carries a leading space,
     * and the last expression entry is empty.
     */
    private static final String CONDITIONS = "{\"conditionList\": [{\"displayParam\": \"年龄\", \"operators\": \">\", \"displayValue\": \"18\"},"
            + " {\"displayParam\": \"姓名\", \"operators\": \"==\", \"displayValue\": \"<b>\\\"A&B's\\\"\"},"
            + " {\"displayParam\": \"组织\", \"operators\": \"in\", \"displayValue\": \"01\"}],"
            + " \"conditionExpressList\": [{\"leftBracket\": \"(\", \"logical\": \"and\"}, {\"rightBracket\": \")\", \"logical\": \" or\"}, {}]}";

    private static List<String> open(Map<String, Object> params) {
        // The store holds only the current user; the page reads everything from its params.
        Host.load(JSON.parseObject("{\"user\": 1}"));
        Host.start("brm_expressview", null, params);
        return Host.takeOutput();
    }

    @Test
    void rendersOneLinePerBracketGroup() {
        // Output index 1 is the html line. The & in the value becomes &amp; only once, with no
        // double escaping.
        assertEquals("[brm_expressview] html htmlap: <div>\n"
                + "<span>(年龄 大于 18 并且</span> <span>姓名 等于 &lt;b&gt;&quot;A&amp;B&#39;s&quot;) 或者</span><br/>\n"
                + "<span>组织 在列表中 01</span><br/>\n</div>\n", open(Map.of("conditions", CONDITIONS)).get(1));
        // 传入的运算符标题优先
        assertEquals("[brm_expressview] html htmlap: <div>\n<span>组织 属于 01</span><br/>\n</div>\n",
                open(Map.of("conditions", "{\"conditionList\": [{\"displayParam\": \"组织\", \"operators\": \"in\", \"displayValue\": \"01\"}],"
                        + " \"conditionExpressList\": [{}]}", "comparisonOpt", "{\"in\": \"属于\"}")).get(1));
    }
}
