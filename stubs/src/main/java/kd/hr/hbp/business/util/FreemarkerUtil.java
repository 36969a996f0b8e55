// Stand-in of the host platform: the HR layer's template renderer, on FreeMarker.
package kd.hr.hbp.business.util;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;

public class FreemarkerUtil {

    private static final Configuration CONFIG = createConfig();

    public FreemarkerUtil() {
    }

    /**
     * Renders the classpath template path + ".ftl" (UTF-8) with the data; for example
     * "/template/expressView" reads /template/expressView.ftl.
     */
    public String process(Map<String, Object> data, String path) throws Exception {
        String name = path.replaceFirst("^/+", "") + ".ftl";
        Template template = CONFIG.getTemplate(name);
        StringWriter out = new StringWriter();
        template.process(data, out);
        return out.toString();
    }

    private static Configuration createConfig() {
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_35);
        cfg.setClassForTemplateLoading(FreemarkerUtil.class, "/");
        cfg.setDefaultEncoding(StandardCharsets.UTF_8.name());
        cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        cfg.setLogTemplateExceptions(false);
        return cfg;
    }
}
