package pl.draderix.backpackplus;

import java.util.Map;

/**
 * Fills variables into a template. {name} and %name% give the variable's value; for a Boolean
 * variable, {name?text if true:text if false} keeps one of the two texts. The texts may hold
 * MiniMessage tags and further placeholders. Unknown placeholders stay as they are.
 */
public final class StringParser {

    private StringParser() {
    }

    public static String parseString(String template, Map<String, Object> variables) {
        if (template == null) return null;

        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            int end = c == '{' ? closing(template, i) : -1;
            if (end < 0) {
                out.append(c);
                i++;
                continue;
            }
            String body = template.substring(i + 1, end);
            out.append(resolve(body, variables, template.substring(i, end + 1)));
            i = end + 1;
        }

        String result = out.toString();
        for (Map.Entry<String, Object> variable : variables.entrySet()) {
            result = result.replace("%" + variable.getKey() + "%", String.valueOf(variable.getValue()));
        }
        return result;
    }

    private static String resolve(String body, Map<String, Object> variables, String original) {
        int question = body.indexOf('?');
        if (question < 0) {
            return variables.containsKey(body) ? String.valueOf(variables.get(body)) : original;
        }

        Object flag = variables.get(body.substring(0, question));
        int colon = separator(body, question + 1);
        if (!(flag instanceof Boolean value) || colon < 0) return original;

        String branch = value ? body.substring(question + 1, colon) : body.substring(colon + 1);
        return parseString(branch, variables);
    }

    /**
     * Index of the '}' that closes the '{' at start, or -1.
     */
    private static int closing(String text, int start) {
        int depth = 0;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return i;
        }
        return -1;
    }

    /**
     * Index of the first ':' from start that is not inside a tag or a nested placeholder, or -1.
     */
    private static int separator(String text, int start) {
        int braces = 0;
        boolean inTag = false;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '<') inTag = true;
            else if (c == '>') inTag = false;
            else if (c == '{') braces++;
            else if (c == '}') braces--;
            else if (c == ':' && !inTag && braces == 0) return i;
        }
        return -1;
    }
}
