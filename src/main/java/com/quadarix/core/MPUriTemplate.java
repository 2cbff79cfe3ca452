package com.quadarix.core;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URL template with {name} placeholders. generate replaces each placeholder with its value from
 * the map, inserted as given (callers encode values themselves). A placeholder with no value is
 * left in the result unchanged.
 */
public class MPUriTemplate {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");

    private String template;

    public MPUriTemplate() {
        this("");
    }

    public MPUriTemplate(String template) {
        this.template = template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String generate(Map<String, String> values) {
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuffer result = new StringBuffer(template.length());
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
